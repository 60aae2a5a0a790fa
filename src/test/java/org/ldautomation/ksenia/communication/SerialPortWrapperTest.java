/*
 * Tests two rules: the TCP identify probe accepts a reply only when it echoes the request's token
 * with a valid checksum, and serial port numbers stay fixed from one scan to the next. answers
 * runs a one-shot loopback device on its own thread, which reads the 9-byte request, builds the
 * right reply, alters it through the given function and sends it, while SerialPortWrapper probes
 * that port.
 */
package org.ldautomation.ksenia.communication;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.function.UnaryOperator;
import org.junit.Test;
import org.ldautomation.ksenia.serial.library.service.SerialPortService;
import org.openide.util.NbPreferences;

/** The rules the probe and the port numbering rest on. */
public class SerialPortWrapperTest {

    /** Probes a loopback device whose reply is the right one for the request, passed through fault. */
    private static boolean answers(UnaryOperator<byte[]> fault) throws Exception {
        // Port 0 lets the system pick a free port, and the backlog of one fits the single
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread device = new Thread(() -> {
                try (Socket s = server.accept()) {
                    byte[] request = new byte[9];
                    new DataInputStream(s.getInputStream()).readFully(request);
                    // The reply data is request bytes 4 to 7, then 1, 0 and 'P'.
                    byte[] data = {request[4], request[5], request[6], request[7], 1, 0, 'P'};
                    s.getOutputStream().write(fault.apply(ProtocolHelper.getDefault().buildPacket(1, data, null)));
                } catch (Exception ex) {
                }
            });
            device.start();
            ProtocolHelper.setOne_shot_message(true);
            SerialPortWrapper spw = new SerialPortWrapper(InetAddress.getLoopbackAddress(), server.getLocalPort());
            spw.findLinkedDevice();
            // Joining waits until the device thread has sent its reply and closed; a non-empty
            // wrapper means the probe accepted the device.
            device.join();
            return !spw.isEmpty();
        }
    }

    @Test
    public void probeKeepsOnlyRepliesWithTheTokenAndAGoodChecksum() throws Exception {
        assertTrue(answers(reply -> reply));
        // The last byte is raised along with byte 4, so the token mismatch, not the checksum, is
        // what must reject the reply.
        assertFalse("wrong token", answers(reply -> { reply[4]++; reply[reply.length - 1]++; return reply; }));
        assertFalse("bad checksum", answers(reply -> { reply[reply.length - 1]++; return reply; }));
        // Keeping six bytes leaves the reply incomplete.
        assertFalse("cut short", answers(reply -> java.util.Arrays.copyOf(reply, 6)));
    }

    @Test
    public void serialPortsKeepTheirNumbersFromScanToScan() {
        SerialPortService service = new SerialPortService();
        // The "SerialPorts" preference lists device paths separated by commas.
        NbPreferences.forModule(ProtocolHelper.class).put("SerialPorts", "/tmp/cm-test-a,/tmp/cm-test-b");
        HashSet<Integer> both = service.getAvailableSerialPorts();
        NbPreferences.forModule(ProtocolHelper.class).put("SerialPorts", "/tmp/cm-test-b");
        HashSet<Integer> one = service.getAvailableSerialPorts();
        // Dropping one path must remove exactly one number and leave every other number unchanged;
        // the removed number must still map back to its path.
        assertEquals(1, both.size() - one.size());
        for (int port : one)
            assertTrue(both.contains(port));
        both.removeAll(one);
        assertEquals("/tmp/cm-test-a", SerialPortService.portPath(both.iterator().next()));
    }
}
