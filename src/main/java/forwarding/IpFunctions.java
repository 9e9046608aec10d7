/*
 * Two IPv4 matching functions exposed to Cypher. isInPrefixRange accepts three kinds of filter:
 * "*", a plain address or subnet, or "prefix:min-max", which also bounds the input's prefix
 * length. Every containment test goes through isIpInSubnet, which compares the first 32 bits of
 * both addresses under the subnet's mask.
 */
package forwarding;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.neo4j.graphdb.Transaction;
import org.neo4j.logging.Log;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class IpFunctions {
    @Context
    public Transaction tx;

    @Context
    public Log log;

    @UserFunction(value = "net.ip.isInPrefixRange")
    public boolean isInPrefixRange(@Name("filter") String prefixesRange, @Name("ip") String inputIp) {
        if("*".equals(prefixesRange)) return true;
        // Without ":", a filter equal to the input matches right away. Otherwise the filter must
        // be a CIDR subnet; a filter with no "/" fails inside isIpInSubnet and returns false.
        if(!prefixesRange.contains(":")){
            if(prefixesRange.equals(inputIp)) return true;
            // packet ip range filter
            return isIpInSubnet(prefixesRange, inputIp);
        }

        // parse input string
        String[] parts = prefixesRange.split(":");
        String prefix = parts[0];
        String[] rangeParts = parts[1].split("-");
        String[] inputIpParts = inputIp.split("/");
        // extract IPs and CIDRs
        int rangeStart = Integer.parseInt(rangeParts[0]);
        int rangeEnd = Integer.parseInt(rangeParts[1]);
        String inputAddress = inputIpParts[0];
        int inputSubnetLenght = Integer.parseInt(inputIpParts[1]);
        // check range and containment relationship
        if (isIpInSubnet(prefix, inputAddress) && inputSubnetLenght >= rangeStart && inputSubnetLenght <= rangeEnd) {
            return true;
        }
        return false;
    }

    @UserFunction(value = "net.ip.isIpInSubnet")
    public boolean isIpInSubnet(@Name("subnet") String subnet, @Name("ip") String ip) {
        // Any parse failure, such as a missing "/" or an unresolvable address, is caught here and
        // returns false. Because getByName also resolves host names, a name that is not an address
        // may trigger a lookup.
        try {
            String[] subnetParts = subnet.split("/");
            InetAddress inetSubnet = InetAddress.getByName(subnetParts[0]);
            InetAddress inetIp = InetAddress.getByName(ip.split("/")[0]);
            ByteBuffer subnetBuffer = ByteBuffer.wrap(inetSubnet.getAddress());
            // getInt reads only the first four bytes, so a longer IPv6 address is compared on its
            // leading 32 bits only.
            ByteBuffer ipBuffer = ByteBuffer.wrap(inetIp.getAddress());
            int prefixLength = Integer.parseInt(subnetParts[1]);
            // a shift by 32 is a no-op in Java, so /0 needs an empty mask
            int mask = prefixLength == 0 ? 0 : 0xffffffff << (32 - prefixLength);
            if ((subnetBuffer.getInt() & mask) != (ipBuffer.getInt() & mask)) {
                return false;
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
