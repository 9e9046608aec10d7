package forwarding;

import common.APSet1;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.neo4j.graphdb.Transaction;

/**
 * An APSet1 built from the EC lists that the net.ap functions take.
 */
public class APSet extends APSet1 {

    public APSet(List<Integer> list, boolean isComplement){
        super(new HashSet<>(list), isComplement);
    }

    /**
     * Reads the universe from the graph's :EC nodes through tx.
     */
    public static void setTx(Transaction tx){
        List<Long> universeset = tx.findNodes(Functions.Labels.EC).stream().map(node -> (Long) node.getProperty("v")).collect(Collectors.toList());
        setUniverse(Functions.longListToIntegerSet(universeset));
    }
}
