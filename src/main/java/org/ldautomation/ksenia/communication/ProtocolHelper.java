/*
 * Builds the packets spoken with the devices and runs the UDP discovery.
 *
 * A packet is: 0x02, the command, the length of the data (2 bytes, high byte first), the data,
 * and a checksum byte, the sum of all the bytes before it. A discovery structure is 18 bytes: its
 * type, then 7 bytes the device fills with its hardware address, the protocol version (4 bytes,
 * low byte first), 4 reserved bytes, and the TCP server port (2 bytes, high byte first). Framed
 * in a packet, the version lies in bytes 12 to 15 and the server port in bytes 20 and 21.
 */
package org.ldautomation.ksenia.communication;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import org.openide.util.RequestProcessor;

public class ProtocolHelper {

    public static final int STX = 0x02;
    /** Command of the discovery broadcast and of its replies. */
    public static final int CMD_DISCOVERY = 11;
    /** UDP port the discovery is sent from and to. */
    public static final int DISCOVERY_PORT = 61898;
    private static final int DISCOVERY_SIZE = 18;

    private static final ProtocolHelper instance = new ProtocolHelper();
    /** Runs the plug-and-play loop; interruptible, so cancelling the task ends the loop. */
    private static final RequestProcessor masterRP = new RequestProcessor(ProtocolHelper.class.getName(), 1, true);
    private static RequestProcessor.Task plugAndPlayTask = null;
    /** When true, a probe is sent once; otherwise it is tried again when nothing answers. */
    static volatile boolean one_shot_message = false;

    public static ProtocolHelper getDefault() {
        return instance;
    }

    /** An empty discovery structure of that type, for a device to fill in. */
    public byte[] buildDiscoveryHeader(int structType) {
        byte[] header = new byte[DISCOVERY_SIZE];
        header[0] = (byte) structType;
        return header;
    }

    /** Frames data, followed by extra when it is not null, as a packet of that command. */
    public byte[] buildPacket(int command, byte[] data, byte[] extra) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(data);
        if (extra != null)
            body.writeBytes(extra);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(STX);
        packet.write(command);
        packet.write(body.size() >> 8);
        packet.write(body.size());
        packet.writeBytes(body.toByteArray());
        int sum = 0;
        for (byte b : packet.toByteArray())
            sum += b;
        packet.write(sum);
        return packet.toByteArray();
    }

    public static void setOne_shot_message(boolean oneShot) {
        one_shot_message = oneShot;
    }

    /**
     * Broadcasts a discovery request on every non-loopback interface and collects the replies
     * that come within 5 seconds; the set found replaces Installer's current IPs.
     */
    public static void getAvailableEthernetDevices() {
        HashSet<UDPDiscoveryData> found = new HashSet<UDPDiscoveryData>();
        byte[] data = getDefault().buildPacket(CMD_DISCOVERY, getDefault().buildDiscoveryHeader(0x21), null);
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback())
                    continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (ia.getBroadcast() == null)
                        continue;
                    try (DatagramSocket ds = new DatagramSocket(DISCOVERY_PORT, ia.getAddress())) {
                        ds.setSoTimeout(5000);
                        ds.send(new DatagramPacket(data, data.length, ia.getBroadcast(), DISCOVERY_PORT));
                        byte[] r = new byte[1024];
                        // Ends with the timeout's exception.
                        while (true) {
                            DatagramPacket packet = new DatagramPacket(r, r.length);
                            ds.receive(packet);
                            if (packet.getLength() >= 22)
                                found.add(new UDPDiscoveryData(packet.getAddress(),
                                        (r[12] & 0xff) | (r[13] & 0xff) << 8 | (r[14] & 0xff) << 16 | (r[15] & 0xff) << 24,
                                        (r[20] & 0xff) << 8 | (r[21] & 0xff)));
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
        Installer.setCurrentIPs(found);
    }

    public static RequestProcessor getMasterRP() {
        return masterRP;
    }

    public static RequestProcessor.Task getPlugAndPlayTask() {
        return plugAndPlayTask;
    }

    public static void setPlugAndPlayTask(RequestProcessor.Task task) {
        plugAndPlayTask = task;
    }
}
