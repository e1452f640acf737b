/*
 * Swing window that receives performance records over log4j socket connections and shows them in a
 * table. The constructor builds the widgets, then startServer opens a server socket on a
 * background thread and starts one SocketNode thread for each accepted client. Records reach
 * addRecord, which queues processRecord on the event dispatch thread. processRecord files each
 * record by source IP, then thread name, then serial number. The first record for a serial adds a
 * grid row, and a later one fills in its exit time and elapsed time. Selecting a row shows its
 * times and stack number in the detail panel below the grid.
 */
package com.velronia.commons.util.logging.perfmon;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.logging.PerformanceInfo;
import com.velronia.commons.util.logging.PerformanceViewer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.LogManager;
import org.apache.log4j.net.SocketNode;

import unnamed.StringDecoder;

/**
 * Window that accepts log4j socket connections and shows the received performance records in a grid.
 */
public class MainFrame extends JFrame implements PerformanceViewer, ListSelectionListener {

  // Records by source IP, then by thread name, then by serial number
  private Hashtable allInputRecords;

  /**
   * Makes the registration with LoggingFW happen once, although startListening runs again after
   * each Stop and Listen.
   */
  private boolean viewerIsSet = false;
  /**
   * Every accepted client socket, kept so stopServer can close them.
   */
  private ArrayList clientSockets = new ArrayList();
  /**
   * Running total of accepted connections, written to the log after each accept.
   */
  private int clientCount = 0;

  private ServerSocket serverSocket; // Processes requests from the clients

  /**
   * Threshold from txtMaxElapsedTime; finished rows whose elapsed time is at least 0 and below it
   * are shrunk to one pixel high. While it is 0, no row collapses.
   */
  int maxElapsedTime = 0;
  /**
   * Received entries still waiting for their exit record, shown in lblPendingRecords.
   */
  int pendingRecords = 0;

  JPanel contentPane;

  JMenuBar jMenuBar1 = new JMenuBar();

  JMenu jMenuFile = new JMenu();

  JMenuItem jMenuFileExit = new JMenuItem();

  JMenu jMenuHelp = new JMenu();

  JMenuItem jMenuHelpAbout = new JMenuItem();

  JToolBar jToolBar = new JToolBar();

  JButton btnExit = new JButton();

  JButton btnListen = new JButton();

  JButton btnStop = new JButton();

  JLabel statusBar = new JLabel();

  BorderLayout borderLayout1 = new BorderLayout();

  JPanel jPanel1 = new JPanel();

  BorderLayout borderLayout2 = new BorderLayout();

  JPanel jPanel2 = new JPanel();

  JScrollPane jScrollPane1 = new JScrollPane();

  JLabel jLabel1 = new JLabel();

  JTextField txtMaxElapsedTime = new JTextField();

  JLabel jLabel2 = new JLabel();

  JLabel lblPendingRecords = new JLabel();

  /**
   * Replaced by a new table on every startServer call.
   */
  LogTable grdMain;

  JPanel pnlDetail = new JPanel();

  JLabel jLabel3 = new JLabel();

  JLabel jLabel4 = new JLabel();

  JLabel jLabel5 = new JLabel();

  JLabel txtEntryTime = new JLabel();

  JLabel txtExitTime = new JLabel();

  JLabel txtStackNumber = new JLabel();

  JCheckBox chkAutoScroll = new JCheckBox();

  JLabel jLabel6 = new JLabel();

  JButton btnClear = new JButton();

  ImageIcon imgClear;

  ImageIcon imgExit;

  ImageIcon imgStart;

  ImageIcon imgStop;

  /**
   * Closing the server socket makes the blocked accept in startListening throw, which ends that
   * thread; then each client socket is closed. Any IOException ends the work without a message.
   */
  private void stopServer(){
    try {
      btnListen.setEnabled(true);
      btnStop.setEnabled(false);
      serverSocket.close();

      // Close all clients
      for (int i=0, counter = i; i<clientSockets.size(); i=counter){
        // counter is advanced here and copied into i by the loop update, so the loop visits
        // indexes 0, 1, 2 and so on until the end of the list.
        Socket s = (Socket) clientSockets.get(counter++);
        s.close();
      }

    } catch (IOException e){}
  }

  // File | Exit action performed
  public void exitViewer(ActionEvent e) {
    // Ends the whole JVM, so closing the window, the File menu item and the toolbar button all
    // stop the process.
    System.exit(0);
  }

  /** Opens the viewer; it listens for log events at once. */
  public static void main(String[] args) {
    new MainFrame().setVisible(true);
  }

