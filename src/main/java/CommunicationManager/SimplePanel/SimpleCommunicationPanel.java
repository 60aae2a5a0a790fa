/*
 * Stands in the backup window for the device table while the SimpleCommunicationPanel preference
 * is true: the user picks a serial port or types an address, and the device found there becomes
 * the one connected device.
 */
package CommunicationManager.SimplePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JPanel;
import org.ldautomation.ksenia.communication.ConnectedSerialDevices;
import org.ldautomation.ksenia.communication.SerialPortWrapper;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

public class SimpleCommunicationPanel extends JPanel {

    private final ComSelectionPanel usb = new ComSelectionPanel();
    private final EthernetSelectionPanel eth = new EthernetSelectionPanel();

    public SimpleCommunicationPanel() {
        JButton USB = new JButton("USB");
        USB.setToolTipText(NbBundle.getMessage(SimpleCommunicationPanel.class, "USB_Choice"));
        USB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String serial = usb.getSelectedPort();
                if (serial.startsWith("COM ")) {
                    int idx = Integer.parseInt(serial.substring(4));
                    connect(new SerialPortWrapper(idx), ConnectedSerialDevices.getSerialMap(), "COM" + idx, serial);
                }
            }
        });
        JButton ETH = new JButton("Ethernet");
        ETH.setToolTipText(NbBundle.getMessage(SimpleCommunicationPanel.class, "Ethernet_Choice"));
        ETH.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String target = eth.getIP() + ":" + eth.getPort();
                try {
                    InetAddress add = InetAddress.getByName(eth.getIP());
                    connect(new SerialPortWrapper(add, eth.getPort()), ConnectedSerialDevices.getIPMap(), add.toString(), target);
                } catch (Exception ex) {
                    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(NbBundle.getMessage(SimpleCommunicationPanel.class, "NoDevice", target)));
                }
            }
        });
        add(usb);
        add(USB);
        add(eth);
        add(ETH);
        // Hidden until the backup window's loop swaps it in for the device table.
        setVisible(false);
    }

    /** Shows the serial ports present now. */
    public void resetPanel() {
        usb.getPorts();
    }

    /** Only one device stays connected: the maps are emptied before the probe. */
    private void connect(SerialPortWrapper spw, Map<String, SerialPortWrapper> map, String key, String target) {
        ConnectedSerialDevices.getIPMap().clear();
        ConnectedSerialDevices.getPointToPointMap().clear();
        ConnectedSerialDevices.getSerialMap().clear();
        spw.findLinkedDevice();
        if (!spw.isEmpty())
            map.put(key, spw);
        else
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(NbBundle.getMessage(SimpleCommunicationPanel.class, "NoDevice", target)));
    }
}
