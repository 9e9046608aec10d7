package forwarding;

import common.APSet1;
import common.FWDAPSet;
import common.PositionTuple;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/**
 * Computes the state tree of where packets go from a start port.
 */
public class Traverse {
    Network network;

    public Traverse(Network network){
        this.network = network;
    }

    /**
     * Returns the root of the tree of packets of every EC that enter the device of start by its
     * port.
     */
    public State traverse(PositionTuple start){
        State root = new State(start, new FWDAPSet(APSet1.universeset), true);
        traverse_recur(root, start);
        return root;
    }

    private void traverse_recur(State state, PositionTuple start){
        PositionTuple pt = state.getPosition();
        if(!state.isForwarding){
            // Packets that leave by a cabled port enter the device at its other end.
            PositionTuple linked = network.topology.get(pt);
            if(linked != null){
                addChild(state, new State(linked, state.getAPSet(), state.getAlreadyVisited(), true), start);
            }
            return;
        }
        Device d = network.devices.get(pt.getDeviceName());
        FWDAPSet in = new FWDAPSet(state.getAPSet());
        // An interface with no ACL set lets every EC pass.
        if(d.inaclaps.containsKey(pt.getPortName())) in.intersect(d.inaclaps.get(pt.getPortName()));
        for(Map.Entry<String, FWDAPSet> fwd : d.fwaps.entrySet()){
            String itf = fwd.getKey();
            FWDAPSet aps = new FWDAPSet(in);
            aps.intersect(fwd.getValue());
            if(d.outaclaps.containsKey(itf)) aps.intersect(d.outaclaps.get(itf));
            // A VLAN floods to its member ports but the one the packets came in by.
            HashSet<String> ports = new HashSet<>(Collections.singleton(itf));
            if(d.vlanPorts.containsKey(itf)){
                ports = new HashSet<>(d.vlanPorts.get(itf));
                ports.remove(pt.getPortName());
            }
            for(String port : ports){
                addChild(state, new State(new PositionTuple(d.name, port), aps, state.getAlreadyVisited(), false), start);
            }
        }
    }

    // The sets of a state are never changed once it is made, so children may share them.
    private void addChild(State state, State child, PositionTuple start){
        if(child.getAPSet().isEmpty()) return;
        state.addNextState(child);
        if(!child.loopDetected(start) && !child.deadBranchDetected()) traverse_recur(child, start);
    }
}
