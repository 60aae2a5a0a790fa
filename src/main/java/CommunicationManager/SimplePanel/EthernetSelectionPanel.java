/*
 * Lets the user type the address and TCP port of a device on the network.
 */
package CommunicationManager.SimplePanel;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class EthernetSelectionPanel extends JPanel {

    private final JTextField txtIP = new JTextField(15);
    private final JSpinner spnPort = new JSpinner(new SpinnerNumberModel(1, 1, 65535, 1));

    public EthernetSelectionPanel() {
        add(new JLabel("IP"));
        add(txtIP);
        add(new JLabel("Port"));
        add(spnPort);
    }

    public String getIP() {
        return txtIP.getText().trim();
    }

    public int getPort() {
        return (Integer) spnPort.getValue();
    }
}
