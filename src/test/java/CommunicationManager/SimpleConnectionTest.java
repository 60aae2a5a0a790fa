/*
 * Tests the Simple connection button of the manager window, and the backup window's simple panel,
 * by driving them on the Swing event thread and then reading the device table, the recorded dialog
 * messages and the connected-device maps. setUp resets preferences, clears messages and starts the
 * fixture before the window is built. connect stores the choice, address and port in
 * ScriptedDialogs before it clicks, so each test sets the dialog answers and then reads one result
 * string.
 */
package CommunicationManager;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import CommunicationManager.SimplePanel.SimpleCommunicationPanel;
import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ldautomation.ksenia.communication.ConnectedSerialDevices;

/** The Simple button of the main window: one device, on a chosen serial port or address. */
public class SimpleConnectionTest {

    private final DeviceFixture fixture = new DeviceFixture();
    private JButton simple;
    private JTable table;

    @Before
    public void setUp() throws Exception {
        DeviceFixture.resetPreferences();
        ScriptedDialogs.messages.clear();
        fixture.start();
        // Building the window and finding its button and table inside invokeAndWait keeps Swing
        // work on the event thread and ensures both fields are set before any test runs.
        EventQueue.invokeAndWait(() -> {
            ManagerWindowTopComponent window = new ManagerWindowTopComponent();
            simple = DeviceFixture.find(window, JButton.class, "Simple connection");
            table = DeviceFixture.find(window, JTable.class, null);
        });
    }

    @After
    public void tearDown() throws Exception {
        fixture.stop();
    }

    private String connect(String choice, String ip, int port) throws Exception {
        ScriptedDialogs.choice = choice;
        ScriptedDialogs.ip = ip;
        ScriptedDialogs.port = port;
        EventQueue.invokeAndWait(() -> simple.doClick());
        return table.getRowCount() == 0 ? "" : table.getValueAt(0, 0) + "|" + table.getValueAt(0, 1);
    }

    @Test
    public void usbConnectsTheDeviceOnTheChosenPort() throws Exception {
        // The port number is not fixed, so only the "COM n" shape is checked.
        assertTrue(connect("USB", null, 0).matches("COM \\d+\\|StandInPanel"));
        assertEquals(1, table.getRowCount());
        assertEquals("[]", ScriptedDialogs.messages.toString());
    }

    @Test
    public void ethernetConnectsTheDeviceAtTheTypedAddress() throws Exception {
        assertEquals("10.201.0.2:4000|StandInPanel", connect("Ethernet", DeviceFixture.DEVICE_IP, DeviceFixture.DEVICE_PORT));
        assertEquals(1, table.getRowCount());
    }

    @Test
    public void ethernetReportsAnUnknownHostAndAnAddressWithoutDevice() throws Exception {
        connect("Ethernet", "no-such-panel.invalid", DeviceFixture.DEVICE_PORT);
        assertEquals("[Unknown host]", ScriptedDialogs.messages.toString());
        assertEquals("", connect("Ethernet", DeviceFixture.DEVICE_IP, DeviceFixture.DEVICE_PORT + 1));
        assertEquals("[Unknown host, No device found on /10.201.0.2:4001]", ScriptedDialogs.messages.toString());
    }

    @Test
    public void backupWindowsSimplePanelConnectsOnlyTheDeviceAtTheTypedAddress() throws Exception {
        EventQueue.invokeAndWait(() -> {
            SimpleCommunicationPanel panel = new SimpleCommunicationPanel();
            panel.resetPanel();
            DeviceFixture.find(panel, JTextField.class, null).setText(DeviceFixture.DEVICE_IP);
            // The first click uses the wrong port and only records a message; the second, on the
            // right port, connects, so exactly one IP entry and no serial entry remain.
            DeviceFixture.find(panel, JSpinner.class, null).setValue(DeviceFixture.DEVICE_PORT + 1);
            DeviceFixture.find(panel, JButton.class, "Ethernet").doClick();
            DeviceFixture.find(panel, JSpinner.class, null).setValue(DeviceFixture.DEVICE_PORT);
            DeviceFixture.find(panel, JButton.class, "Ethernet").doClick();
        });
        assertEquals("[No device found on 10.201.0.2:4001]", ScriptedDialogs.messages.toString());
        assertEquals("[/10.201.0.2]", ConnectedSerialDevices.getIPMap().keySet().toString());
        assertTrue(ConnectedSerialDevices.getSerialMap().isEmpty());
    }
}
