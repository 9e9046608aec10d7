/*
 * Neo4j procedures and user functions for building forwarding state trees and combining AP sets.
 * Both tree procedures first rebuild an in-memory Network from the graph with createNetwork: port
 * links give the topology, and the FWD, IN_ACL and OUT_ACL nodes with their HAS_EC members give
 * the dataplane. They then run Traverse once for each requested port. printTrees turns each tree
 * into one record per root-to-leaf path, while computeTrees writes the trees back as State nodes.
 * The two user functions exchange AP sets as lists of longs whose first element is the complement
 * flag, so the output of apIntersect can be passed straight to apUnions.
 */
package forwarding;

import common.FWDAPSet;
import common.PositionTuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.neo4j.logging.Log;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;
import org.neo4j.procedure.UserFunction;

public class Functions {

    @Context
    public Transaction tx;

    @Context
    public Log log;

    /**
     * These names become graph labels, and createNetwork looks up Router nodes by the Router
     * label.
     */
    public enum Labels implements Label {
        Router,
        Port,
        EC,
        State;
    }

    /**
     * Read-only, and writes nothing to the graph. Each port is given as "router,port", and a
     * string with no comma throws on pp[1]. Every tree yields one TreeRecord per leaf, so a port
     * whose tree has three leaves gives three rows that share the same port column.
     */
    @Procedure(value = "net.trees.print", mode = Mode.READ)
    public Stream<TreeRecord> printTrees(

            @Name("ports") List<String> ports, @Name("withEcs") boolean withEcs) {
        Network n = createNetwork();
        Traverse stfer = new Traverse(n);
        List<State> trees = new ArrayList<>();
        for (String port : ports) {
            // "r1,eth0" becomes the position (r1, eth0); any text after a second comma is dropped.
            String[] pp = port.split(",");
            PositionTuple pt = new PositionTuple(pp[0], pp[1]);
            State hs = stfer.traverse(pt);
            trees.add(hs);
        }

        // print state tree
        Stream.Builder<TreeRecord> sb = Stream.builder();
        // printState returns strings of the form "path;flag", and the TreeRecord constructor
        // splits them into tree and flag.
        for(State startState : trees){
            startState.printState(withEcs).forEach(tree -> {
                TreeRecord tr = new TreeRecord(startState.pt.toString(),tree);
                sb.add(tr);
            });
        }
        return sb.build();
    }

    /**
     * When merge is true, mergeState reuses State nodes per port and origin and ignores withEcs.
     * Otherwise insertState creates a fresh node for every tree node and stores AP sets according
     * to withEcs.
     */
    @Procedure(value = "net.trees.compute", mode = Mode.WRITE)
    public Stream<Record> computeTrees(
            @Name("ports") List<String> ports, @Name("withEcs") boolean withEcs,
            @Name("merge") boolean merge) {

        // The timing covers building the network, traversal and all graph writes, because every
        // one of them happens before end is taken.
        long start = System.nanoTime();

        Network n = createNetwork();

        Traverse stfer = new Traverse(n);
        List<State> trees = new ArrayList<>();
        for (String port : ports) {
            String[] pp = port.split(",");
            PositionTuple pt = new PositionTuple(pp[0], pp[1]);
            State hs = stfer.traverse(pt);
            trees.add(hs);
        }

        // compute state tree and insert into graph
        for(State state : trees){
            if(merge) {
                state.mergeState(tx);
            }
            else{
                state.insertState(tx, withEcs);
            }
        }

        long end = System.nanoTime();

        // Dividing nanoseconds by 1e6 gives milliseconds as a double; for example, 2500000 ns is
        // reported as "2.5 ms".
        return Stream.of(new Record((end-start)/1e6 + " ms"));
    }

