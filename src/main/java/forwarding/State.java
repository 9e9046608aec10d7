/*
 * A node of a forwarding state tree as returned by Traverse.traverse. It holds the port position,
 * the AP set that reaches that port, its child states and a flag that records why a branch
 * stopped. Children are added with addNextState, and dvisited holds the ports already seen on the
 * path, which loop and branch detection check against. A finished tree is used in one of three
 * ways: insertState writes one graph node per tree node, mergeState reuses nodes that share a port
 * and origin, and printState flattens the tree into one string per root-to-leaf path.
 */
package forwarding;

import common.FWDAPSet;
import common.PositionTuple;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;

public class State {

    /**
     * A new state starts as deadflag. addNextState changes it to contflag, and loopDetected and
     * deadBranchDetected overwrite it with their own flags.
     */
    public static final int contflag = 0;
    public static final int loopflag = 2;
    public static final int deadflag = 3;
    public static final int dbraflag = 4;

    PositionTuple pt;  // port position (switch's port)
    FWDAPSet fwdaps;
    int flag; // contflag | loopflag | deadflag | dbraflag
    ArrayList<State> nextState; // next states
    boolean isForwarding = true; // forwarding state of this port

    // memory cache to remember the Forwarding nodes applied
    private HashSet<Long> appliedFwd = new HashSet<>();

    // for loop freeness
    HashSet<PositionTuple> dvisited;

    public enum Labels implements Label {
        Router,
        Port,
        EC,
        State;
    }

    public State(PositionTuple pt, FWDAPSet fwdaps, boolean isForwarding){
        this.pt = pt;
        this.fwdaps = fwdaps;
        this.dvisited = new HashSet<>();
        flag = deadflag;
        nextState = null;
        this.isForwarding = isForwarding;
    }

    /**
     * The given visited set is stored as is rather than copied, so any later change to it is seen
     * by this state too; getAlreadyVisited builds a separate copy for children.
     */
    public State(PositionTuple pt, FWDAPSet fwdaps, HashSet<PositionTuple> visitedset, boolean isForwarding){
        this.pt = pt;
        this.fwdaps = fwdaps;
        this.dvisited = visitedset;
        flag = deadflag;
        nextState = null;
        this.isForwarding = isForwarding;
    }

    public FWDAPSet getAPSet(){
        return this.fwdaps;
    }

    public PositionTuple getPosition(){
        return this.pt;
    }

    /**
     * The first child creates the list and sets contflag, so a null nextState marks a leaf
     * everywhere else in this class.
     */
    public void addNextState(State s){
        if(nextState == null){
            nextState = new ArrayList<>();
            flag = contflag;
        }
        nextState.add(s);
    }

    public HashSet<PositionTuple> getVisited(){
        return dvisited;
    }

    /**
     * Returns a copy with this state's position added, leaving dvisited unchanged; for example,
     * dvisited {A} at position B gives {A,B}.
     */
    public HashSet<PositionTuple> getAlreadyVisited(){
        HashSet<PositionTuple> alv = new HashSet<>(dvisited);
        alv.add(pt);
        return alv;
    }

    /**
     * If this position already appears earlier on the path, the branch is marked "branch loop".
     */
    public boolean deadBranchDetected(){
        if(dvisited.contains(pt)){
            flag = dbraflag;
            return true;
        }
        return false;
    }

    /**
     * If the path has come back to the source port, the state is marked "loop".
     */
    public boolean loopDetected(PositionTuple srcpt){
        if(pt.equals(srcpt)){
            flag = loopflag;
            return true;
        }
        return false;
    }

    /**
     * The strings returned here are what the graph's "flag" property and the text after ";" in
     * printState contain.
     */
    public String printFlag(){
        switch(flag){
            case contflag:
                return "cont";
            case loopflag:
                return "loop";
            case deadflag:
                return "dead";
            case dbraflag:
                return "branch loop";
            default:
                System.err.println("unknown flag " + flag);
                System.exit(1);
                return null;
        }
    }

    /**
     * Returns the live set, and setAppliedFwd replaces the reference without copying, so states
     * handed the same set share it.
     */
    public HashSet<Long> getAppliedFwd(){
        return appliedFwd;
    }

    public void setAppliedFwd(HashSet<Long> af){
        appliedFwd = af;
    }

