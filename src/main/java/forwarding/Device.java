package forwarding;

import common.FWDAPSet;

import java.util.HashMap;
import java.util.HashSet;

/**
 * A router's forwarding and ACL sets, keyed by interface (a port's or a VLAN's name), and the
 * member ports of each VLAN.
 */
public class Device {
    String name;
    HashMap<String, FWDAPSet> fwaps;
    HashMap<String, FWDAPSet> inaclaps;
    HashMap<String, FWDAPSet> outaclaps;
    HashMap<String, HashSet<String>> vlanPorts;

    public Device(String name, HashMap<String, FWDAPSet> fwaps, HashMap<String, FWDAPSet> inaclaps,
                  HashMap<String, FWDAPSet> outaclaps, HashMap<String, HashSet<String>> vlanPorts){
        this.name = name;
        this.fwaps = fwaps;
        this.inaclaps = inaclaps;
        this.outaclaps = outaclaps;
        this.vlanPorts = vlanPorts;
    }
}
