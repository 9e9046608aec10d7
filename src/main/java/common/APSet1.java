package common;

import java.util.HashSet;
import java.util.TreeSet;

/**
 * A set of EC values. With iscomplement set, it holds every EC of the universe except apset.
 */
public class APSet1 {

    public static final int universeset = 1;

    // every EC value of the graph
    private static HashSet<Integer> universe = new HashSet<>();

    public HashSet<Integer> apset;
    public boolean iscomplement;

    public APSet1(HashSet<Integer> hs){
        this(hs, false);
    }

    public APSet1(HashSet<Integer> hs, boolean isComplement){
        apset = new HashSet<>(hs);
        iscomplement = isComplement;
    }

    public APSet1(APSet1 aps2){
        this(aps2.apset, aps2.iscomplement);
    }

    public APSet1(int settype){
        // The universe is the complement of nothing.
        this(new HashSet<>(), settype == universeset);
    }

    public static void setUniverse(HashSet<Integer> hs){
        universe = hs;
    }

    public HashSet<Integer> getApset(){
        return apset;
    }

    public boolean isComplement(){
        return iscomplement;
    }

    public void intersect(APSet1 aps2){
        if(iscomplement && !aps2.iscomplement){
            // (U - A) & B = B - A
            HashSet<Integer> hs = new HashSet<>(aps2.apset);
            hs.removeAll(apset);
            apset = hs;
            iscomplement = false;
        } else if(iscomplement){
            // (U - A) & (U - B) = U - (A | B)
            apset.addAll(aps2.apset);
        } else if(aps2.iscomplement){
            apset.removeAll(aps2.apset);
        } else {
            apset.retainAll(aps2.apset);
        }
    }

    public void union(APSet1 aps2){
        if(!iscomplement && aps2.iscomplement){
            // A | (U - B) = U - (B - A)
            HashSet<Integer> hs = new HashSet<>(aps2.apset);
            hs.removeAll(apset);
            apset = hs;
            iscomplement = true;
        } else if(iscomplement && aps2.iscomplement){
            // (U - A) | (U - B) = U - (A & B)
            apset.retainAll(aps2.apset);
        } else if(iscomplement){
            apset.removeAll(aps2.apset);
        } else {
            apset.addAll(aps2.apset);
        }
    }

    public boolean isEmpty(){
        return iscomplement ? apset.containsAll(universe) : apset.isEmpty();
    }

    /**
     * The ECs held, in ascending order, e.g. [1, 2, 4].
     */
    @Override
    public String toString(){
        TreeSet<Integer> ts = new TreeSet<>(iscomplement ? universe : apset);
        if(iscomplement) ts.removeAll(apset);
        return ts.toString();
    }
}