    /**
     * The root node takes the port node's id as originPort and is linked to it by ORIG_STATE; it
     * never gets a flag. Its descendants copy originPort from their parent, so the root's port
     * must be found under its router, or the first child's getProperty fails.
     */
    public void insertState(Transaction tx, boolean withEcs){
        Node state = tx.createNode(Labels.State);
        Iterable<Relationship> rels = tx.findNode(Labels.Router,"name",pt.getDeviceName()).getRelationships(Direction.OUTGOING,RelationshipType.withName("HAS_PORT"));
        for(Relationship r : rels){
            Node otherNode = r.getEndNode();
            if(otherNode.getProperty("name").equals(pt.getPortName())){
                state.setProperty("originPort",otherNode.getId());
                otherNode.createRelationshipTo(state,RelationshipType.withName("ORIG_STATE"));
                break;
            }
        }
        if(withEcs) {
            state.setProperty("complement", fwdaps.isComplement());
            long[] array = fwdaps.getApset().stream().mapToLong(Integer::longValue).toArray();
            state.setProperty("ecs", array);
        }
        if(nextState != null) {
            for (int i = 0; i < nextState.size(); i++) {
                State nxtS = nextState.get(i);
                nxtS.insertState_recur(tx,state,withEcs);
            }
        }
    }

    /**
     * Each node is linked from its parent by FWD_NEXT and from its own port by FWD_STATE. Leaves
     * always store their AP set and flag whatever withEcs says, while inner nodes store their AP
     * set only when withEcs is true.
     */
    private void insertState_recur(Transaction tx, Node prevState, boolean withEcs){

        if(nextState == null){
            Node state = tx.createNode(Labels.State);
            state.setProperty("originPort",prevState.getProperty("originPort"));
            state.setProperty("flag",printFlag());
            prevState.createRelationshipTo(state,RelationshipType.withName("FWD_NEXT"));
            Iterable<Relationship> rels = tx.findNode(Labels.Router,"name",pt.getDeviceName()).getRelationships(Direction.OUTGOING,RelationshipType.withName("HAS_PORT"));
            for(Relationship r : rels){
                Node otherNode = r.getEndNode();
                if(otherNode.getProperty("name").equals(pt.getPortName())){
                    otherNode.createRelationshipTo(state,RelationshipType.withName("FWD_STATE"));
                    break;
                }
            }
            state.setProperty("complement",fwdaps.isComplement());
            long[] array = fwdaps.getApset().stream().mapToLong(Integer::longValue).toArray();
            state.setProperty("ecs",array);
            return;
        }

        Node state = tx.createNode(Labels.State);
        state.setProperty("originPort",prevState.getProperty("originPort"));
        prevState.createRelationshipTo(state,RelationshipType.withName("FWD_NEXT"));
        Iterable<Relationship> rels = tx.findNode(Labels.Router,"name",pt.getDeviceName()).getRelationships(Direction.OUTGOING,RelationshipType.withName("HAS_PORT"));
        for(Relationship r : rels){
            Node otherNode = r.getEndNode();
            if(otherNode.getProperty("name").equals(pt.getPortName())){
                otherNode.createRelationshipTo(state,RelationshipType.withName("FWD_STATE"));
                break;
            }
        }
        if(withEcs) {
            state.setProperty("complement", fwdaps.isComplement());
            long[] array = fwdaps.getApset().stream().mapToLong(Integer::longValue).toArray();
            state.setProperty("ecs", array);
        }

        for(int i=0; i<nextState.size(); i++){
            State nxtS = nextState.get(i);
            nxtS.insertState_recur(tx,state,withEcs);
        }
    }

    /**
     * Like insertState, the root is always a new node. It stores only the complement flag and
     * originPort, never the ids or a flag, and its children are merged with the nodes already in
     * the graph.
     */
    public void mergeState(Transaction tx){
        Node state = tx.createNode(Labels.State);
        state.setProperty("complement",fwdaps.isComplement());
        Iterable<Relationship> rels = tx.findNode(Labels.Router,"name",pt.getDeviceName()).getRelationships(Direction.OUTGOING,RelationshipType.withName("HAS_PORT"));
        for(Relationship r : rels){
            Node otherNode = r.getEndNode();
            if(otherNode.getProperty("name").equals(pt.getPortName())){
                state.setProperty("originPort",otherNode.getId());
                otherNode.createRelationshipTo(state,RelationshipType.withName("ORIG_STATE"));
                break;
            }
        }
        if(nextState != null) {
            for (int i = 0; i < nextState.size(); i++) {
                State nxtS = nextState.get(i);
                nxtS.mergeState_recur(tx,state);
            }
        }
    }


