/*
 * The native serial service, backed by jSerialComm. Each port path gets a number the first time it
 * is seen and keeps it, so a number names the same port from one scan to the next. Besides the
 * ports the system reports, the SerialPorts preference (or system property) may add port paths,
 * separated by commas, such as a pty made by socat.
 */
package org.ldautomation.ksenia.serial.library.service;

import com.fazecast.jSerialComm.SerialPort;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.ldautomation.ksenia.communication.ProtocolHelper;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = SerialPortServiceInterface.class)
public class SerialPortService implements SerialPortServiceInterface {

    /** Port paths in the order first seen; port number n is entry n-1. */
    private static final List<String> paths = new ArrayList<String>();

    @Override
    public boolean isNative() {
        return true;
    }

    @Override
    public HashSet<Integer> getAvailableSerialPorts() {
        List<String> present = new ArrayList<String>();
        for (SerialPort sp : SerialPort.getCommPorts())
            present.add(sp.getSystemPortPath());
        String extra = NbPreferences.forModule(ProtocolHelper.class).get("SerialPorts", System.getProperty("SerialPorts", ""));
        for (String path : extra.split(","))
            if (!path.isBlank())
                present.add(path.trim());
        HashSet<Integer> ports = new HashSet<Integer>();
        synchronized (paths) {
            for (String path : present) {
                if (!paths.contains(path))
                    paths.add(path);
                ports.add(paths.indexOf(path) + 1);
            }
        }
        return ports;
    }

    /** The path of port number n, as numbered by getAvailableSerialPorts. */
    public static String portPath(int port) {
        synchronized (paths) {
            return paths.get(port - 1);
        }
    }
}
