/*
 * One device link, on a serial port or at an address and TCP port. findLinkedDevice sends an
 * identify request with a random token; the device answers with the token, its firmware version
 * (major, minor) and its name. A reply is kept only when its frame, checksum and token are right.
 */
package org.ldautomation.ksenia.communication;

import com.fazecast.jSerialComm.SerialPort;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import org.ldautomation.ksenia.serial.library.service.SerialPortService;

public class SerialPortWrapper {

    public static final int CMD_IDENTIFY = 1;
    /** Milliseconds to connect, and to wait for each part of a reply. */
    private static final int TIMEOUT = 1000;
    private static final SecureRandom random = new SecureRandom();

    private final int comPort;
    private final InetAddress address;
    private final int serverPort;
    /** Shown in the device table. */
    final String port;
    String device = "";
    String version = "";
    private volatile boolean linked = false;

    public SerialPortWrapper(int comPort) {
        this.comPort = comPort;
        this.address = null;
        this.serverPort = 0;
        this.port = "COM " + comPort;
    }

    public SerialPortWrapper(InetAddress address, int serverPort) {
        this.comPort = 0;
        this.address = address;
        this.serverPort = serverPort;
        this.port = address.getHostAddress() + ":" + serverPort;
    }

    /** True when the last probe got no valid answer. */
    public boolean isEmpty() {
        return !linked;
    }

    public void findLinkedDevice() {
        Installer.communicating.incrementAndGet();
        try {
            linked = false;
            for (int tries = ProtocolHelper.one_shot_message ? 1 : 3; tries > 0 && !linked; tries--)
                linked = probe();
        } finally {
            Installer.communicating.decrementAndGet();
        }
    }

    private boolean probe() {
        if (address != null) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(address, serverPort), TIMEOUT);
                s.setSoTimeout(TIMEOUT);
                return exchange(s.getInputStream(), s.getOutputStream());
            } catch (IOException ex) {
                return false;
            }
        }
        SerialPort sp = SerialPort.getCommPort(SerialPortService.portPath(comPort));
        if (!sp.openPort())
            return false;
        try {
            sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, TIMEOUT, TIMEOUT);
            return exchange(sp.getInputStream(), sp.getOutputStream());
        } catch (IOException ex) {
            return false;
        } finally {
            sp.closePort();
        }
    }

    private boolean exchange(InputStream in, OutputStream out) throws IOException {
        byte[] token = new byte[4];
        random.nextBytes(token);
        out.write(ProtocolHelper.getDefault().buildPacket(CMD_IDENTIFY, token, null));
        out.flush();
        DataInputStream din = new DataInputStream(in);
        byte[] reply = new byte[4];
        din.readFully(reply);
        int length = (reply[2] & 0xff) << 8 | (reply[3] & 0xff);
        reply = Arrays.copyOf(reply, 4 + length + 1);
        din.readFully(reply, 4, length + 1);
        byte[] data = Arrays.copyOfRange(reply, 4, 4 + length);
        // Framing the data again must give the same bytes: start byte, length and checksum.
        if (reply[1] != CMD_IDENTIFY || length < 7
                || !Arrays.equals(reply, ProtocolHelper.getDefault().buildPacket(CMD_IDENTIFY, data, null))
                || !Arrays.equals(token, Arrays.copyOf(data, 4)))
            return false;
        version = (data[4] & 0xff) + "." + (data[5] & 0xff);
        device = new String(data, 6, length - 6, StandardCharsets.US_ASCII);
        return true;
    }
}
