/*
 * Runs a one-shot device scan away from the Swing event thread. When started, it disables the
 * button that triggered it and launches two worker threads: one probes the local serial ports, the
 * other broadcasts a UDP discovery request on each non-loopback interface and probes every address
 * that replies. Each worker stores found devices as SerialPortWrapper entries in the shared
 * ConnectedSerialDevices maps, then rebuilds the table model's rows from all three maps on the
 * event thread. Each worker also fires one Bubble event into a shared counting listener, and once
 * both have reported, the button's caption and enabled state are put back.
 */
package CommunicationManager;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.ldautomation.ksenia.communication.ConnectedSerialDevices;
import org.ldautomation.ksenia.communication.ProtocolHelper;
import org.ldautomation.ksenia.communication.SerialPortWrapper;
import org.ldautomation.ksenia.communication.SerialTableModel;
import org.ldautomation.ksenia.communication.UDPDiscoveryData;
import org.ldautomation.ksenia.serial.library.service.SerialPortServiceInterface;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * A new instance is needed for each scan, because run() builds fresh tasks and threads and a
 * Thread can be started only once.
 */
public class DevicePoller extends Thread {
    
    /** Multiuse counter point to point device GUI only */
    public static volatile int PointToPointCounter=0;
    /**
     * Table model whose data list is rebuilt from the device maps after each task; it is only
     * touched inside invokeLater blocks.
     */
    private SerialTableModel tab = null;
    /**
     * Button that shows the scanning caption and stays disabled during the scan; innerListener
     * restores it afterwards.
     */
    private final JButton sender;
    /**
     * Caption read on the event thread in run() before it is replaced, so it can be restored once
     * both tasks end.
     */
    private String prevCaption="";
    /**
     * Number of finished tasks, reset to 0 in run(); a value of 2 means both the serial and the
     * Ethernet task have fired their event.
     */
    private int taskCounter=0;
    
    /**
     * Property name fired by both tasks on completion; innerListener counts only events carrying
     * it.
     */
    private static final String PROP_BUBBLE_UP = "Bubble";
    