    /**
     * Builds the Network in two passes over the Router nodes: the first pass records links, and
     * the second reads the dataplane sets of the routers collected in the first.
     */
    private Network createNetwork(){
        Network n = new Network("st");
        // build network topology
        List<Node> routers = new ArrayList<>();
        // For each port reached by HAS_PORT, follow each outgoing LINKS_TO edge. The router owning
        // the far port is found through that port's single incoming HAS_PORT, so the far port must
        // have exactly one owner; getSingleRelationship throws if it has more and returns null if
        // it has none.
        tx.findNodes(Labels.Router).forEachRemaining(routerNode -> {
            routers.add(routerNode);
            routerNode.getRelationships(RelationshipType.withName("HAS_PORT"))
                    .forEach(rel -> {
                        Node portNode = rel.getEndNode();
                        portNode.getRelationships(Direction.OUTGOING, RelationshipType.withName("LINKS_TO"))
                                .forEach(link -> {
                                    Node linkedPort = link.getEndNode();
                                    Node linkedRouter = linkedPort.getSingleRelationship(RelationshipType.withName("HAS_PORT"), Direction.INCOMING).getOtherNode(linkedPort);
                                    n.addTopology((String) routerNode.getProperty("name"),
                                            (String) portNode.getProperty("name"),
                                            (String) linkedRouter.getProperty("name"),
                                            (String) linkedPort.getProperty("name"));
                                });
                    });
        });

        // The transaction is handed to APSet before any set is built, and the user functions below
        // do the same before creating their APSets.
        APSet.setTx(tx);

        // build network dataplane
        for (Node router : routers) {
            // All four maps are keyed by the name of the interface or VLAN and belong to this
            // router only.
            HashMap<String, FWDAPSet> fwaps = new HashMap<>();
            HashMap<String, FWDAPSet> inaclaps = new HashMap<>();
            HashMap<String, FWDAPSet> outaclaps = new HashMap<>();
            HashMap<String, HashSet<String>> vlanPorts = new HashMap<>();
            // The loop visits both ports and VLAN nodes, so a VLAN interface can carry its own FWD
            // and ACL sets just like a port.
            router.getRelationships(Direction.OUTGOING, RelationshipType.withName("HAS_PORT"), RelationshipType.withName("HAS_VLAN"))
                    .forEach(rel -> {
                        Node itf = rel.getEndNode();
                        // The three blocks differ only in the relationship read and the map
                        // filled. Each block takes the single outgoing node, collects the integer
                        // "v" of every HAS_EC target, takes the complement flag from that node,
                        // and tags the set with that node's id.
                        if (itf.hasRelationship(Direction.OUTGOING, RelationshipType.withName("FWD"))) {
                            Node fwd = itf.getSingleRelationship(RelationshipType.withName("FWD"), Direction.OUTGOING)
                                    .getEndNode();
                            HashSet<Integer> aps = new HashSet<>();
                            fwd.getRelationships(Direction.OUTGOING, RelationshipType.withName("HAS_EC"))
                                    .forEach(ec -> {
                                        // The cast requires "v" to be stored as a long, and
                                        // intValue keeps only its low 32 bits.
                                        aps.add(((Long) ec.getEndNode().getProperty("v")).intValue());
                                    });
                            FWDAPSet fa = new FWDAPSet(aps,(boolean)fwd.getProperty("complement"));
                            fa.setId(fwd.getId());
                            fwaps.put((String) itf.getProperty("name"), fa);
                        }
                        if (itf.hasRelationship(Direction.OUTGOING, RelationshipType.withName("IN_ACL"))) {
                            Node inacl = itf.getSingleRelationship(RelationshipType.withName("IN_ACL"), Direction.OUTGOING)
                                    .getEndNode();
                            HashSet<Integer> aps = new HashSet<>();
                            inacl.getRelationships(Direction.OUTGOING, RelationshipType.withName("HAS_EC"))
                                    .forEach(ec -> {
                                        aps.add(((Long) ec.getEndNode().getProperty("v")).intValue());
                                    });
                            FWDAPSet fa = new FWDAPSet(aps,(boolean)inacl.getProperty("complement"));
                            fa.setId(inacl.getId());
                            inaclaps.put((String) itf.getProperty("name"), fa);
                        }
                        if (itf.hasRelationship(Direction.OUTGOING, RelationshipType.withName("OUT_ACL"))) {
                            Node outacl = itf.getSingleRelationship(RelationshipType.withName("OUT_ACL"), Direction.OUTGOING)
                                    .getEndNode();
                            HashSet<Integer> aps = new HashSet<>();
                            outacl.getRelationships(Direction.OUTGOING, RelationshipType.withName("HAS_EC"))
                                    .forEach(ec -> {
                                        aps.add(((Long) ec.getEndNode().getProperty("v")).intValue());
                                    });
                            FWDAPSet fa = new FWDAPSet(aps,(boolean)outacl.getProperty("complement"));
                            fa.setId(outacl.getId());
                            outaclaps.put((String) itf.getProperty("name"), fa);
                        }
                        // Maps a VLAN name to the names of the ports that point at it through
                        // IS_VLANPORT. A VLAN with no member ports is mapped to an empty set.
                        if(rel.isType(RelationshipType.withName("HAS_VLAN"))){
                            Node vlan = rel.getEndNode();
                            HashSet<String> pp = new HashSet<>();
                            vlan.getRelationships(Direction.INCOMING, RelationshipType.withName("IS_VLANPORT")).forEach(vp ->{
                                Node port = vp.getOtherNode(vlan);
                                pp.add((String) port.getProperty("name"));
                            });
                            vlanPorts.put((String) vlan.getProperty("name"),pp);
                        }
                    });
            // The device and its network entry are both keyed by the router's "name", which
            // topology entries also use.
            Device device = new Device((String) router.getProperty("name"), fwaps, inaclaps, outaclaps, vlanPorts);
            n.addDevice((String) router.getProperty("name"), device);
        }
        return n;
    }

