/*
 * One reply to the UDP discovery broadcast: who answered, with which protocol version, and on
 * which TCP port its server listens.
 */
package org.ldautomation.ksenia.communication;

import java.net.InetAddress;
import java.util.Objects;

public class UDPDiscoveryData {

    private final InetAddress ip;
    private final int protocolVersion;
    private final int serverPort;

    public UDPDiscoveryData(InetAddress ip, int protocolVersion, int serverPort) {
        this.ip = ip;
        this.protocolVersion = protocolVersion;
        this.serverPort = serverPort;
    }

    public InetAddress getIP() {
        return ip;
    }

    public int getServerPort() {
        return serverPort;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UDPDiscoveryData))
            return false;
        UDPDiscoveryData other = (UDPDiscoveryData) o;
        return ip.equals(other.ip) && protocolVersion == other.protocolVersion && serverPort == other.serverPort;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, protocolVersion, serverPort);
    }
}
