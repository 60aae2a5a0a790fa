/*
 * Checks the backup window's plug-and-play loop, with one fixture and one window opened in open
 * and shared by every test. Each test changes a preference or clicks a button, then polls private
 * panels, read by reflection, for up to 30 seconds, since the loop reacts on its own schedule;
 * preferences are put back to fresh values before every test.
 */
package CommunicationManager;

import static org.junit.Assert.*;

import CommunicationManager.backup.ManagerWindowTopComponent;
import java.awt.Component;
import java.awt.EventQueue;
import java.util.function.BooleanSupplier;
import javax.swing.JButton;
import javax.swing.JTable;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ldautomation.ksenia.communication.ProtocolHelper;
import org.openide.util.NbPreferences;

/** The backup window: its plug-and-play loop, driven by the buttons and the preferences. */
public class PlugAndPlayTest {

    private static final DeviceFixture fixture = new DeviceFixture();
    private static ManagerWindowTopComponent window;

    @BeforeClass
    public static void open() throws Exception {
        DeviceFixture.resetPreferences();
        fixture.start();
        EventQueue.invokeAndWait(() -> {
            window = ManagerWindowTopComponent.getDefault();
            window.componentOpened();
        });
    }

    @AfterClass
    public static void close() throws Exception {
        // Cancelling the task ends the loop, whose processor is interruptible, before the
        // fixture's processes are stopped.
        ProtocolHelper.getPlugAndPlayTask().cancel();
        fixture.stop();
    }

    @Before
    public void resetPreferences() {
        DeviceFixture.resetPreferences();
    }

    /**
     * The cast to T is unchecked, so asking for the wrong type fails only where the value is used.
     */
    private static <T> T part(String name) {
        try {
            java.lang.reflect.Field f = ManagerWindowTopComponent.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(window);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static boolean shown(String name) {
        return ((Component) part(name)).isVisible();
    }

    private static void await(BooleanSupplier condition) throws Exception {
        assertTrue(DeviceFixture.waitFor(condition, 30000));
    }

    /**
     * The default of true matches a fresh installation, so a missing key reads as plug-and-play
     * on.
     */
    private static boolean plugPlay() {
        return NbPreferences.forModule(ProtocolHelper.class).getBoolean("PlugPlay", true);
    }

    @Test
    public void loopListsTheDevicesOnTheSerialLineAndOnTheNetwork() throws Exception {
        JTable table = part("tabSerials");
        await(() -> table.getRowCount() == 2);
        assertTrue(String.valueOf(table.getValueAt(0, 0)).matches("COM \\d+"));
        assertEquals("10.201.0.2:4000", table.getValueAt(1, 0));
        assertEquals("StandInPanel", table.getValueAt(1, 1));
        assertTrue(shown("pnlStopPAP"));
        assertFalse(shown("pnlActive"));
        assertFalse(shown("pnlSimpleCom"));
    }

    @Test
    public void stopAndStartButtonsSwapThePanelsThroughTheLoop() throws Exception {
        // Waiting until the active panel is hidden first makes sure the loop is in plug-and-play
        // mode before stop is pressed.
        await(() -> !shown("pnlActive"));
        ((JButton) part("btnStopPAP")).doClick();
        assertFalse(plugPlay());
        await(() -> shown("pnlActive") && !shown("pnlStopPAP"));
        ((JButton) part("btnPAP")).doClick();
        assertTrue(plugPlay());
        await(() -> !shown("pnlActive") && shown("pnlStopPAP"));
    }

    @Test
    public void lockPausesTheLoopUntilReleased() throws Exception {
        await(() -> !shown("pnlActive"));
        NbPreferences.forModule(ProtocolHelper.class).putBoolean("PlugAndPlayLock", true);
        ((JButton) part("btnStopPAP")).doClick();
        // With the lock set, the active panel must stay hidden for a full 12 seconds even though
        // plug-and-play was stopped; releasing the lock must then let it appear.
        assertFalse(DeviceFixture.waitFor(() -> shown("pnlActive"), 12000));
        NbPreferences.forModule(ProtocolHelper.class).putBoolean("PlugAndPlayLock", false);
        await(() -> shown("pnlActive"));
    }

    @Test
    public void simplePreferenceShowsTheSimplePanelAndStopsPlugAndPlay() throws Exception {
        NbPreferences.forModule(ProtocolHelper.class).putBoolean("SimpleCommunicationPanel", true);
        // Only the preference changes here: the loop itself must swap the simple panel in for the
        // channel panel and turn PlugPlay off.
        await(() -> shown("pnlSimpleCom") && !shown("pnlChannel"));
        assertFalse(plugPlay());
        NbPreferences.forModule(ProtocolHelper.class).putBoolean("SimpleCommunicationPanel", false);
        await(() -> !shown("pnlSimpleCom") && shown("pnlChannel"));
    }

    @Test
    public void startButtonRunsAScanAndComesBack() throws Exception {
        JButton start = part("btnStart");
        EventQueue.invokeAndWait(() -> start.doClick());
        // This first wait passes only if the scanning label and disabled state last long enough to
        // be seen while polling.
        await(() -> "Scanning...".equals(start.getText()) && !start.isEnabled());
        await(() -> "Scan".equals(start.getText()) && start.isEnabled());
    }

    @Test
    public void windowRefusesToCloseUntilForced() {
        assertFalse(window.canClose());
        // Set back afterwards because the window is shared with the tests that follow.
        window.setForceClose(true);
        assertTrue(window.canClose());
        window.setForceClose(false);
    }
}
