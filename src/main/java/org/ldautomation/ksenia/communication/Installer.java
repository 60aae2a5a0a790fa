/*
 * The module's installer. It holds what the last UDP discovery found, and counts the device
 * exchanges under way so the plug-and-play loop leaves the ports alone meanwhile.
 */
package org.ldautomation.ksenia.communication;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import org.openide.modules.ModuleInstall;

public class Installer extends ModuleInstall {

    private static volatile HashSet<UDPDiscoveryData> currentIPs = new HashSet<UDPDiscoveryData>();

    /** Exchanges with a device under way, counted by SerialPortWrapper. */
    static final AtomicInteger communicating = new AtomicInteger();

    public static HashSet<UDPDiscoveryData> getCurrentIPs() {
        return currentIPs;
    }

    public static void setCurrentIPs(HashSet<UDPDiscoveryData> ips) {
        currentIPs = ips;
    }

    public static boolean isCommunicating() {
        return communicating.get() > 0;
    }
}