  public MainFrame() {
    // Lets processWindowEvent receive window events without a registered listener.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      // jbInit must come first because startServer uses the buttons and the scroll pane that it
      // sets up.
      jbInit();
      startServer();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      exitViewer(null);
    }
  }

  // Help | About action performed
  public void jMenuHelpAbout_actionPerformed(ActionEvent e) {
    MainFrame_AboutBox dlg = new MainFrame_AboutBox(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = getSize();
    Point loc = getLocation();
    // Centers the dialog over the frame; for a frame 400 wide at x 100 and a dialog 200 wide, x =
    // (400 - 200) / 2 + 100 = 200.
    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    dlg.setModal(true);
    dlg.pack();
    dlg.show();
  }

  /**
   * Starts a fresh session with a new grid, an empty record map and a pending count of 0, then
   * accepts connections on a new thread so the calling thread is not held by accept.
   */
  private void startServer(){
    btnListen.setEnabled(false);
    btnStop.setEnabled(true);
    
    pendingRecords = 0;    
    // Each call adds a new table to the viewport and attaches the selection listener to that new
    // table.
    setupMainGrid();
    allInputRecords = new Hashtable(11);
    grdMain.clear();

    Runnable run = new Runnable(){
      public void run(){
        startListening();
      }
    };
    Thread t = new Thread(run);
    t.start();
    statusBar.setText(StringDecoder.decode(""));
  }
  
  /**
   * Only the table rows are removed; allInputRecords and pendingRecords keep their contents.
   */
  private void clearGrid(){
    grdMain.clear();
    grdMain.invalidate();
  }

  // The main grid
  private void setupMainGrid() {
    grdMain = new LogTable();
    this.jScrollPane1.getViewport().add(grdMain, null);
    grdMain.getSelectionModel().addListSelectionListener(this);
  }

  
  
  /**
   * Fires on every selection change, including when the selection is cleared, which the check
   * below skips.
   */
  public void valueChanged(ListSelectionEvent e) {
    int selectedRow = grdMain.getSelectedRow();
    // Nothing is selected
    if (selectedRow < 0) {
      return;
    }
    // Column 5 of the table holds the record object itself rather than display text.
    PerformanceInfo recordInfo = (PerformanceInfo) grdMain.getValueAt(selectedRow, 5);
    txtEntryTime.setText(formatDate(recordInfo.getEnterTime()));
    txtExitTime.setText(formatDate(recordInfo.getExitTime()));
    txtStackNumber.setText(recordInfo.getStackNumber() + "");
  }

  // Component initialization
  private void jbInit() throws Exception {
    // The icons are loaded as resources relative to this class.
    imgExit = new ImageIcon(MainFrame .class.getResource(StringDecoder.decode("")));
    imgStart  = new ImageIcon(MainFrame.class.getResource(StringDecoder.decode("")));
    imgStop = new ImageIcon(MainFrame.class.getResource(StringDecoder.decode("")));
    imgClear = new ImageIcon(MainFrame.class.getResource(StringDecoder.decode("")));

    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    setSize(new Dimension(400, 383));
    setTitle(StringDecoder.decode(""));
    statusBar.setText(StringDecoder.decode(""));
    jMenuFile.setText(StringDecoder.decode(""));
    jMenuFileExit.setText(StringDecoder.decode(""));
    jMenuFileExit.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        exitViewer(e);
      }
    });
    jMenuHelp.setText(StringDecoder.decode(""));
    jMenuHelpAbout.setText(StringDecoder.decode(""));
    jMenuHelpAbout.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jMenuHelpAbout_actionPerformed(e);
      }
    });
    btnExit.setIcon(imgExit);
    btnExit.setToolTipText(StringDecoder.decode(""));
    btnExit.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        exitViewer(e);
      }
    });
    btnListen.setIcon(imgStart);
    btnListen.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        startServer();
      }
    });
    btnListen.setToolTipText(StringDecoder.decode(""));
    btnStop.setIcon(imgStop);
    btnStop.setPreferredSize(new Dimension(29, 27));
    btnStop.setToolTipText(StringDecoder.decode(""));
    btnStop.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        stopServer();
      }
    });
    jPanel1.setLayout(borderLayout2);
    jPanel2.setPreferredSize(new Dimension(10, 80));
    // With no layout manager, the children of jPanel2 and pnlDetail are placed by the fixed bounds
    // set below.
    jPanel2.setLayout(null);
    jLabel1.setText(StringDecoder.decode(""));
    jLabel1.setBounds(new Rectangle(9, 6, 187, 15));
    txtMaxElapsedTime.setToolTipText(StringDecoder.decode(""));
    txtMaxElapsedTime.setText("" );
    txtMaxElapsedTime.setBounds(new Rectangle(206, 3, 57, 21));
    txtMaxElapsedTime.addKeyListener(new KeyAdapter() {

      public void keyReleased(KeyEvent e) {  // The value is taken on every key release, without a need to press enter
        updateMaxElapsedTime();
      }

    });
    jLabel2.setToolTipText(StringDecoder.decode(""));
    jLabel2.setText(StringDecoder.decode(""));
    jLabel2.setBounds(new Rectangle(9, 30, 162, 15));
    lblPendingRecords.setFont(new Font(StringDecoder.decode(""), 1, 11));
    lblPendingRecords.setForeground(Color.red);
    lblPendingRecords.setToolTipText(StringDecoder.decode(""));
    lblPendingRecords.setText("" );
    lblPendingRecords.setBounds(new Rectangle(206, 30, 58, 15));
    pnlDetail.setPreferredSize(new Dimension(10, 100));
    pnlDetail.setLayout(null);
    jLabel3.setText(StringDecoder.decode(""));
    jLabel3.setBounds(new Rectangle(10, 10, 97, 15));
    jLabel4.setText(StringDecoder.decode(""));
    jLabel4.setBounds(new Rectangle(10, 33, 97, 15));
    jLabel5.setText(StringDecoder.decode(""));
    jLabel5.setBounds(new Rectangle(10, 57, 97, 15));
    txtEntryTime.setText("" );
    txtEntryTime.setBounds(new Rectangle(151, 10, 197, 15));
    txtExitTime.setText("" );
    txtExitTime.setBounds(new Rectangle(151, 33, 197, 15));
    txtStackNumber.setText("" );
    txtStackNumber.setBounds(new Rectangle(151, 57, 197, 15));
    chkAutoScroll.setSelected(true);
    chkAutoScroll.setText("");    
    chkAutoScroll.setBounds(new Rectangle(203, 50, 83, 20));
    jLabel6.setText(StringDecoder.decode(""));
    jLabel6.setBounds(new Rectangle(9, 53, 183, 15));
    btnClear.setMaximumSize(new Dimension(29, 27));
    btnClear.setMinimumSize(new Dimension(29, 27));
    btnClear.setPreferredSize(new Dimension(29, 27));
    btnClear.setIcon(imgClear);
    btnClear.setText("");
    btnClear.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        clearGrid();
      }
    });
    jToolBar.add(btnExit);
    jToolBar.add(btnListen);
    jToolBar.add(btnStop);
    jToolBar.add(btnClear, null);
    jMenuFile.add(jMenuFileExit);
    jMenuHelp.add(jMenuHelpAbout);
    jMenuBar1.add(jMenuFile);
    jMenuBar1.add(jMenuHelp);
    this.setJMenuBar(jMenuBar1);
    contentPane.add(jToolBar, StringDecoder.decode(""));
    contentPane.add(statusBar, StringDecoder.decode(""));
    contentPane.add(jPanel1, StringDecoder.decode(""));
    jPanel1.add(jPanel2, StringDecoder.decode(""));
    jPanel1.add(jScrollPane1, StringDecoder.decode(""));
    jPanel1.add(pnlDetail, StringDecoder.decode(""));
    jPanel2.add(jLabel1, null);
    jPanel2.add(txtMaxElapsedTime, null);
    jPanel2.add(jLabel2, null);
    jPanel2.add(lblPendingRecords, null);
    jPanel2.add(chkAutoScroll, null);
    jPanel2.add(jLabel6, null);
    pnlDetail.add(jLabel3, null);
    pnlDetail.add(jLabel4, null);
    pnlDetail.add(jLabel5, null);
    pnlDetail.add(txtEntryTime, null);
    pnlDetail.add(txtExitTime, null);
    pnlDetail.add(txtStackNumber, null);
  }

  /**
   * Formats epoch milliseconds with a short date and a long time in the default locale; if
   * formatting throws, the trace is printed and an empty string is returned.
   */
  public String formatDate(long milliseconds){

    try {
      return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(new Date(milliseconds));
    } catch (Exception e){e.printStackTrace();}
    return "";
  }


  /**
   * Must run on the event dispatch thread because it changes both the record maps and the Swing
   * table; called anywhere else, it logs and throws.
   */
  private void processRecord(PerformanceInfo recordInfo){

    if (SwingUtilities.isEventDispatchThread() == false){
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      throw new RuntimeException(StringDecoder.decode(""));
    }

    // Get the records for the given source IP. The MAIN Hashtable allInputRecords contains all the sources.
    Hashtable clientRecords = null;
    // Each missing level of the source IP, thread name and serial number lookup is created on
    // first use.
    if ((clientRecords = (Hashtable) allInputRecords.get(recordInfo.getSourceIP())) == null){
      clientRecords = new Hashtable(11);
      allInputRecords.put(recordInfo.getSourceIP(), clientRecords);
    }

    // Get the thread specific records in that hashtable
    HashMap rows;
    if ((rows = (HashMap) clientRecords.get(recordInfo.getThreadName())) == null){
      rows = new HashMap(5000);
      clientRecords.put(recordInfo.getThreadName(), rows);
    }

    // Get the row entry ... the key here is the serial number
    GridRowEntry gridRowEntry;
    // The serial number is used as a string key, so serial 42 is stored under "42". The first
    // record for a source, thread and serial makes the row, and any later record with the same
    // three keys is taken as its exit.
    if ((gridRowEntry = (GridRowEntry) rows.get(recordInfo.getSerialNumber() + "")) == null){ // Row doesn't exist
      gridRowEntry = new GridRowEntry(recordInfo);
      rows.put(gridRowEntry.getSerialNumber() + "", gridRowEntry);

      // Entrance
      if (gridRowEntry.getExitTime() == -1){
        pendingRecords++;
        lblPendingRecords.setText(pendingRecords + "");
      }

      // Add the row to the grid and store in the GridObject
      int row = grdMain.addRow(gridRowEntry);
      gridRowEntry.setGridRow(row);

      // Scroll to the new row ...
      if (chkAutoScroll.isSelected())
        grdMain.scrollRectToVisible(grdMain.getCellRect(row, -1, true));

    } else {
      // Exist, just set the exit time
      gridRowEntry.setExitTime(recordInfo.getExitTime());

      // Update the elapsed time
      grdMain.setValueAt(gridRowEntry.getElapsedTime() + "", gridRowEntry.getGridRow(), 1);

      // Collapse the row if it is within the set levels .... 
      if (gridRowEntry.getElapsedTime() < maxElapsedTime && gridRowEntry.getElapsedTime() >= 0){
        grdMain.setRowHeight(gridRowEntry.getGridRow(), 1);
      }

      // Exit
      pendingRecords--;
      lblPendingRecords.setText(pendingRecords + "");
    }
  }
   
  /**
   * Parses the field on every key release; text such as "12a" or an empty field leaves the
   * previous threshold in place.
   */
  private void updateMaxElapsedTime(){
    try {
      int x = Integer.parseInt(txtMaxElapsedTime.getText());
      maxElapsedTime = x;
    } catch (NumberFormatException e1){
      System.out.println(StringDecoder.decode(""));
    }    
  }

  /**
   * Callable from any thread; invokeLater runs processRecord on the event dispatch thread in the
   * order the calls were made.
   */
  public void addRecord(final PerformanceInfo recordInfo) {
    Runnable run = new Runnable(){
      public void run(){
        processRecord(recordInfo);
      }
    };
    SwingUtilities.invokeLater(run);
  }

  private void startListening() {
    int port = 0;
    try {
      // If the system property is not a number, the port falls back to 7500.
      port = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
    } catch (NumberFormatException e) {
      port = 7500;
    }
    LoggingFW.log(20000, this, StringDecoder.decode("") + port);  
    if (viewerIsSet == false) {
      LoggingFW.setPerformanceViewer(this);
      viewerIsSet = true;
    }

    // Only the classes of the log events that the senders' socket appenders write are read back
    if (ObjectInputFilter.Config.getSerialFilter() == null) {
      ObjectInputFilter.Config.setSerialFilter(ObjectInputFilter.Config.createFilter("org.apache.log4j.spi.LoggingEvent;"
          + "org.apache.log4j.spi.ThrowableInformation;org.apache.log4j.spi.LocationInfo;java.util.Hashtable;java.util.Map$Entry;java.lang.String;!*"));
    }

    //Create Server Socket
    try {
      // If the port cannot be bound, the IOException goes to the empty catch below and the thread
      // ends.
      serverSocket = new ServerSocket(port);

      while (true) {
        Socket s;
        // accept blocks until a client connects; each new socket is stored before its reader
        // thread starts.
        clientSockets.add(s = serverSocket.accept());
        clientCount++;
        // Each connection gets its own thread, in which SocketNode reads the incoming events and
        // passes them to the log4j repository.
        Thread t = new Thread(new SocketNode(s, LogManager.getLoggerRepository()));
        t.start();
        LoggingFW.log(20000, this, StringDecoder.decode("") + clientCount);
      }

    } catch (IOException el) {
    }
  }

}