    /**
     * Looks for an existing node on this state's port that has the same originPort. If one is
     * found the parent is linked to it; if not, a node is created and linked both to the parent
     * and to the port. Merged nodes carry no AP set or flag.
     */
    private void mergeState_recur(Transaction tx, Node prevState){
        if(nextState == null){
            final Node[] newState = {null};
            Iterable<Relationship> rels = tx.findNode(Labels.Router,"name",pt.getDeviceName()).getRelationships(Direction.OUTGOING,RelationshipType.withName("HAS_PORT"));
            for(Relationship r : rels){
                Node port = r.getEndNode();
                if(!port.getProperty("name").equals(pt.getPortName())) continue;
                // Reuses a state already on this port that has the same originPort, so paths from
                // one origin through one port share a node. Only the first match is linked.
                port.getRelationships(Direction.OUTGOING, RelationshipType.withName("FWD_STATE")).forEach(fs ->{
                    Node state = fs.getEndNode();
                    // The null check makes only the first matching node get linked, because the
                    // lambda's return skips just the current element. The cast to long requires
                    // originPort to be a long, which getId provides.
                    if(newState[0] == null && (long) state.getProperty("originPort") == (long) prevState.getProperty("originPort")){
                        prevState.createRelationshipTo(state,RelationshipType.withName("FWD_NEXT"));
                        newState[0] = state;
                        return;
                    }
                });
                if(newState[0]==null){
                    newState[0] = tx.createNode(Labels.State);
                    newState[0].setProperty("originPort",prevState.getProperty("originPort"));
                    prevState.createRelationshipTo(newState[0],RelationshipType.withName("FWD_NEXT"));
                    port.createRelationshipTo(newState[0],RelationshipType.withName("FWD_STATE"));
                    return;
                }
                // Only the first port with the matching name is used.
                break;
            }
            return;
        }
        final Node[] newState = {null};
        Iterable<Relationship> rels = tx.findNode(Labels.Router,"name",pt.getDeviceName()).getRelationships(Direction.OUTGOING,RelationshipType.withName("HAS_PORT"));
        for(Relationship r : rels){
            Node port = r.getEndNode();
            if(!port.getProperty("name").equals(pt.getPortName())) continue;
                port.getRelationships(Direction.OUTGOING, RelationshipType.withName("FWD_STATE")).forEach(fs ->{
                Node state = fs.getEndNode();
                if(newState[0] == null && (long) state.getProperty("originPort") == (long) prevState.getProperty("originPort")){
                    prevState.createRelationshipTo(state,RelationshipType.withName("FWD_NEXT"));
                    newState[0] = state;
                    return;
                }
            });
            if(newState[0]==null){
                newState[0] = tx.createNode(Labels.State);
                newState[0].setProperty("originPort",prevState.getProperty("originPort"));
                prevState.createRelationshipTo(newState[0],RelationshipType.withName("FWD_NEXT"));
                port.createRelationshipTo(newState[0],RelationshipType.withName("FWD_STATE"));
            }
            // Inner nodes break here instead of returning, so the loop below then recurses into
            // the children with the node that was found or created.
            break;
        }

        for(int i=0; i<nextState.size(); i++){
            State nxtS = nextState.get(i);
            nxtS.mergeState_recur(tx,newState[0]);
        }
    }

    /**
     * Collects one string per leaf, in depth-first order of the children.
     */
    public List<String> printState(boolean withEcs){
        List<String> sl = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        printState_recur(stringBuilder,sl,withEcs);
        return sl;
    }

    /**
     * Each child gets its own copy of the builder, so sibling paths never share text appended
     * further down. With withEcs false, a root A with leaves B (dead) and C (loop) gives "A B <B's
     * set> ;dead" and "A C <C's set> ;loop".
     */
    private void printState_recur(StringBuilder stringBuilder, List<String> sl, boolean withEcs){
        stringBuilder.append(pt+" ");
        if(withEcs) stringBuilder.append(fwdaps + " ");
        if(nextState == null) {
            // Without ECs only the leaf's set is printed, so each line ends with the set that
            // reaches the end of its path.
            if(!withEcs) stringBuilder.append(fwdaps + " ");
            stringBuilder.append(";" + printFlag());
            sl.add(stringBuilder.toString());
        }
        else{
            for(int i=0; i<nextState.size(); i++){
                State nxtS = nextState.get(i);
                StringBuilder sb = new StringBuilder(stringBuilder);
                nxtS.printState_recur(sb,sl,withEcs);
            }
        }
    }
}
