/*
 * Shows a dockable window with a table of connected devices, and runs a background loop that keeps
 * that table up to date. Opening the window sets a flag and starts one shared task. Each pass of
 * that task reads module preferences and swaps between the device-table panel and a simple
 * communication panel. While the PlugPlay preference is true, it also compares the current serial
 * ports, discovered IP endpoints and point-to-point device count with the previous pass. A change
 * rebuilds the shared ConnectedSerialDevices maps on the loop thread, then posts a table rebuild
 * to the Swing event thread. The buttons only write the PlugPlay preference or start a
 * DevicePoller, so the loop is what turns those choices into visible changes.
 */
package CommunicationManager.backup;

import CommunicationManager.DevicePoller;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.net.InetAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.ldautomation.ksenia.communication.ConnectedSerialDevices;
import org.ldautomation.ksenia.communication.Installer;
import org.ldautomation.ksenia.communication.ProtocolHelper;
import org.ldautomation.ksenia.communication.SerialPortWrapper;
import org.ldautomation.ksenia.communication.SerialTableModel;
import org.ldautomation.ksenia.communication.UDPDiscoveryData;
import org.ldautomation.ksenia.graphic.engine.KseniaGraphicProvider;
import org.ldautomation.ksenia.serial.library.service.SerialPortServiceInterface;
import org.netbeans.api.settings.ConvertAsProperties;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * A NetBeans TopComponent whose panels the background loop shows and hides; all changes to Swing
 * components from that loop go through SwingUtilities.invokeLater.
 */