    /**
     * Registered on both tasks' PropertyChangeSupport objects, so it is called on the worker
     * threads; for that reason the button update is posted to the event thread. From the second
     * counted event on, each call restores the button.
     */
    private PropertyChangeListener innerListener = new PropertyChangeListener(){
        public synchronized void propertyChange(PropertyChangeEvent evt){
            if(PROP_BUBBLE_UP.equals(evt.getPropertyName())){
                taskCounter++;
            }
            if(taskCounter>=2){
                /** Restore button prev state */
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        sender.setText(prevCaption);
                        sender.setEnabled(true);
                    }});
            }
        }
    };
    
    /** Serial port scanner Task */
    private Runnable serialRunner;
    
    /** Ethernet port scanner Task  */
    private Runnable ethernetRunner;
    
    
    /**
     * Only stores the references; no scanning happens until start() runs run() on the new thread.
     */
    public DevicePoller(SerialTableModel theModel, JButton theSender) {
        tab = theModel;
        sender=theSender;
    }
    
    /**
     * Builds both tasks, queues the caption change on the event thread, then resets taskCounter
     * before starting the two threads, so counting begins at zero for this scan.
     */
    @Override
    public void run() {
        serialRunner = new Runnable()
        {
            // Per-task event source; the listener is added when the task starts and removed right
            // after its single completion event.
            private PropertyChangeSupport pcs =new PropertyChangeSupport(this);
            public void run() 
            {
                pcs.addPropertyChangeListener(innerListener);
                try {
                    if(Thread.interrupted())
                        System.out.println("INTERRUPTING PLUG&PLAY THREAD");
                    SerialPortServiceInterface spsi = null;
                    Collection<? extends SerialPortServiceInterface> Services =
                            Lookup.getDefault().lookupAll(SerialPortServiceInterface.class);
                    // The NativeRS232 preference, true by default, decides whether a native or a
                    // non-native serial service is used.
                    boolean useNative=NbPreferences.forModule(ProtocolHelper.class).getBoolean("NativeRS232", true);
                    
                    // If several services match, the last one in lookup order wins; spsi stays
                    // null if none matches.
                    for (SerialPortServiceInterface sp:Services){
                        if(sp.isNative()==useNative)
                            spsi=sp;
                    }
                    
                    /** Always linked to a single communication port! */
                    ConnectedSerialDevices.getSerialMap().clear();
                    
                    /** Scan avaiable ports */
                    // Port numbers become map keys as "COM" plus the number, so port 3 is stored
                    // under "COM3".
                    HashSet<Integer> ports=spsi.getAvailableSerialPorts();
                    ConnectedSerialDevices.getSerialMap().clear();
                    
                    /** Create a device management class for each port */
                    Iterator it = ports.iterator();
                    while(it.hasNext())
                    {
                        // A wrapper already in the map is probed again in place. Otherwise a new
                        // one is created and kept only when findLinkedDevice found something, that
                        // is when isEmpty() is false.
                        Integer cpi=(Integer)it.next();
                        
                        /** Check if is already connected */
                        
                        if(ConnectedSerialDevices.getSerialMap().get("COM"+cpi)!=null)
                            ConnectedSerialDevices.getSerialMap().get("COM"+cpi).findLinkedDevice();
                        else
                        {
                            SerialPortWrapper spw =new SerialPortWrapper(cpi);
                            spw.findLinkedDevice();
                            if(!spw.isEmpty())
                                ConnectedSerialDevices.getSerialMap().put("COM"+cpi,spw);
                        }
                    }
                    
                    /** Notify JTable about model change */
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Prints a warning when not on the dispatch thread; invokeLater always
                            // runs this block there, so the line acts as a check.
                            if(!EventQueue.isDispatchThread())
                                System.out.println("ATTENZIONE!!!");
                            // Rows are rebuilt in a fixed order: point-to-point, serial, IP. Both
                            // tasks do this, so the refresh of whichever task ends last shows the
                            // results of both.
                            tab.getData().clear();
                            tab.getData().addAll(ConnectedSerialDevices.getPointToPointMap().values());
                            tab.getData().addAll(ConnectedSerialDevices.getSerialMap().values());
                            tab.getData().addAll(ConnectedSerialDevices.getIPMap().values());
                            tab.fireTableDataChanged();
                        }});
                }
                catch(Exception ex) 
                {
                    System.out.println(ex);
                }
                // Old and new values differ, so PropertyChangeSupport delivers the event; equal
                // values would be dropped and taskCounter would never reach 2. Placed after the
                // try block, so it also fires when the scan throws.
                pcs.firePropertyChange(PROP_BUBBLE_UP, 0,1);
                pcs.removePropertyChangeListener(innerListener);
            }
        };
        
        
        ethernetRunner = new Runnable() {
            private PropertyChangeSupport pcs =new PropertyChangeSupport(this);
            public void run() {
                pcs.addPropertyChangeListener(innerListener);
                // Copies the current size of the point-to-point map into the static counter.
                PointToPointCounter=ConnectedSerialDevices.getPointToPointMap().size();
                
                // Header type passed to buildDiscoveryHeader; it is set to -1 after the broadcast
                // round.
                int discoveryStruct = 0x21;
                
                DatagramSocket dsocket = null;
                try {
                    // The same port is used to bind each local socket and as the destination of
                    // the broadcast.
                    int port = ProtocolHelper.DISCOVERY_PORT;
                    byte[] buffer = new byte[1024];
                    // One 1024-byte buffer is reused for every reply; a longer datagram is cut to
                    // that size.
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    
                    // Resets the discovered set so that only replies from this scan are probed
                    // below.
                    org.ldautomation.ksenia.communication.Installer.setCurrentIPs(new HashSet<UDPDiscoveryData>());
                    
                    if (discoveryStruct!=-1)
                    {
                        byte[] data = ProtocolHelper.getDefault().buildDiscoveryHeader(discoveryStruct);
                        data = ProtocolHelper.getDefault().buildPacket(ProtocolHelper.CMD_DISCOVERY, data, null);
                        
                        /* Create the socket and bind it to port */
                        try {
                            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                            while (interfaces.hasMoreElements()) 
                            {
                                NetworkInterface networkInterface = interfaces.nextElement();
                                if (networkInterface.isLoopback())
                                    continue;
                                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) 
                                {
                                    dsocket=null;
                                    try 
                                    {
                                        InetAddress broadcast = interfaceAddress.getBroadcast();
                                        // Addresses without a broadcast address, such as IPv6
                                        // addresses, are skipped.
                                        if (broadcast == null) {
                                            continue;
                                        } 
                                        // Each socket is bound to one interface address so the
                                        // broadcast leaves through that interface; the 5000 ms
                                        // timeout is what ends the receive loop below.
                                        dsocket = new DatagramSocket(port, interfaceAddress.getAddress());
                                        dsocket.setSoTimeout(5000);
                                        DatagramPacket sendPacket = new DatagramPacket(data, data.length, broadcast, port);
                                        try {
                                            dsocket.send(sendPacket);
                                        } catch (Exception ex) {
                                            System.out.println(ex.getLocalizedMessage());
                                        }
                                        
                                        /* That can return from timeout or from exception*/
                                        try {
                                            // Loops until receive throws, normally a
                                            // SocketTimeoutException after 5 s without a reply, so
                                            // each broadcast-capable address adds at least 5 s to
                                            // the scan.
                                            while (true) {
                                                dsocket.receive(packet);
                                                try {
                                                    byte[] responce = new byte[packet.getLength()];
                                                    System.arraycopy(packet.getData(), 0, responce, 0, responce.length);
                                                    // Bytes 12 to 15 are read low byte first, so 01 00
                                                    // 00 00 gives 1. Bytes 20 and 21 are read high byte
                                                    // first, so 1F 90 gives 8080. A reply shorter than
                                                    // 22 bytes throws here and the inner catch drops it.
                                                    int protocolVersion = ((responce[15] & 0xff) * 0x1000000) + ((responce[14] & 0xff) * 0x10000) + ((responce[13] & 0xff) * 0x100) + (responce[12] & 0xff);
                                                    int serverPort = ((responce[20] & 0xff) * 0x100) + (responce[21] & 0xff);
                                                    InetSocketAddress isa = (InetSocketAddress) packet.getSocketAddress();
                                                    InetAddress add = isa.getAddress();
                                                    
                                                    UDPDiscoveryData appo = new UDPDiscoveryData(add,protocolVersion, serverPort);
                                                    org.ldautomation.ksenia.communication.Installer.getCurrentIPs().add(appo);
                                                    
                                                } catch (Exception e) {
                                                } finally {
                                                    // receive shrinks the packet length to each reply's
                                                    // size; setting it back to the full buffer, also after
                                                    // a dropped reply, keeps the next one from being cut short.
                                                    packet.setLength(buffer.length);
                                                }
                                            }}
                                        catch(Exception ex) { };
                                    } 
                                    
                                    finally {
                                        // Closing releases the port, so the next interface address
                                        // can bind the same port number.
                                        if (null!=dsocket)
                                            dsocket.close();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                        
                        discoveryStruct=-1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                HashSet<UDPDiscoveryData> ips = org.ldautomation.ksenia.communication.Installer.getCurrentIPs();
                // Cleared before probing; the loop below refills it from this scan's replies.
                ConnectedSerialDevices.getIPMap().clear();
                
                /** Ping all remote address and create class for NOD */
                ProtocolHelper.setOne_shot_message(true);
                Iterator it = ips.iterator();
                while(it.hasNext())
                {
                    UDPDiscoveryData udd=(UDPDiscoveryData)it.next();
                    
                    /** Already connected? If yes that will modify DataDevice containing state */
                    if(ConnectedSerialDevices.getIPMap().get(udd.getIP().toString())!=null)
                        ConnectedSerialDevices.getIPMap().get(udd.getIP().toString()).findLinkedDevice();
                    /** New: create the device manager (will ping device too) */
                    else
                    {
                        SerialPortWrapper spw =new SerialPortWrapper(udd.getIP(),udd.getServerPort());
                        spw.findLinkedDevice();
                        if(!spw.isEmpty())
                            ConnectedSerialDevices.getIPMap().put(udd.getIP().toString(),spw);
                    }
                }
                ProtocolHelper.setOne_shot_message(true);
                
                /** Notify JTable about model change */
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if(!EventQueue.isDispatchThread())
                            System.out.println("ATTENZIONE!!!");
                        // Same rebuild as in the serial task, done on the event thread.
                        tab.getData().clear();
                        tab.getData().addAll(ConnectedSerialDevices.getPointToPointMap().values());
                        tab.getData().addAll(ConnectedSerialDevices.getSerialMap().values());
                        tab.getData().addAll(ConnectedSerialDevices.getIPMap().values());
                        tab.fireTableDataChanged();
                    }});
                
                // This task's completion event; together with the serial task's event it brings
                // taskCounter to 2.
                pcs.firePropertyChange(PROP_BUBBLE_UP, 0,1);
                pcs.removePropertyChangeListener(innerListener);
            }
        };
        
        // The threads are created here but started only after the button change has been queued.
        Thread t1=new Thread(serialRunner);
        Thread t2=new Thread(ethernetRunner);
        SwingUtilities.invokeLater(new Runnable() 
        {
            public void run() 
            {
                prevCaption=sender.getText();
                // Caption comes from the PAP_SCANNING bundle key; the button stays disabled until
                // innerListener has counted both events.
                sender.setText(NbBundle.getMessage(DevicePoller.class,"PAP_SCANNING"));
                sender.setEnabled(false);
            }
        });
        taskCounter=0;
        t1.start();
        t2.start();
    }
}
