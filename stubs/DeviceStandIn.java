/*
 * STAND-IN for an alarm-panel device, which cannot be had here. Not part of the module.
 *
 * It speaks the module's framing (0x02, command, 2-byte length, data, checksum byte = sum of the
 * bytes before it) and answers:
 *  - the UDP discovery broadcast on port 61898 (command 11), by filling the request's discovery
 *    structure with its protocol version (bytes 8-11, low byte first) and TCP server port (bytes
 *    16-17, high byte first);
 *  - the identify request (command 1) on its TCP port and, when given, on a serial line, by
 *    echoing the request's token followed by its firmware version (major, minor) and its name.
 *
 * Run: java stubs/DeviceStandIn.java PROTOCOL_VERSION TCP_PORT [SERIAL_PATH]
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DeviceStandIn {

    static final byte[] FIRMWARE = {1, 0};
    static final String NAME = "StandInPanel";
    static int protocolVersion;
    static int tcpPort;

    public static void main(String[] args) throws Exception {
        protocolVersion = Integer.parseInt(args[0]);
        tcpPort = Integer.parseInt(args[1]);
        if (args.length > 2) {
            RandomAccessFile line = new RandomAccessFile(args[2], "rw");
            start(() -> serve(Channels.newInputStream(line.getChannel()), Channels.newOutputStream(line.getChannel())));
        }
        ServerSocket server = new ServerSocket(tcpPort);
        start(() -> {
            while (true) {
                Socket s = server.accept();
                start(() -> { try (s) { serve(s.getInputStream(), s.getOutputStream()); } });
            }
        });
        DatagramSocket udp = new DatagramSocket(61898);
        System.out.println("stand-in ready");
        while (true) {
            DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
            udp.receive(p);
            byte[] data = unframe(Arrays.copyOf(p.getData(), p.getLength()));
            if (data == null || data.length < 18 || p.getData()[1] != 11)
                continue;
            data[8] = (byte) protocolVersion;
            data[9] = (byte) (protocolVersion >> 8);
            data[10] = (byte) (protocolVersion >> 16);
            data[11] = (byte) (protocolVersion >> 24);
            data[16] = (byte) (tcpPort >> 8);
            data[17] = (byte) tcpPort;
            byte[] reply = frame(11, data);
            udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
        }
    }

    interface Job { void run() throws Exception; }

    static void start(Job job) {
        new Thread(() -> { try { job.run(); } catch (Exception ex) { } }).start();
    }

    /** Answers identify requests until the link closes; other packets are dropped. */
    static void serve(InputStream in, OutputStream out) throws IOException {
        DataInputStream din = new DataInputStream(in);
        while (true) {
            byte[] packet = new byte[4];
            din.readFully(packet);
            int length = (packet[2] & 0xff) << 8 | (packet[3] & 0xff);
            packet = Arrays.copyOf(packet, 4 + length + 1);
            din.readFully(packet, 4, length + 1);
            byte[] token = unframe(packet);
            if (token == null || packet[1] != 1)
                continue;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.writeBytes(token);
            data.writeBytes(FIRMWARE);
            data.writeBytes(NAME.getBytes(StandardCharsets.US_ASCII));
            out.write(frame(1, data.toByteArray()));
            out.flush();
        }
    }

    static byte[] frame(int command, byte[] data) {
        byte[] packet = new byte[4 + data.length + 1];
        packet[0] = 0x02;
        packet[1] = (byte) command;
        packet[2] = (byte) (data.length >> 8);
        packet[3] = (byte) data.length;
        System.arraycopy(data, 0, packet, 4, data.length);
        int sum = 0;
        for (int i = 0; i < packet.length - 1; i++)
            sum += packet[i];
        packet[packet.length - 1] = (byte) sum;
        return packet;
    }

    /** The data of a well-formed packet, or null. */
    static byte[] unframe(byte[] packet) {
        if (packet.length < 5 || packet[0] != 0x02)
            return null;
        int length = (packet[2] & 0xff) << 8 | (packet[3] & 0xff);
        if (packet.length != 4 + length + 1)
            return null;
        byte[] data = Arrays.copyOfRange(packet, 4, 4 + length);
        return Arrays.equals(frame(packet[1], data), packet) ? data : null;
    }
}
