/*
 * Drives the main window's Scan button against the device fixture and reads back the device table.
 * Each test builds a fresh window on the event thread with preferences reset, and scanAndWait
 * clicks Scan and waits for the button to enter and then leave its scanning state.
 */
package CommunicationManager;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import javax.swing.JButton;
import javax.swing.JTable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Scan button of the main window: serial pty, then UDP discovery and TCP probe. */
public class DevicePollerTest {

    /**
     * Started only by the test that expects devices; stop in tearDown loops over an empty process
     * list when it was never started.
     */
    private final DeviceFixture fixture = new DeviceFixture();
    private ManagerWindowTopComponent window;
    private JButton scan;
    private JTable table;

    @Before
    public void setUp() throws Exception {
        DeviceFixture.resetPreferences();
        EventQueue.invokeAndWait(() -> {
            window = new ManagerWindowTopComponent();
            scan = DeviceFixture.find(window, JButton.class, "Scan");
            table = DeviceFixture.find(window, JTable.class, null);
        });
    }

    @After
    public void tearDown() throws Exception {
        fixture.stop();
    }

    private void scanAndWait() throws Exception {
        EventQueue.invokeAndWait(() -> scan.doClick());
        assertTrue(DeviceFixture.waitFor(() -> !scan.isEnabled(), 5000));
        assertEquals("Scanning...", scan.getText());
        assertTrue("scan must end", DeviceFixture.waitFor(() -> scan.isEnabled(), 30000));
        assertEquals("Scan", scan.getText());
        // Queued behind any pending table updates, so once it returns the row count is current.
        EventQueue.invokeAndWait(() -> { });
    }

    @Test
    public void scanListsTheDeviceOnTheSerialLineAndOnTheNetwork() throws Exception {
        fixture.start();
        scanAndWait();
        // The serial pty row must come first, then the row found by UDP discovery and the TCP
        // probe, as the pattern requires.
        assertEquals(2, table.getRowCount());
        String rows = "";
        for (int r = 0; r < 2; r++)
            rows += table.getValueAt(r, 0) + "|" + table.getValueAt(r, 1) + "|" + table.getValueAt(r, 2) + "|" + table.getValueAt(r, 3) + "\n";
        assertTrue(rows, rows.matches("(?s)COM \\d+\\|StandInPanel\\|1\\.0\\|Online\n10\\.201\\.0\\.2:4000\\|StandInPanel\\|1\\.0\\|Online\n"));
    }

    @Test
    public void scanWithNoDeviceListsNothing() throws Exception {
        scanAndWait();
        assertEquals(0, table.getRowCount());
    }
}
