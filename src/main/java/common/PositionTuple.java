/*
 * An immutable device-and-port pair, used as a map key such as each cable end in the network
 * topology. Equality compares both names, so two tuples naming the same port are one key.
 */
package common;

import java.util.Objects;

/**
 * A port of a device, written "device,port".
 */
public class PositionTuple {
    private final String deviceName;
    private final String portName;

    public PositionTuple(String deviceName, String portName){
        this.deviceName = deviceName;
        this.portName = portName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPortName() {
        return portName;
    }

    @Override
    public boolean equals(Object o){
        if(!(o instanceof PositionTuple)) return false;
        PositionTuple pt = (PositionTuple) o;
        return deviceName.equals(pt.deviceName) && portName.equals(pt.portName);
    }

    @Override
    public int hashCode(){
        // The hash uses the same two fields that equals compares, so equal tuples always fall into
        // the same HashMap bucket.
        return Objects.hash(deviceName, portName);
    }

    @Override
    public String toString(){
        return deviceName + "," + portName;
    }
}