    /**
     * The row type for printTrees. For example, "A B {1,2} ;dead" gives tree "A B {1,2} " and flag
     * "dead". A string with no ";" or with more than one gives flag "unknown".
     */
    public static final class TreeRecord {
        public final String port;
        public final String tree;
        public final String flag;

        public TreeRecord(String port, String tree){
            this.port = port;
            String[] ts = tree.split(";");
            this.tree = ts[0];
            this.flag = ts.length==2?ts[1]:"unknown";
        }
    }

    /**
     * The single row returned by computeTrees, holding the elapsed time already formatted with its
     * unit.
     */
    public static final class Record {
        public final String time;

        public Record(String time){
            this.time = time;
        }
    }

    /**
     * The complement flags are given as separate arguments. The result puts the flag of the
     * intersection first, as 1 or 0, followed by the AP ids, which matches the input format of
     * apUnions.
     */
    @UserFunction("net.ap.intersect")
    public List<Long> apIntersect(@Name("list1") List<Long> list1,@Name("isComplement1") boolean c1,@Name("list2") List<Long> list2,@Name("isComplement2") boolean c2){
        APSet.setTx(tx);
        APSet apset1 = new APSet(list1.stream().map(Long::intValue).collect(Collectors.toList()),c1);
        APSet apset2 = new APSet(list2.stream().map(Long::intValue).collect(Collectors.toList()),c2);
        // The result is read from apset1's fields after this call, so this code relies on
        // intersect updating apset1 in place.
        apset1.intersect(apset2);
        List<Long> result = apset1.apset.stream().map(Long::valueOf).collect(Collectors.toList());
        // Inserting at index 0 puts the complement flag before the ids.
        result.add(0,apset1.iscomplement?1L:0L);
        return result;
    }

    /**
     * Each inner list starts with its flag, where any nonzero value means complement, and
     * subList(1, size) drops that flag. For example, [[0,1,2],[1,3]] unions {1,2} with the
     * complement of {3}. An empty outer list returns an empty list with no flag, and an empty
     * inner list throws on get(0).
     */
    @UserFunction("net.ap.unions")
    public List<Long> apUnions(@Name("list1") List<List<Long>> lists){
        if(lists.size() == 0) return new ArrayList<>();
        // expects the first number in the list as flag whether its a complement or not
        APSet.setTx(tx);
        APSet resultAps = new APSet(lists.get(0).stream().map(Long::intValue).collect(Collectors.toList()).subList(1,lists.get(0).size()),lists.get(0).get(0)!=0);
        for(int i=1; i<lists.size(); i++){
            APSet nextAps = new APSet(lists.get(i).stream().map(Long::intValue).collect(Collectors.toList()).subList(1,lists.get(i).size()), lists.get(i).get(0)!=0);
            // Every set is folded into the first one, so the order of the inputs does not change
            // which sets are combined.
            resultAps.union(nextAps);
        }
        List<Long> result = resultAps.apset.stream().map(Long::valueOf).collect(Collectors.toList());
        result.add(0,resultAps.iscomplement?1L:0L);
        return result;
    }

    /**
     * Each value is narrowed to int, and duplicates collapse into one entry of the set.
     */
    public static HashSet<Integer> longListToIntegerSet(List<Long> list){
        return list.stream().map(Long::intValue).collect(Collectors.toCollection(HashSet::new));
    }

}
