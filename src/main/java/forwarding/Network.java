package forwarding;

import common.PositionTuple;

import java.util.HashMap;

/**
 * The devices of a network by name, and the cables between their ports.
 */
public class Network {
    String name;
    HashMap<String, Device> devices = new HashMap<>();
    // each cabled port to the port at its other end
    HashMap<PositionTuple, PositionTuple> topology = new HashMap<>();

    public Network(String name){
        this.name = name;
    }

    public void addDevice(String name, Device device){
        devices.put(name, device);
    }

    public void addTopology(String d1, String p1, String d2, String p2){
        PositionTuple pt1 = new PositionTuple(d1, p1);
        PositionTuple pt2 = new PositionTuple(d2, p2);
        topology.put(pt1, pt2);
        topology.put(pt2, pt1);
    }
}
