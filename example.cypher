// Three routers in a ring: r1.e1 - r2.e0, r2.e2 - r3.e0, r3.e2 - r1.e0. ECs 1 to 4.
CREATE (ec1:EC {v: 1}), (ec2:EC {v: 2}), (ec3:EC {v: 3}), (ec4:EC {v: 4}),
  (r1:Router {name: 'r1'}), (r2:Router {name: 'r2'}), (r3:Router {name: 'r3'}),
  (r1)-[:HAS_PORT]->(r1e0:Port {name: 'e0'}), (r1)-[:HAS_PORT]->(r1e1:Port {name: 'e1'}),
  (r2)-[:HAS_PORT]->(r2e0:Port {name: 'e0'}), (r2)-[:HAS_PORT]->(r2e1:Port {name: 'e1'}),
  (r2)-[:HAS_PORT]->(r2e2:Port {name: 'e2'}),
  (r3)-[:HAS_PORT]->(r3e0:Port {name: 'e0'}), (r3)-[:HAS_PORT]->(r3e1:Port {name: 'e1'}),
  (r3)-[:HAS_PORT]->(r3e2:Port {name: 'e2'}),
  (r1e1)-[:LINKS_TO]->(r2e0), (r3e0)-[:LINKS_TO]->(r2e2), (r3e2)-[:LINKS_TO]->(r1e0),
  // r1 forwards every EC out of e1.
  (r1e1)-[:FWD]->(f1:FWD {complement: false}),
  (f1)-[:HAS_EC]->(ec1), (f1)-[:HAS_EC]->(ec2), (f1)-[:HAS_EC]->(ec3), (f1)-[:HAS_EC]->(ec4),
  // r2 lets in all but EC 3 by e0, forwards EC 3 out of e1 and all but EC 3 out of e2,
  // and lets out all but EC 4 by e2.
  (r2e0)-[:IN_ACL]->(a1:ACL {complement: true}), (a1)-[:HAS_EC]->(ec3),
  (r2e1)-[:FWD]->(f2:FWD {complement: false}), (f2)-[:HAS_EC]->(ec3),
  (r2e2)-[:FWD]->(f3:FWD {complement: true}), (f3)-[:HAS_EC]->(ec3),
  (r2e2)-[:OUT_ACL]->(a2:ACL {complement: true}), (a2)-[:HAS_EC]->(ec4),
  // r3 forwards EC 2 back out of e0, and EC 1 to VLAN v10 of all its ports.
  (r3e0)-[:FWD]->(f4:FWD {complement: false}), (f4)-[:HAS_EC]->(ec2),
  (r3)-[:HAS_VLAN]->(v10:Vlan {name: 'v10'}),
  (r3e0)-[:IS_VLANPORT]->(v10), (r3e1)-[:IS_VLANPORT]->(v10), (r3e2)-[:IS_VLANPORT]->(v10),
  (v10)-[:FWD]->(f5:FWD {complement: false}), (f5)-[:HAS_EC]->(ec1);
