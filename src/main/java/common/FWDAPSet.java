/*
 * Extends APSet1 with a Long id that defaults to 0. createNetwork in Functions sets this id to the
 * graph id of the forwarding or ACL node the set was read from.
 */
package common;

import java.util.HashSet;

public class FWDAPSet extends APSet1{
    private Long id = 0L;

    public FWDAPSet(HashSet<Integer> hs){
        super(hs);
    }
    public FWDAPSet(int settype){
        super(settype);
    }
    public FWDAPSet(FWDAPSet aps2){
        super(aps2);
    }
    public FWDAPSet(HashSet<Integer> hs,boolean isComplement){
        super(hs,isComplement);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
