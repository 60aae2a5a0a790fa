/*
 * Test helper: a serial pty pair made by socat and the device stand-in (stubs/) running in the
 * cm-dev namespace, answering discovery and TCP on 10.201.0.2 and the serial line on the pty.
 * The tests themselves run in cm-app (scripts/netns-jdk/bin/java).
 */
package CommunicationManager;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;
import org.ldautomation.ksenia.communication.ProtocolHelper;
import org.openide.util.NbPreferences;

public class DeviceFixture {

    static final String APP_TTY = "/tmp/cm-test-app-tty";
    static final String DEVICE_IP = "10.201.0.2";
    static final int DEVICE_PORT = 4000;

    private final List<Process> processes = new ArrayList<Process>();

    /** Preferences as a fresh installation has them, with the pty added as a serial port. */
    static void resetPreferences() {
        Preferences p = NbPreferences.forModule(ProtocolHelper.class);
        p.put("SerialPorts", APP_TTY);
        p.putBoolean("NativeRS232", true);
        p.putBoolean("PlugPlay", true);
        p.putBoolean("PlugAndPlayLock", false);
        p.putBoolean("SimpleCommunicationPanel", false);
    }

    void start() throws Exception {
        String devTty = "/tmp/cm-test-dev-tty";
        processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + APP_TTY, "pty,raw,echo=0,link=" + devTty).start());
        waitFor(() -> new File(APP_TTY).exists() && new File(devTty).exists(), 5000);
        Process device = new ProcessBuilder("ip", "netns", "exec", "cm-dev", "java", "stubs/DeviceStandIn.java",
                "7", String.valueOf(DEVICE_PORT), devTty).redirectErrorStream(true).start();
        processes.add(device);
        new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
    }

    void stop() throws Exception {
        for (Process p : processes) {
            p.destroy();
            p.waitFor();
        }
        processes.clear();
    }

    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(100);
        }
        return true;
    }

    /** The first component of that type below root whose text or name matches, if text is given. */
    static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null || (c instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) c).getText()))))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