@ConvertAsProperties(dtd = "-//CommunicationManager.backup//ManagerWindow//EN", autostore = false)
public final class ManagerWindowTopComponent extends TopComponent 
   {
   /**
    * Set by getDefault or by readProperties; while it is null, fireDataChangedOnDeviceTable does
    * nothing.
    */
   private static ManagerWindowTopComponent instance=null;
   private static final String PREFERRED_ID="ManagerWindowTopComponent";
   /**
    * The table model shared by tabSerials, the scan loop and DevicePoller. Its data list is
    * rebuilt in the same order each time: point-to-point, then serial, then IP devices.
    */
   private SerialTableModel model = new SerialTableModel();
   /**
    * Port numbers seen at the last scan. It is static and starts empty, so the first scan that
    * finds any port counts as a change, while a scan that finds none leaves the serial list
    * untouched.
    */
   private static HashSet<Integer> localSet = new HashSet<Integer>();
   /**
    * Discovered IP endpoints from the last scan. Like localSet, it starts empty, so the first
    * non-empty discovery triggers an IP rebuild.
    */
   private static HashSet<UDPDiscoveryData> localIPSet = new HashSet<UDPDiscoveryData>();
   /**
    * Size of the point-to-point map at the last check; the loop refreshes the table whenever the
    * current size differs. It is reset from the map when the loop starts, and because it is
    * public, code outside this class can also write it.
    */
   public static volatile int PointToPointCounter=0;
   /**
    * Tracks which of pnlActive or pnlStopPAP is showing, so the loop posts a swap only when the
    * PlugPlay preference flips.
    */
   private boolean isPlugAndPlayActive = false;
   /**
    * Tracks whether the simple communication panel is showing, so the panel swap is posted once
    * per change of the SimpleCommunicationPanel preference, not on every pass.
    */
   private boolean isSimpleCommunicationActive=false;
   /**
    * Gate for the scan loop: while it is false, each pass sleeps 5 seconds and scans nothing.
    * componentOpened sets it before starting the loop.
    */
   private boolean bugFixPerRxTxLibExecuted = false;
   /**
    * Returned by canClose. componentOpened sets it to false, so the window refuses to close until
    * setForceClose(true) is called.
    */
   private boolean internalCanClose = true;
   /**
    * Resizes the columns after every model change. It is attached in componentOpened and removed
    * in componentClosed, so it only acts while the window is open.
    */
   private TableModelListener tml = null;    
    
   /**
    * Static hook for other code. It fires on the singleton's model, so it only reaches the
    * instance created by getDefault or restored through readProperties.
    */
   public static void fireDataChangedOnDeviceTable()
      {
      if(instance != null)
         { instance.model.fireTableDataChanged(); }
      }
    
   /**
    * Sets each column's preferred width to the widest rendered cell in that column, with a floor
    * of 50 pixels. For example, cell widths 30 and 80 give 80, while all cells at 20 give 50. An
    * empty table gives 50 for every column. Header widths are not measured.
    */
   private void resizeColumnWidth(JTable table) 
      {
      final TableColumnModel columnModel = table.getColumnModel();
      for(int column = 0; column < table.getColumnCount(); column++) 
         {
         // The floor applies even when the table has no rows, because the inner loop then never
         // runs.
         int width = 50; // Min width
         for(int row = 0; row < table.getRowCount(); row++) 
            {
               TableCellRenderer renderer = table.getCellRenderer(row, column);
               // prepareRenderer configures the renderer with the cell's real value, so the
               // preferred size reflects the actual text, not an empty cell.
               Component comp = table.prepareRenderer(renderer, row, column);
               width = Math.max(comp.getPreferredSize().width, width);
            }
         columnModel.getColumn(column).setPreferredWidth(width);
         }
      }
    
   /**
    * Only sets the flag that lets the scan loop move past its 5-second wait; it has no other
    * effect.
    */
   private void executeRxTxLibFix()
      {
      bugFixPerRxTxLibExecuted = true;
      }
    
   /**
    * Passing true lets the window close; componentOpened sets the flag back to false on every
    * open.
    */
   public void setForceClose(boolean force)
      { internalCanClose = force; }
    
   @Override
   public boolean canClose()
      { return internalCanClose; }
    
   /**
    * Linear search using String.equals. An empty array gives false.
    */
   private boolean portInArray(String s, String[] arr)
      {
      for(int i=0;i<arr.length;i++)
         { if(s.equals(arr[i]))
            { return true; } }
      return false;
      }
    
   /**
    * Matches by InetAddress.equals, so two endpoints count as the same when their addresses are
    * equal, whatever their port.
    */
   private boolean IPInArray(InetAddress ip, InetAddress[] ips)
      {
      for(int i=0;i<ips.length;i++)
         { if(ip.equals(ips[i]))
            { return true; } }
      return false;
      }
    
   private boolean isSameIPSet(HashSet<UDPDiscoveryData> a, HashSet<UDPDiscoveryData> b)
      {
      // the sets are equal when each IP of one is contained in the other
      InetAddress[] IPsInA = new InetAddress[a.size()];
      int i=0;
      for(Iterator it = a.iterator(); it.hasNext();)
         { IPsInA[i++] = ((UDPDiscoveryData)it.next()).getIP(); }
      InetAddress[] IPsInB = new InetAddress[b.size()];
      i=0;
      for(Iterator it = b.iterator(); it.hasNext();)
         { IPsInB[i++] = ((UDPDiscoveryData)it.next()).getIP(); }
      // Each direction is needed: checking only a-in-b would treat a subset as equal.
      for(i=0;i<IPsInA.length;i++)
         { if(IPInArray(IPsInA[i],IPsInB) == false)
            { return false; } }
      for(i=0;i<IPsInB.length;i++)
         { if(IPInArray(IPsInB[i],IPsInA) == false)
            { return false; } }
      return true;
      }
    
   /**
    * Compares the two port-number sets by turning each number into a "COM" name and checking
    * containment both ways. For example, {1,3} against {3} fails because "COM1" is not in b, and
    * two empty sets compare equal.
    */
   private boolean isSamePortSet(HashSet<Integer> a, HashSet<Integer> b)
      {
       // we need to check both
         // localSet and ports
      
      String[] portsInA = new String[a.size()];
      int i=0;
      // The "COM" prefix matches the keys used for the serial map below, but the comparison itself
      // depends only on the numbers.
      for(Iterator it = a.iterator(); it.hasNext();)
         { Integer cp1 = (Integer)it.next(); portsInA[i++] = "COM"+cp1; }
      String[] portsInB = new String[b.size()];
      i=0;
      for(Iterator it = b.iterator(); it.hasNext();)
         { Integer cp1 = (Integer)it.next(); portsInB[i++] = "COM"+cp1; }
      for(i=0;i<portsInA.length;i++)
         { if(portInArray(portsInA[i],portsInB) == false)
            { return false; } }
      for(i=0;i<portsInB.length;i++)
         { if(portInArray(portsInB[i],portsInA) == false)
            { return false; } }
      return true;
      }
    
   /**
    * Starts the shared scan task at most once: if ProtocolHelper already holds a task, reopening
    * the window does not create a second loop.
    */
   private void startPlugAndPlay()
      {
      if(null == ProtocolHelper.getPlugAndPlayTask())
         {
         // The task is stored in ProtocolHelper before being scheduled, so the null check above
         // sees it on the next call.
         ProtocolHelper.setPlugAndPlayTask(ProtocolHelper.getMasterRP().create(new Runnable()
            {
            // These three flags are reset at the start of each scan pass and set when that pass
            // detects the matching kind of change.
            boolean PortsChanged = false;
            boolean IPsChanged = false;
            boolean PointToPointChanged = false;
            @Override
            public void run()
               {
               // Picks the serial service whose isNative matches the NativeRS232 preference
               // (default true). When several match, the last one found wins, and if none match,
               // spsi stays null. The choice is made once per loop start, so changing the
               // preference later has no effect until the task is recreated.
               SerialPortServiceInterface spsi = null;
               Collection<? extends SerialPortServiceInterface> Services = Lookup.getDefault().lookupAll(SerialPortServiceInterface.class);
               boolean useNative = NbPreferences.forModule(ProtocolHelper.class).getBoolean("NativeRS232", true);
               for(SerialPortServiceInterface sp : Services)
                  { if(sp.isNative() == useNative)
                     { spsi = sp; } }
               // Starts from an empty serial map, and the counter is aligned with the current
               // point-to-point map, so only later size changes trigger a refresh.
               ConnectedSerialDevices.getSerialMap().clear();
               PointToPointCounter = ConnectedSerialDevices.getPointToPointMap().size();

               // Runs until the thread is interrupted. The check at the top is the only exit, and
               // Thread.interrupted clears the flag as it reads it.
               while(true)
                  {
                  try
                     {
                     if(Thread.interrupted())
                        {
                        System.out.println("INTERRUPTING PLUG&PLAY THREAD");
                        break;
                        }
                    
                     // Simple mode is checked before the lock and gate below, so the panel swap
                     // happens even while scanning is paused.
                     if(NbPreferences.forModule(ProtocolHelper.class).getBoolean("SimpleCommunicationPanel",false))
                        {
                        if(isSimpleCommunicationActive == false)
                           {
                           isSimpleCommunicationActive = true;
                           SwingUtilities.invokeLater(new Runnable()
                              {
                              @Override
                              public void run()
                                 {
                                 // Entering simple mode also turns PlugPlay off in the
                                 // preferences, so the scan branch further down stops on its next
                                 // pass.
                                 NbPreferences.forModule(ProtocolHelper.class).putBoolean("PlugPlay", false);
                                 pnlChannel.setVisible(false);
                                 pnlSimpleCom.resetPanel();
                                 pnlSimpleCom.setVisible(true);
                                 }
                              });
                           }
                        }
                     else
                        {
                        // Leaving simple mode only swaps the panels back; PlugPlay stays off until
                        // a button or other code sets it again.
                        if(isSimpleCommunicationActive == true)
                           {
                           isSimpleCommunicationActive = false;
                           SwingUtilities.invokeLater(new Runnable()
                              {
                              @Override
                              public void run()
                                 {
                                 pnlSimpleCom.setVisible(false);
                                 pnlChannel.setVisible(true);
                                 }
                              });
                           }
                        }
                    
                     // While PlugAndPlayLock is true, the loop only polls every 500 ms and skips
                     // all scanning. An InterruptedException during this sleep is printed and the
                     // interrupt is kept, so the check at the top ends the loop.
                     if(NbPreferences.forModule(ProtocolHelper.class).getBoolean("PlugAndPlayLock", false) == true)
                        {
                        try
                           { Thread.sleep(500); }
                        catch(InterruptedException ex)
                           { Exceptions.printStackTrace(ex); Thread.currentThread().interrupt(); }
                        continue;
                        }
                     // Waits in 5-second steps until executeRxTxLibFix has run.
                     if(bugFixPerRxTxLibExecuted == false)
                        {
                        try
                           { Thread.sleep(5000); }
                        catch(InterruptedException ex)
                           { Exceptions.printStackTrace(ex); Thread.currentThread().interrupt(); }
                        continue;
                        }
                     // PlugPlay defaults to true when the preference is absent, so scanning runs
                     // unless something has turned it off.
                     if(NbPreferences.forModule(ProtocolHelper.class).getBoolean("PlugPlay", true) == true)
                        {
                        // On the first pass with PlugPlay on, the start buttons are hidden and the
                        // stop button panel is shown.
                        if(isPlugAndPlayActive == false)
                           {
                           isPlugAndPlayActive = true;
                           SwingUtilities.invokeLater(new Runnable()
                              {
                              @Override
                              public void run()
                                 {
                                 pnlActive.setVisible(false);
                                 pnlStopPAP.setVisible(true);
                                 }
                              });
                           }
                        PortsChanged = false;
                        IPsChanged = false;
                        PointToPointChanged = false;
                        // While Installer reports communication in progress, the old set is
                        // reused, so the comparison below finds no change and the serial map and
                        // table stay as they are.
                        HashSet<Integer> ports = localSet;
                        if(Installer.isCommunicating() == false)
                           {
                           ports = spsi.getAvailableSerialPorts();
                           }
                        // A rebuild happens only when the set of port numbers differs from the
                        // previous scan; an unchanged set costs just the comparison.
                        if(isSamePortSet(ports, localSet) == false)
                           {
                           PortsChanged = true;
                           localSet = ports;
                           // The map is emptied before the loop, so every current port is probed
                           // again. This happens on the scan thread, not the Swing thread.
                           ConnectedSerialDevices.getSerialMap().clear();
                           for(Iterator it = ports.iterator(); it.hasNext();)
                              {
                              Integer cpi = (Integer)it.next();
                              if(ConnectedSerialDevices.getSerialMap().get("COM"+cpi) != null)
                                 { ConnectedSerialDevices.getSerialMap().get("COM"+cpi).findLinkedDevice(); }
                              else
                                 {
                                 // A port's wrapper is created and probed with findLinkedDevice.
                                 // It is stored under "COM" plus the port number only if it is not
                                 // empty after the probe, so ports with nothing linked never reach
                                 // the table.
                                 SerialPortWrapper spw = new SerialPortWrapper(cpi); // set the serial port as soon as possible                            
                                 spw.findLinkedDevice();
                                 if(spw.isEmpty() == false)
                                    { ConnectedSerialDevices.getSerialMap().put("COM"+cpi, spw); }
                                 }
                              }
                           // The table rebuild is posted to the Swing thread, and the model is
                           // only touched there. The dispatch-thread check prints a warning if
                           // that ever fails.
                           SwingUtilities.invokeLater(new Runnable()
                              {
                              @Override
                              public void run()
                                 {
                                 if(EventQueue.isDispatchThread() == false)
                                    { System.out.println("ATTENZIONE!!!"); }
                                 System.out.println("START -> Aggiornamento lista Seriali");
                                 // The list is cleared and refilled from all three maps, not just
                                 // the one that changed, so the table always shows the full
                                 // current state in a fixed order.
                                 model.getData().clear();
                                 model.getData().addAll(ConnectedSerialDevices.getPointToPointMap().values());
                                 model.getData().addAll(ConnectedSerialDevices.getSerialMap().values());
                                 model.getData().addAll(ConnectedSerialDevices.getIPMap().values());
                                 model.fireTableDataChanged();
                                 System.out.println("STOP -> Aggiornamento lista Seriali");
                                 }
                              });
                           }
                        // Ethernet discovery runs on every PlugPlay pass, just before the current
                        // IP set is read from Installer.
                        ProtocolHelper.getAvailableEthernetDevices();
                        HashSet<UDPDiscoveryData> ips = Installer.getCurrentIPs();
                        // scandisci per i nuovi ip
                        if(isSameIPSet(ips, localIPSet) == false)
                           {
                           // Same pattern as the serial branch: replace the remembered set, empty
                           // the IP map and probe every endpoint again. Entries are keyed by
                           // InetAddress.toString().
                           IPsChanged = true;
                           localIPSet = ips;
                           ConnectedSerialDevices.getIPMap().clear();
                           for(Iterator it = ips.iterator(); it.hasNext();)
                              {
                              UDPDiscoveryData udd = (UDPDiscoveryData)it.next();
                              if(ConnectedSerialDevices.getIPMap().get(udd.getIP().toString()) != null)
                                 { ConnectedSerialDevices.getIPMap().get(udd.getIP().toString()).findLinkedDevice(); }
                              else
                                 {
                                 // The wrapper is built from the address and the discovered server
                                 // port; only endpoints whose probe finds a linked device are
                                 // kept.
                                 SerialPortWrapper spw = new SerialPortWrapper(udd.getIP(), udd.getServerPort()); // set the serial port as soon as possible                            
                                 spw.findLinkedDevice();
                                 if(spw.isEmpty() == false)
                                    { ConnectedSerialDevices.getIPMap().put(udd.getIP().toString(), spw); }
                                 }
                              }
                           // Posts the same full three-map rebuild as the serial branch.
                           SwingUtilities.invokeLater(new Runnable()
                              {
                              @Override
                              public void run()
                                 {
                                 if(EventQueue.isDispatchThread() == false)
                                    { System.out.println("ATTENZIONE!!!"); }
                                 System.out.println("START -> Aggiornamento lista IP");
                                 model.getData().clear();
                                 model.getData().addAll(ConnectedSerialDevices.getPointToPointMap().values());
                                 model.getData().addAll(ConnectedSerialDevices.getSerialMap().values());
                                 model.getData().addAll(ConnectedSerialDevices.getIPMap().values());
                                 model.fireTableDataChanged();
                                 System.out.println("STOP -> Aggiornamento lista IP");
                                 }
                              });
                           }

                        // Point-to-point devices are not probed here; only a change in the map's
                        // size triggers a rebuild. A replacement that keeps the size the same does
                        // not refresh the table.
                        if(PointToPointCounter!=ConnectedSerialDevices.getPointToPointMap().size())
                           {
                           PointToPointChanged = true;
                           PointToPointCounter = ConnectedSerialDevices.getPointToPointMap().size();
                           SwingUtilities.invokeLater(new Runnable()
                              {
                              @Override
                              public void run()
                                 {
                                 if(EventQueue.isDispatchThread() == false)
                                    { System.out.println("ATTENZIONE!!!"); }
                                 model.getData().clear();
                                 model.getData().addAll(ConnectedSerialDevices.getPointToPointMap().values());
                                 model.getData().addAll(ConnectedSerialDevices.getSerialMap().values());
                                 model.getData().addAll(ConnectedSerialDevices.getIPMap().values());
                                 model.fireTableDataChanged();
                                 }
                              });
                           }
                           
                        // Each scan pass ends with a 3-second pause. An interrupt during it is
                        // kept, so the check at the top of the loop stops it.
                        try
                           { Thread.sleep(3000); } // wait 3 sec
                        catch(InterruptedException ex)
                           { Thread.currentThread().interrupt(); }
                        }
                     else
                        {
                        // With PlugPlay off, the start buttons are shown again once, and the loop
                        // then idles in 3-second steps without scanning.
                        if(isPlugAndPlayActive == true)
                           {
                           isPlugAndPlayActive = false;
                           SwingUtilities.invokeLater(new Runnable()
                              {
                              @Override
                              public void run()
                                 {
                                 pnlActive.setVisible(true);
                                 pnlStopPAP.setVisible(false);
                                 }
                              });
                           }
                        try
                           { Thread.sleep(3000); } // wait 3 sec
                        catch(InterruptedException ex)
                           { Thread.currentThread().interrupt(); }
                        }
                     }
                  catch(Exception e)
                     {
                     // Any exception from a pass is printed and the loop continues straight to the
                     // next pass, without the usual pause.
                     System.out.println("--- PLUG&PLAY EXCEPTION! ---");
                     System.out.println(e);
                     System.out.println("--- ******************** ---");
                     continue;
                     }
                  }
               }
            }));
         // Runs at minimum thread priority, with a start delay of 100 passed to schedule.
         ProtocolHelper.getPlugAndPlayTask().setPriority(Thread.MIN_PRIORITY);
         ProtocolHelper.getPlugAndPlayTask().schedule(100);
         }
      }
    
    
    
   /**
    * Builds the form, then replaces the designer's placeholder table model with the shared model.
    * This order matters because initComponents installs a four-row DefaultTableModel.
    */
   public ManagerWindowTopComponent()
      {
      initComponents();
      setName(NbBundle.getMessage(ManagerWindowTopComponent.class, "CTL_ManagerWindowTopComponent"));
      setToolTipText(NbBundle.getMessage(ManagerWindowTopComponent.class, "HINT_ManagerWindowTopComponent"));
      // From here on, tabSerials.getModel() returns the shared model, which is what
      // componentOpened and componentClosed attach the listener to.
      tabSerials.setModel(model);
      btnPAP.setIcon(KseniaGraphicProvider.getDefault().loadIcon("usb_search_32.png"));
      btnPAP.setToolTipText(NbBundle.getMessage(ManagerWindowTopComponent.class, "ACTIVATE_PAP"));
      btnStart.setIcon(KseniaGraphicProvider.getDefault().loadIcon("plugplay_32.png"));
      btnStopPAP.setIcon(KseniaGraphicProvider.getDefault().loadIcon("usb_close_32.png"));
      btnStopPAP.setToolTipText(NbBundle.getMessage(ManagerWindowTopComponent.class, "DEACTIVATE_PAP"));
    
      // Both PlugPlay toggle buttons start hidden. The loop controls pnlStopPAP's visibility, but
      // it never changes these two buttons' own visibility.
      btnPAP.setVisible(false);
      btnStopPAP.setVisible(false);
    
      
      // The listener is only created here; it is registered in componentOpened.
      tml = new TableModelListener(){
          public void tableChanged(TableModelEvent e){
            resizeColumnWidth(tabSerials);
          }
        };
      // Widths set by resizeColumnWidth are preferred widths. This mode lets Swing shrink or
      // stretch the columns to the right of a resized one.
      tabSerials.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
      }
   
   /**
    * PERSISTENCE_ALWAYS makes the window system save and restore this window through
    * writeProperties and readProperties.
    */
   @Override
   public int getPersistenceType()
      { return PERSISTENCE_ALWAYS; }

   /**
    * Locks the window against closing, attaches the resize listener, opens the scan gate, then
    * starts the loop. Starting the loop before the gate opens would only delay it by one 5-second
    * wait.
    */
   @Override
   public void componentOpened()
      {
      internalCanClose = false;
      isPlugAndPlayActive = !NbPreferences.forModule(ProtocolHelper.class).getBoolean("PlugPlay", true);
      isPlugAndPlayActive = false;
      tabSerials.getModel().addTableModelListener(tml);
      
      executeRxTxLibFix();
      startPlugAndPlay();
      
      System.out.println("CONNECTED DEVICES WINDOW OPENED");
      }

   @Override
   protected void componentClosed() 
      {
      // Only the listener is detached. The scan task and the PlugPlay preference are left running,
      // and the loop keeps posting updates to the model.
      tabSerials.getModel().removeTableModelListener(tml);
      }

   /**
    * Writes only a version marker; no window state is saved.
    */
   void writeProperties(Properties p)
      { p.setProperty("version", "1.0"); }

   /**
    * Returns the singleton: the first restored instance becomes the shared one, and any later call
    * returns that same object.
    */
   Object readProperties(Properties p)
      {
      if(instance == null)
         { instance = this; }
      instance.readPropertiesImpl(p);
      return instance;
      }

   private void readPropertiesImpl(Properties p)
      {
      p.getProperty("version");
      }

   @Override
   protected String preferredID()
      { return PREFERRED_ID; }

   /**
    * Lazily creates the singleton. It is synchronized so that concurrent first calls cannot create
    * two windows.
    */
   @ActionID(category = "Window", id = "CommunicationManager.backup.ManagerWindowTopComponent")
   @ActionReference(path = "Menu/Window")
   @TopComponent.OpenActionRegistration(displayName = "#CTL_ManagerWindowTopComponent")
   public static synchronized ManagerWindowTopComponent getDefault()
      {
      if(instance == null)
         { instance = new ManagerWindowTopComponent(); }
      return instance;
      }

   /**
    * Prefers the window the window system registered under PREFERRED_ID. It falls back to the
    * singleton, with a logged warning, when none is found or the registered one has another type.
    */
   public static synchronized ManagerWindowTopComponent findInstance()
      {
      TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
      if(win == null)
         {
         Logger.getLogger(ManagerWindowTopComponent.class.getName()).warning(
            "Cannot find "+PREFERRED_ID+" component. It will not be located properly in the window system.");
         return getDefault();
         }
      if(win instanceof ManagerWindowTopComponent)
         { return (ManagerWindowTopComponent)win; }
      Logger.getLogger(ManagerWindowTopComponent.class.getName()).warning(
         "There seem to be multiple components with the '"+PREFERRED_ID+"' ID. That "
         +"is a potential source of errors and unexpected behavior.");
      return getDefault();
      }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
   @SuppressWarnings("unchecked")
   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      pnlChannel = new javax.swing.JPanel();
      pnlTable = new javax.swing.JPanel();
      jScrollPane1 = new javax.swing.JScrollPane();
      tabSerials = new javax.swing.JTable();
      pnlStopPAP = new javax.swing.JPanel();
      btnStopPAP = new javax.swing.JButton();
      pnlActive = new javax.swing.JPanel();
      btnStart = new javax.swing.JButton();
      btnPAP = new javax.swing.JButton();
      pnlSimpleCom = new CommunicationManager.SimplePanel.SimpleCommunicationPanel();

      // Placeholder model from the form designer; the constructor replaces it right after
      // initComponents returns.
      tabSerials.setModel(new javax.swing.table.DefaultTableModel(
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
      jScrollPane1.setViewportView(tabSerials);
      // The header texts are set on the column model, so they stay in place when the constructor
      // swaps in the shared model. This holds only as long as that model does not trigger a
      // structure change that rebuilds the columns.
      if (tabSerials.getColumnModel().getColumnCount() > 0) {
         tabSerials.getColumnModel().getColumn(0).setHeaderValue(org.openide.util.NbBundle.getMessage(ManagerWindowTopComponent.class, "ManagerWindowTopComponent.tabSerials.columnModel.title0")); // NOI18N
         tabSerials.getColumnModel().getColumn(1).setHeaderValue(org.openide.util.NbBundle.getMessage(ManagerWindowTopComponent.class, "ManagerWindowTopComponent.tabSerials.columnModel.title1")); // NOI18N
         tabSerials.getColumnModel().getColumn(2).setHeaderValue(org.openide.util.NbBundle.getMessage(ManagerWindowTopComponent.class, "ManagerWindowTopComponent.tabSerials.columnModel.title2")); // NOI18N
         tabSerials.getColumnModel().getColumn(3).setHeaderValue(org.openide.util.NbBundle.getMessage(ManagerWindowTopComponent.class, "ManagerWindowTopComponent.tabSerials.columnModel.title3")); // NOI18N
      }

      javax.swing.GroupLayout pnlTableLayout = new javax.swing.GroupLayout(pnlTable);
      pnlTable.setLayout(pnlTableLayout);
      pnlTableLayout.setHorizontalGroup(
         pnlTableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 351, Short.MAX_VALUE)
      );
      pnlTableLayout.setVerticalGroup(
         pnlTableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE)
      );

      org.openide.awt.Mnemonics.setLocalizedText(this.btnStopPAP, org.openide.util.NbBundle.getMessage(ManagerWindowTopComponent.class, "ManagerWindowTopComponent.btnStopPAP.text")); // NOI18N
      this.btnStopPAP.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnStopPAPActionPerformed(evt);
         }
      });

      // Left side of the channel area: a narrow column holding only the stop button, shown while
      // scanning is active.
      javax.swing.GroupLayout pnlStopPAPLayout = new javax.swing.GroupLayout(pnlStopPAP);
      pnlStopPAP.setLayout(pnlStopPAPLayout);
      pnlStopPAPLayout.setHorizontalGroup(
         pnlStopPAPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addComponent(this.btnStopPAP, javax.swing.GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE)
      );
      pnlStopPAPLayout.setVerticalGroup(
         pnlStopPAPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addComponent(this.btnStopPAP, javax.swing.GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE)
      );

      // The start button keeps its font style with bold added.
      this.btnStart.setFont(this.btnStart.getFont().deriveFont(this.btnStart.getFont().getStyle() | java.awt.Font.BOLD));
      org.openide.awt.Mnemonics.setLocalizedText(this.btnStart, org.openide.util.NbBundle.getMessage(ManagerWindowTopComponent.class, "ManagerWindowTopComponent.btnStart.text")); // NOI18N
      this.btnStart.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnStartActionPerformed(evt);
         }
      });

      org.openide.awt.Mnemonics.setLocalizedText(this.btnPAP, org.openide.util.NbBundle.getMessage(ManagerWindowTopComponent.class, "ManagerWindowTopComponent.btnPAP.text")); // NOI18N
      this.btnPAP.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnPAPActionPerformed(evt);
         }
      });

      // Top strip of the channel area: the start-scan button beside the wide start button. The
      // loop shows this strip while PlugPlay is off.
      javax.swing.GroupLayout pnlActiveLayout = new javax.swing.GroupLayout(pnlActive);
      pnlActive.setLayout(pnlActiveLayout);
      pnlActiveLayout.setHorizontalGroup(
         pnlActiveLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(pnlActiveLayout.createSequentialGroup()
            .addComponent(this.btnPAP, javax.swing.GroupLayout.PREFERRED_SIZE, 47, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(this.btnStart, javax.swing.GroupLayout.DEFAULT_SIZE, 355, Short.MAX_VALUE))
      );
      pnlActiveLayout.setVerticalGroup(
         pnlActiveLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addComponent(this.btnPAP, javax.swing.GroupLayout.PREFERRED_SIZE, 51, javax.swing.GroupLayout.PREFERRED_SIZE)
         .addComponent(this.btnStart, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      );

      // Stacks pnlActive above a row made of pnlStopPAP and the table.
      javax.swing.GroupLayout pnlChannelLayout = new javax.swing.GroupLayout(pnlChannel);
      pnlChannel.setLayout(pnlChannelLayout);
      pnlChannelLayout.setHorizontalGroup(
         pnlChannelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(pnlChannelLayout.createSequentialGroup()
            .addComponent(pnlStopPAP, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGap(9, 9, 9)
            .addComponent(pnlTable, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
         .addComponent(pnlActive, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      );
      pnlChannelLayout.setVerticalGroup(
         pnlChannelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(pnlChannelLayout.createSequentialGroup()
            .addComponent(pnlActive, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(pnlChannelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
               .addComponent(pnlStopPAP, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
               .addComponent(pnlTable, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
      );

      // pnlChannel and pnlSimpleCom share the window vertically, and the loop makes only one of
      // them visible at a time.
      javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
      this.setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addComponent(pnlChannel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
         .addComponent(pnlSimpleCom, javax.swing.GroupLayout.DEFAULT_SIZE, 409, Short.MAX_VALUE)
      );
      layout.setVerticalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addComponent(pnlChannel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(pnlSimpleCom, javax.swing.GroupLayout.DEFAULT_SIZE, 75, Short.MAX_VALUE))
      );
   }// </editor-fold>//GEN-END:initComponents

	private void btnStartActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnStartActionPerformed
        {//GEN-HEADEREND:event_btnStartActionPerformed
		// Hands the shared model and this button to a new DevicePoller and starts it; the handler
		// itself does not wait for it.
		new DevicePoller(model, this.btnStart).start();
	}//GEN-LAST:event_btnStartActionPerformed

	private void btnStopPAPActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnStopPAPActionPerformed
        {//GEN-HEADEREND:event_btnStopPAPActionPerformed
		// Only writes the preference; the scan loop notices it within one pass, about 3 seconds,
		// and swaps the panels.
		NbPreferences.forModule(ProtocolHelper.class).putBoolean("PlugPlay", false);
	}//GEN-LAST:event_btnStopPAPActionPerformed

	private void btnPAPActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnPAPActionPerformed
        {//GEN-HEADEREND:event_btnPAPActionPerformed
		// Turns scanning back on through the preference, which the loop picks up on its next pass.
		NbPreferences.forModule(ProtocolHelper.class).putBoolean("PlugPlay", true);
	}//GEN-LAST:event_btnPAPActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnPAP;
    private javax.swing.JButton btnStart;
    private javax.swing.JButton btnStopPAP;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JPanel pnlActive;
    private javax.swing.JPanel pnlChannel;
    /**
     * Filled in by the designer with the simple communication panel. The scan loop resets it and
     * shows it in place of pnlChannel when simple mode is enabled.
     */
    private CommunicationManager.SimplePanel.SimpleCommunicationPanel pnlSimpleCom;
    private javax.swing.JPanel pnlStopPAP;
    private javax.swing.JPanel pnlTable;
    private javax.swing.JTable tabSerials;
    // End of variables declaration//GEN-END:variables
    }
