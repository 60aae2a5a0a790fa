/*
 * Test helper: the DialogDisplayer of the tests. It answers each dialog as a user would: in the
 * Simple dialog it clicks the chosen button, it picks the pty or types the address given, presses
 * OK, and keeps the text of each message shown.
 */
package CommunicationManager;

import CommunicationManager.SimplePanel.ComSelectionPanel;
import CommunicationManager.SimplePanel.EthernetSelectionPanel;
import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import org.ldautomation.ksenia.serial.library.service.SerialPortService;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.lookup.ServiceProvider;

/**
 * Registered in the lookup so the default DialogDisplayer in the tests is this class and no real
 * dialog is shown.
 */
@ServiceProvider(service = DialogDisplayer.class)
public class ScriptedDialogs extends DialogDisplayer {

    /**
     * Set by a test before a dialog appears; choice must not be null once a DialogDescriptor is
     * shown.
     */
    static String choice;
    static String ip;
    static int port;
    static final List<String> messages = new ArrayList<String>();

    @Override
    public Object notify(NotifyDescriptor nd) {
        Object message = nd.getMessage();
        // Tested first since a DialogDescriptor is also a NotifyDescriptor; each option is cast to
        // JButton and clicked when its text equals choice.
        if (nd instanceof DialogDescriptor) {
            for (Object option : nd.getOptions())
                if (choice.equals(((JButton) option).getText()))
                    ((JButton) option).doClick();
            return NotifyDescriptor.CLOSED_OPTION;
        }
        // Items read like "COM 3"; substring(4) leaves the number, which is mapped back to its
        // path so the pty's entry is picked whatever number it got.
        if (message instanceof ComSelectionPanel) {
            JComboBox<?> ports = DeviceFixture.find((ComSelectionPanel) message, JComboBox.class, null);
            for (int i = 0; i < ports.getItemCount(); i++)
                if (SerialPortService.portPath(Integer.parseInt(ports.getItemAt(i).toString().substring(4))).equals(DeviceFixture.APP_TTY))
                    ports.setSelectedIndex(i);
            return NotifyDescriptor.OK_OPTION;
        }
        if (message instanceof EthernetSelectionPanel) {
            DeviceFixture.find((EthernetSelectionPanel) message, JTextField.class, null).setText(ip);
            DeviceFixture.find((EthernetSelectionPanel) message, JSpinner.class, null).setValue(port);
            return NotifyDescriptor.OK_OPTION;
        }
        // Any other message, such as the no-device notice, is kept for the test to check.
        messages.add(String.valueOf(message));
        return NotifyDescriptor.OK_OPTION;
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }
}
