/*
 * Lets the user pick one of the serial ports the serial service reports, shown as "COM n".
 */
package CommunicationManager.SimplePanel;

import java.util.TreeSet;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import org.ldautomation.ksenia.serial.library.service.SerialPortServiceInterface;
import org.openide.util.Lookup;

public class ComSelectionPanel extends JPanel {

    private final JComboBox<String> cmbPorts = new JComboBox<String>();

    public ComSelectionPanel() {
        add(cmbPorts);
    }

    /** Fills the choice anew with the ports present now, lowest number first. */
    public void getPorts() {
        cmbPorts.removeAllItems();
        SerialPortServiceInterface spsi = Lookup.getDefault().lookup(SerialPortServiceInterface.class);
        for (Integer port : new TreeSet<Integer>(spsi.getAvailableSerialPorts()))
            cmbPorts.addItem("COM " + port);
    }

    /** The chosen entry, or an empty string when there is none. */
    public String getSelectedPort() {
        Object port = cmbPorts.getSelectedItem();
        return port == null ? "" : port.toString();
    }
}
