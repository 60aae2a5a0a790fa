/*
 * Provides the device window: a table of detected connections, a button that starts an automatic
 * scan through DevicePoller, and a button for a manual USB or Ethernet connection. Both paths fill
 * the static ConnectedSerialDevices maps with SerialPortWrapper entries and then copy the map
 * values into the shared SerialTableModel. While the window is open, that model's change events
 * resize the table columns. A single static instance is kept through getDefault, findInstance or
 * readProperties, and fireDataChangedOnDeviceTable uses it to refresh the table from outside. Once
 * opened, the window refuses to close until setForceClose(true) is called.
 */
package CommunicationManager;

import CommunicationManager.SimplePanel.ComSelectionPanel;
import CommunicationManager.SimplePanel.EthernetSelectionPanel;
import CommunicationManager.SimplePanel.SimpleCommunicationPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.ldautomation.ksenia.communication.ConnectedSerialDevices;
import org.ldautomation.ksenia.communication.SerialPortWrapper;
import org.ldautomation.ksenia.communication.SerialTableModel;
import org.netbeans.api.settings.ConvertAsProperties;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * The preferredID here must equal PREFERRED_ID so that findInstance can locate this window; the
 * persistence type matches getPersistenceType.
 */
@ConvertAsProperties(dtd = "-//CommunicationManager//ManagerWindow//EN", autostore = false)
@TopComponent.Description(preferredID = "ManagerWindowTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS)
@TopComponent.Registration(mode = "explorer", openAtStartup = true)
public final class ManagerWindowTopComponent extends TopComponent {

    /**
     * Singleton set by getDefault or readProperties; while it is null,
     * fireDataChangedOnDeviceTable does nothing.
     */
    private static ManagerWindowTopComponent instance;
    private static final String PREFERRED_ID = "ManagerWindowTopComponent";
    
    /** Model for device connected */
    private SerialTableModel model=new SerialTableModel();
    
    /** Multiuse counter used for Point to point device */
    public static volatile int PointToPointCounter=0;
    /**
     * True until componentOpened sets it to false; canClose returns it.
     */
    private boolean internalCanClose = true;
    
    /** Used to resize JTable */
    private TableModelListener tml=null;
    
    /**
     * The captions set here replace those set by initComponents, and the generated placeholder
     * model is swapped for model. The resize listener is created here but attached only in
     * componentOpened.
     */
    public ManagerWindowTopComponent() {
        initComponents();
        setName(NbBundle.getMessage(ManagerWindowTopComponent.class, "CTL_ManagerWindowTopComponent"));
        setToolTipText(NbBundle.getMessage(ManagerWindowTopComponent.class, "HINT_ManagerWindowTopComponent"));
        
        btnScan.setText(NbBundle.getMessage(ManagerWindowTopComponent.class, "DetectedDevicesTopComponent.btnStart.text"));
        btnSimple.setText(NbBundle.getMessage(ManagerWindowTopComponent.class, "CPT_Simple"));
        tabDevices.setModel(model);
        tml=new TableModelListener() 
        {
            public void tableChanged(TableModelEvent e) 
            {
                //Resize
                resizeColumnWidth(tabDevices);
            }
        };
        // resizeColumnWidth sets preferred widths; this mode then stretches or shrinks all columns
        // to fill the viewport width.
        tabDevices.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }
    
    /**
     * Lets other code refresh the table without holding a reference to the window.
     */
    public static void fireDataChangedOnDeviceTable()
    {
        if(instance!=null)
            instance.model.fireTableDataChanged();
    }
    
    /** Resized JTable columns */
    final private void resizeColumnWidth(JTable table) 
    {
        final TableColumnModel columnModel = table.getColumnModel();
        for (int column = 0; column < table.getColumnCount(); column++) 
        {
            // A column's width is the largest preferred width of its rendered cells, never below
            // 50. Cells of 30 and 80 pixels give 80, and an empty table gives 50 for every column.
            int width = 50; // Min width
            for (int row = 0; row < table.getRowCount(); row++) 
            {
                TableCellRenderer renderer = table.getCellRenderer(row, column);
                // Every cell is rendered through prepareRenderer, so each model change costs work
                // for rows times columns.
                Component comp = table.prepareRenderer(renderer, row, column);
                width = Math.max(comp.getPreferredSize().width, width);
            }
            
            columnModel.getColumn(column).setPreferredWidth(width);
        }
    }
    
    /**
     * Passing true lets the window close again; passing false keeps it open.
     */
    public void setForceClose(boolean force)
    {
        internalCanClose=force;
    }
    
    /**
     * Consulted by the window system before the window is closed.
     */
    public boolean canClose()
    {
        return internalCanClose;
    }
    
    
    /**
     * Builds the layout; the table model and captions set here are replaced by the constructor.
     */
    private void initComponents() {

        jScrollPane2 = new javax.swing.JScrollPane();
        tabDevices = new javax.swing.JTable();
        btnScan = new javax.swing.JButton();
        btnSimple = new javax.swing.JButton();

        // Placeholder model with four empty rows, replaced by model in the constructor.
        tabDevices.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane2.setViewportView(tabDevices);

        // Bold and one point larger than the default font.
        btnScan.setFont(btnScan.getFont().deriveFont(btnScan.getFont().getStyle() | java.awt.Font.BOLD, btnScan.getFont().getSize()+1));
        org.openide.awt.Mnemonics.setLocalizedText(btnScan, org.openide.util.NbBundle.getMessage(ManagerWindowTopComponent.class, "ManagerWindowTopComponent.btnScan.text")); // NOI18N
        btnScan.setFocusPainted(false);
        btnScan.setFocusable(false);
        btnScan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnScanActionPerformed(evt);
            }
        });

        btnSimple.setFont(btnSimple.getFont().deriveFont(btnSimple.getFont().getStyle() | java.awt.Font.BOLD, btnSimple.getFont().getSize()+1));
        org.openide.awt.Mnemonics.setLocalizedText(btnSimple, org.openide.util.NbBundle.getMessage(ManagerWindowTopComponent.class, "ManagerWindowTopComponent.btnSimple.text")); // NOI18N
        btnSimple.setFocusPainted(false);
        btnSimple.setFocusable(false);
        btnSimple.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSimpleActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addComponent(btnScan, javax.swing.GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnSimple, javax.swing.GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnScan, javax.swing.GroupLayout.PREFERRED_SIZE, 48, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSimple, javax.swing.GroupLayout.PREFERRED_SIZE, 48, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents

private void btnScanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnScanActionPerformed
    // A fresh DevicePoller is needed for each click because a thread starts only once; the poller
    // disables btnScan while it scans.
    DevicePoller dp = new DevicePoller(model, btnScan);
    dp.start();
}//GEN-LAST:event_btnScanActionPerformed

