/*
 * The devices found so far, shared by the scanners and the windows: serial devices under
 * "COM"+port, Ethernet devices under InetAddress.toString(), and point-to-point devices.
 */
package org.ldautomation.ksenia.communication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectedSerialDevices {

    private static final Map<String, SerialPortWrapper> serialMap = new ConcurrentHashMap<String, SerialPortWrapper>();
    private static final Map<String, SerialPortWrapper> IPMap = new ConcurrentHashMap<String, SerialPortWrapper>();
    private static final Map<String, SerialPortWrapper> pointToPointMap = new ConcurrentHashMap<String, SerialPortWrapper>();

    public static Map<String, SerialPortWrapper> getSerialMap() {
        return serialMap;
    }

    public static Map<String, SerialPortWrapper> getIPMap() {
        return IPMap;
    }

    public static Map<String, SerialPortWrapper> getPointToPointMap() {
        return pointToPointMap;
    }
}