/**
 * Shows a modal message whose only options are two custom buttons, USB and Ethernet; each button
 * opens its own selection dialog.
 */
private void btnSimpleActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSimpleActionPerformed
    JButton USB=new JButton("USB");
    USB.setFont(USB.getFont().deriveFont(USB.getFont().getStyle() | java.awt.Font.BOLD, USB.getFont().getSize()+1));
    USB.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            ComSelectionPanel usb=new ComSelectionPanel();
            usb.getPorts();
            NotifyDescriptor nd=new NotifyDescriptor(usb,NbBundle.getMessage(SimpleCommunicationPanel.class,"USB_Choice"),DialogDescriptor.OK_CANCEL_OPTION,DialogDescriptor.QUESTION_MESSAGE,null,null);
            // Only OK continues. All three maps are cleared first, so just the one manual
            // connection is held.
            if(DialogDisplayer.getDefault().notify(nd)==NotifyDescriptor.OK_OPTION)
            {
                /** Always linked to a single communication port! */
                ConnectedSerialDevices.getIPMap().clear();
                ConnectedSerialDevices.getPointToPointMap().clear();
                ConnectedSerialDevices.getSerialMap().clear();
                
                String serial=usb.getSelectedPort();
                // Expects "COM " followed by a number: "COM 5" gives idx 5 and the map key "COM5".
                // A selection without this prefix skips the probe and the table refresh.
                if(serial.startsWith("COM "))
                {
                    int idx=Integer.parseInt(serial.substring(4));
                    SerialPortWrapper spw =new SerialPortWrapper(idx);
                    spw.findLinkedDevice();
                    if(!spw.isEmpty())
                        ConnectedSerialDevices.getSerialMap().put("COM"+idx,spw);
                    else
                    {
                        // The message names the port as "COM " plus the number.
                        nd=new NotifyDescriptor.Message(NbBundle.getMessage(SimpleCommunicationPanel.class, "NoDevice","COM "+String.valueOf(idx)));
                        DialogDisplayer.getDefault().notify(nd);
                    }
                    /** Notify JTable about model change */
                    model.getData().clear();
                    // The listener runs on the event thread, so the model is updated directly;
                    // only the serial map is copied because the other two were just cleared.
                    model.getData().addAll(ConnectedSerialDevices.getSerialMap().values());
                    model.fireTableDataChanged();
                 }
            }
        }
    });
    JButton ETH=new JButton("Ethernet");
    ETH.setFont(ETH.getFont().deriveFont(ETH.getFont().getStyle() | java.awt.Font.BOLD, ETH.getFont().getSize()+1));
    ETH.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            EthernetSelectionPanel eth=new EthernetSelectionPanel();
            NotifyDescriptor nd=new NotifyDescriptor(eth,NbBundle.getMessage(SimpleCommunicationPanel.class,"Ethernet_Choice"),DialogDescriptor.OK_CANCEL_OPTION,DialogDescriptor.QUESTION_MESSAGE,null,null);
            if(DialogDisplayer.getDefault().notify(nd)==NotifyDescriptor.OK_OPTION)
            {
                /** Always linked to a single communication port! */
                ConnectedSerialDevices.getIPMap().clear();
                ConnectedSerialDevices.getPointToPointMap().clear();
                ConnectedSerialDevices.getSerialMap().clear();
                
                String ip=eth.getIP();
                int port=eth.getPort();
                InetAddress add=null;
                try {
                    // The result is overwritten by the next lookup; a failure here still aborts
                    // with the UnknownHost message.
                    add=InetAddress.getLocalHost();
                } catch (UnknownHostException ex) {
                    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(NbBundle.getMessage(ManagerWindowTopComponent.class,"UnknownHost")));
                    return;
                }
                
                try {
                    // Resolves the typed host name or literal; on failure the maps stay empty and
                    // the UnknownHost message is shown.
                    add=Inet4Address.getByName(ip);
                } catch (UnknownHostException ex) {
                    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(NbBundle.getMessage(ManagerWindowTopComponent.class,"UnknownHost")));
                    return;

                }
                SerialPortWrapper spw =new SerialPortWrapper(add,port);
                spw.findLinkedDevice();
                if(!spw.isEmpty())
                    ConnectedSerialDevices.getIPMap().put(add.toString(),spw);
                else
                {
                    // The message names the target as address, colon, port.
                    nd=new NotifyDescriptor.Message(NbBundle.getMessage(SimpleCommunicationPanel.class, "NoDevice",add.toString()+":"+String.valueOf(port)));
                    DialogDisplayer.getDefault().notify(nd);
                }
                /** Notify JTable about model change */
                model.getData().clear();
                // Only the IP map is copied, since the other two maps were cleared above.
                model.getData().addAll(ConnectedSerialDevices.getIPMap().values());
                model.fireTableDataChanged();
            }
        }
    });
    // Modal dialog whose option array replaces the standard buttons with USB and ETH.
    DialogDisplayer.getDefault().notify(new DialogDescriptor(NbBundle.getMessage(ManagerWindowTopComponent.class,"MSG_SimpleCommMessage"), NbBundle.getMessage(ManagerWindowTopComponent.class,"CPT_Simple"), true, new Object [] {USB,ETH}, null, DialogDescriptor.DEFAULT_ALIGN, HelpCtx.DEFAULT_HELP, null));
}//GEN-LAST:event_btnSimpleActionPerformed
// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnScan;
    private javax.swing.JButton btnSimple;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTable tabDevices;
    // End of variables declaration//GEN-END:variables

    /**
     * Gets default instance. Do not use directly: reserved for * .settings files only,
     * i.e. deserialization routines; otherwise you could get
     * a non-deserialized instance. To obtain the singleton instance,
     * use {@link #findInstance}.
     */
    public static synchronized ManagerWindowTopComponent getDefault() {
        // Created lazily on the first call; synchronized so that concurrent callers get the same
        // object.
        if (instance == null) {
            instance = new ManagerWindowTopComponent();
        }
        return instance;
    }

    /**
     * Obtain the ManagerWindowTopComponent instance. Never call {@link #getDefault} directly!
     */
    public static synchronized ManagerWindowTopComponent findInstance() {
        // Asks the window system for the component with this ID. If there is none, or it is of
        // another type, a warning is logged and getDefault is used instead.
        TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
        if (win == null) {
            Logger.getLogger(ManagerWindowTopComponent.class.getName()).warning(
                    "Cannot find " + PREFERRED_ID + " component. It will not be located properly in the window system.");
            return getDefault();
        }
        if (win instanceof ManagerWindowTopComponent) {
            return (ManagerWindowTopComponent) win;
        }
        Logger.getLogger(ManagerWindowTopComponent.class.getName()).warning(
                "There seem to be multiple components with the '" + PREFERRED_ID +
                "' ID. That is a potential source of errors and unexpected behavior.");
        return getDefault();
    }

    @Override
    public int getPersistenceType() {
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    @Override
    public void componentOpened() {
        // Closing is blocked from now on; the resize listener is attached to the current model,
        // which is model.
        internalCanClose=false;
        tabDevices.getModel().addTableModelListener(tml);
    }

    @Override
    protected void componentClosed() {
        // Detaches the listener added in componentOpened, so reopening does not register it twice.
        tabDevices.getModel().removeTableModelListener(tml);
    }

    void writeProperties(java.util.Properties p) {
        // Only a version string is stored.
        p.setProperty("version", "1.0");
    }

    /**
     * Adopts this object as the singleton when none exists, then reads into instance, which may be
     * a different object.
     */
    Object readProperties(java.util.Properties p) {
        if (instance == null) {
            instance = this;
        }
        instance.readPropertiesImpl(p);
        return instance;
    }

    private void readPropertiesImpl(java.util.Properties p) {
        // Reads the version but uses nothing from it.
        p.getProperty("version");
    }
    
    
    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }
    
    
}
