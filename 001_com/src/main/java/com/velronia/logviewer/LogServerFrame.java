/*
 * Runs a Swing window that starts a log4j socket server on a background thread and shows log
 * events in a table. Events reach accept, through a sink that is registered with Logger2 once per
 * frame, and are moved onto the event dispatch thread. There addEntry keys them by host address,
 * then logger name, then id. The first event with an id adds a row. A later event with the same id
 * sets the end time, writes the elapsed time into column 1, and may shrink that row.
 * startMonitoring must build the table and cache before the server thread starts, because addEntry
 * reads both.
 */
package com.velronia.logviewer;

import com.velronia.logging.LogEvent;
import com.velronia.logging.Logger2;
import com.velronia.logging.RecordSink;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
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

public class LogServerFrame extends JFrame implements RecordSink, ListSelectionListener {

	// Private attributes
	private ArrayList clientSockets = new ArrayList();
	/**
	 * Goes up by one for each accepted connection and is never reset; it is logged after each
	 * accept.
	 */
	private int connectionCount = 0;
	private ServerSocket serverSocket;
	private boolean started = false;
	/**
	 * Maps host address to a Hashtable, which maps logger name to a HashMap, which maps the id as
	 * a string to a CachedEntry; startMonitoring replaces it.
	 */
	private Hashtable cache;
	AppSettings logTable;
	/**
	 * Completed rows whose elapsed time is below this value and not negative shrink to 1 pixel; at
	 * 0 no row can match, so none shrink.
	 */
	int threshold = 0;
	/**
	 * Counts entries that arrived with endMillis -1, less one for every repeated id.
	 */
	int unmatchedCount = 0;
	
	public LogServerFrame() {
		
		super();
		// Without this mask processWindowEvent would not receive window events, and closing the
		// window would not exit.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// Any failure during setup is printed and swallowed, so the frame is still created,
		// possibly only partly built.
		try {
			initComponents();
			startMonitoring();
		} catch (Exception _e) {
			_e.printStackTrace();
		}
	}

	public void showAboutDialog(ActionEvent _actionEvent) {
		AboutDialog _aboutDialog = new AboutDialog(this);
		
		Dimension _dialogSize = _aboutDialog.getPreferredSize();
		Dimension _parentFrameSize = this.getSize();
		Point _location = this.getLocation();

		// Centres the dialog over the frame; for a 400x383 frame at (100,50) and a 200x150 dialog
		// this gives x=(400-200)/2+100=200 and y=(383-150)/2+50=116+50=166.
		_aboutDialog.setLocation((_parentFrameSize.width - _dialogSize.width) / 2 + _location.x, (_parentFrameSize.height - _dialogSize.height) / 2 + _location.y);
		// Because the dialog is modal, show blocks until it is closed.
		_aboutDialog.setModal(true);
		_aboutDialog.pack();
		_aboutDialog.show();
	}

	public String formatTime(long _millis) {
		try{
			// Formats with a short date and a long time; any exception is printed and an empty
			// string is returned.
			java.text.DateFormat _dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);			
			return _dateFormat.format(new java.util.Date(_millis));		
		} catch(Exception _e){
			_e.printStackTrace();
		}
		return "";
	}
	
	@Override
	protected void processWindowEvent(WindowEvent _windowEvent) {
		// The superclass handles the event first, so registered window listeners still get it
		// before the process exits.
		super.processWindowEvent(_windowEvent);
		if (_windowEvent.getID() == WindowEvent.WINDOW_CLOSING) {
			exitApplication(null);
		}
	}

	// Component initialization
	private void initComponents() throws Exception {
		exitIcon = new ImageIcon(com.velronia.logviewer.LogServerFrame.class.getResource(StringDecoder.decode("")));
		startIcon = new ImageIcon(com.velronia.logviewer.LogServerFrame.class.getResource(StringDecoder.decode("")));
		stopIcon = new ImageIcon(com.velronia.logviewer.LogServerFrame.class.getResource(StringDecoder.decode("")));
		clearIcon = new ImageIcon(com.velronia.logviewer.LogServerFrame.class.getResource(StringDecoder.decode(""))); 
		
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(mainLayout);
		this.setSize(new Dimension(400, 383));
		this.setTitle(StringDecoder.decode(""));
		statusLabel.setText(StringDecoder.decode(""));
		fileMenu.setText(StringDecoder.decode(""));
		exitMenuItem.setText(StringDecoder.decode(""));
		exitMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent _actionEvent) {
				exitApplication(_actionEvent);
			}
		});
		helpMenu.setText(StringDecoder.decode(""));
		aboutMenuItem.setText(StringDecoder.decode(""));
		aboutMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent _actionEvent) {
				showAboutDialog(_actionEvent);
			}
		});
		exitButton.setIcon(exitIcon);
		exitButton.setToolTipText(StringDecoder.decode(""));
		exitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent _actionEvent) {
				exitApplication(_actionEvent);
			}
		});

		startButton.setIcon(startIcon);
		startButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent _e) {
				startMonitoring();
			}
		});
		startButton.setToolTipText(StringDecoder.decode(""));

		stopButton.setIcon(stopIcon);
		stopButton.setPreferredSize(new Dimension(29, 27));
		stopButton.setToolTipText(StringDecoder.decode(""));
		stopButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent _actionEvent) {
				stopServer();
			}
		});
		centerPanel.setLayout(panelLayout);
		filterPanel.setPreferredSize(new Dimension(10, 80));
		// With a null layout, each child in this panel is placed only by its setBounds rectangle.
		filterPanel.setLayout(null);
		thresholdLabel.setText(StringDecoder.decode(""));
		thresholdLabel.setBounds(new Rectangle(9, 6, 187, 15));
		thresholdField.setToolTipText(StringDecoder.decode(""));
		thresholdField.setText("");
		thresholdField.setBounds(new Rectangle(206, 3, 57, 21));
		// The threshold is parsed again on every key release; it affects only rows completed
		// afterwards, and rows already shrunk stay shrunk.
		thresholdField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				applyThreshold();
			}
		});
		thresholdCaption.setToolTipText(StringDecoder.decode(""));
		thresholdCaption.setText(StringDecoder.decode(""));
		thresholdCaption.setBounds(new Rectangle(9, 30, 162, 15));
		unmatchedLabel.setFont(new java.awt.Font(StringDecoder.decode(""), 1, 11));
		unmatchedLabel.setForeground(Color.red);

		unmatchedLabel.setToolTipText(StringDecoder.decode(""));
		unmatchedLabel.setText("");
		unmatchedLabel.setBounds(new Rectangle(206, 30, 58, 15));
		statsPanel.setPreferredSize(new Dimension(10, 100));
		statsPanel.setLayout(null);
		firstCaption.setText(StringDecoder.decode(""));
		firstCaption.setBounds(new Rectangle(10, 10, 97, 15));
		secondCaption.setText(StringDecoder.decode(""));
		secondCaption.setBounds(new Rectangle(10, 33, 97, 15));
		countCaption.setText(StringDecoder.decode(""));
		countCaption.setBounds(new Rectangle(10, 57, 97, 15));
		firstTimeValue.setText("");
		firstTimeValue.setBounds(new Rectangle(151, 10, 197, 15));
		lastTimeValue.setText("");
		lastTimeValue.setBounds(new Rectangle(151, 33, 197, 15));
		countValue.setText("");
		countValue.setBounds(new Rectangle(151, 57, 197, 15));
		// Auto-scroll starts on, so each new row is scrolled into view.
		autoScrollBox.setSelected(true);
		autoScrollBox.setText("");
		autoScrollBox.setBounds(new Rectangle(203, 50, 83, 20));
		rowCountCaption.setText(StringDecoder.decode(""));
		rowCountCaption.setBounds(new Rectangle(9, 53, 183, 15));
		clearButton.setMaximumSize(new Dimension(29, 27));
		clearButton.setMinimumSize(new Dimension(29, 27));
		clearButton.setPreferredSize(new Dimension(29, 27));
		
		clearButton.setIcon(clearIcon);
		clearButton.setText("");
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent _actionEvent) {
				clearTable();
			}
		});

		toolBar.add(exitButton);
		toolBar.add(startButton);
		toolBar.add(stopButton);
		toolBar.add(clearButton, null);
		fileMenu.add(exitMenuItem);
		helpMenu.add(aboutMenuItem);
		menuBar.add(fileMenu);
		menuBar.add(helpMenu);
		this.setJMenuBar(menuBar);
	
		contentPane.add(toolBar, StringDecoder.decode(""));
		contentPane.add(statusLabel, StringDecoder.decode(""));
		contentPane.add(centerPanel, StringDecoder.decode(""));
		centerPanel.add(filterPanel, StringDecoder.decode(""));
		centerPanel.add(tableScroll, StringDecoder.decode(""));
		centerPanel.add(statsPanel, StringDecoder.decode(""));
		filterPanel.add(thresholdLabel, null);
		filterPanel.add(thresholdField, null);
		filterPanel.add(thresholdCaption, null);
		filterPanel.add(unmatchedLabel, null);
		filterPanel.add(autoScrollBox, null);
		filterPanel.add(rowCountCaption, null);
		statsPanel.add(firstCaption, null);
		statsPanel.add(secondCaption, null);
		statsPanel.add(countCaption, null);
		statsPanel.add(firstTimeValue, null);
		statsPanel.add(lastTimeValue, null);
		statsPanel.add(countValue, null);
	}

	/**
	 * Builds a new table each time and registers this frame for its selection changes; a restart
	 * therefore replaces the table shown in the scroll pane.
	 */
	private void initTable() {

		logTable = new AppSettings();
		tableScroll.getViewport().add(logTable, null);
		logTable.getSelectionModel().addListSelectionListener(this);
	}

	public void exitApplication(ActionEvent _actionEvent) {
		System.exit(0);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		LogEvent _event;
		_event = (LogEvent)logTable.getValueAt(logTable.getSelectedRow(), 5);
		firstTimeValue.setText(formatTime(_event.getStartMillis()));
		lastTimeValue.setText(formatTime(_event.getEndMillis()));
		countValue.setText("" + _event.getLevel());
	}
	
	/**
	 * The port comes from a system property; if the text is not a number, 7500 is used. The
	 * started flag makes sure Logger2.register runs only once even across restarts.
	 */
	private void startServer() {

		int _port = 0;
		try {
			_port = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		} catch (NumberFormatException _e) {
			_port = 7500; // Default port number
		}
		Logger2.log(20000, this, StringDecoder.decode("") + _port);	
		if (!started) {
			Logger2.register(this);
			started = true;
		}
		// Only the classes of the log events that the senders' socket appenders write are read back
		if (ObjectInputFilter.Config.getSerialFilter() == null) {
			// Installed only when no JVM-wide filter exists; the trailing !* rejects every class
			// not named before it, and the filter covers object streams that have no filter of
			// their own.
			ObjectInputFilter.Config.setSerialFilter(ObjectInputFilter.Config.createFilter("org.apache.log4j.spi.LoggingEvent;"
					+ "org.apache.log4j.spi.ThrowableInformation;org.apache.log4j.spi.LocationInfo;java.util.Hashtable;java.util.Map$Entry;java.lang.String;!*"));
		}
		try {
			serverSocket = new ServerSocket(_port);
			// The loop ends only when accept throws an IOException, for example after stopServer
			// closes the socket. Each connection gets its own thread, where a SocketNode reads
			// events into log4j's logger repository.
			while(true){
				Socket _socket = serverSocket.accept();
				clientSockets.add(_socket);
				connectionCount++;
				Thread _thread = new Thread(new SocketNode(_socket, LogManager.getLoggerRepository()));
				_thread.start();
				Logger2.log(20000, this, StringDecoder.decode("") + connectionCount);
			}
		} catch (IOException _e) {
			// Server socket closed; stop accepting
		}
	}

	/**
	 * If the text is not a number, including an empty field, the old threshold is kept and a
	 * message is printed.
	 */
	private void applyThreshold() {
		try {
			threshold = Integer.parseInt(thresholdField.getText());
		} catch (NumberFormatException _e) {
			System.out.println(StringDecoder.decode(""));
		}
	}	
	
	@Override
	public void accept(LogEvent _event) {
		final LogEvent fevent = _event;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				addEntry(fevent);
			}
		});
	}
	
	private void addEntry(LogEvent _event) {
		
		
		// The table and cache are touched only on the event dispatch thread; a call from any other
		// thread is logged at level 40000 and fails.
		if (!SwingUtilities.isEventDispatchThread()) {
			Logger2.log(40000, this, StringDecoder.decode(""));
			throw new RuntimeException(StringDecoder.decode(""));
		}

		Hashtable _entries4Host;
		// The per-host and per-logger maps are created on first use.
		if((_entries4Host = (Hashtable) cache.get(_event.getHostAddress2())) == null){
			_entries4Host = new Hashtable(11);	
			cache.put(_event.getHostAddress2(), _entries4Host);
		}
		HashMap _entries4Logger;
		if((_entries4Logger = (HashMap) _entries4Host.get( _event.getLoggerName())) == null){
			_entries4Logger = new HashMap(5000);	
			_entries4Host.put(_event.getLoggerName(), _entries4Logger);
		}	
		
		// The id is turned into a string key. No entry means a first event, which adds a row; an
		// existing entry means a completing event, which updates the stored row.
		CachedEntry _cachedEntry = (CachedEntry) _entries4Logger.get("" + _event.getId());
		if(_cachedEntry == null){
			// not previously cached
			
			_cachedEntry = new CachedEntry(_event);
			_entries4Logger.put("" + _cachedEntry.getId(), _cachedEntry);
			
			// An endMillis of -1 marks an event that has not yet been closed.
			if(_cachedEntry.getEndMillis() == -1){
				unmatchedCount++;
				unmatchedLabel.setText("" + unmatchedCount);
			}
			
			// The returned row index is stored so that a completing event can find this row again.
			int _row = logTable.addEntry(_cachedEntry);
			_cachedEntry.setRowIndex(_row);

			if(autoScrollBox.isSelected()){
				Rectangle _rectangle = logTable.getCellRect(_row, -1 /*whole row*/, true);
				logTable.scrollRectToVisible(_rectangle);
			}

		} else {
			// For example, with threshold 300 and an elapsed time of 250, column 1 shows 250 and
			// the row height becomes 1 pixel; an elapsed time of 400 or -5 keeps the row's height.
			_cachedEntry.setEndMillis(_event.getEndMillis());
			logTable.setValueAt("" + _cachedEntry.elapsedMillis(), _cachedEntry.getRowIndex(), 1);
			if(_cachedEntry.elapsedMillis() < threshold && _cachedEntry.elapsedMillis() >= 0){
				logTable.setRowHeight(_cachedEntry.getRowIndex(), 1);
			}
			
			// Every repeated id lowers the count, whatever the first event's endMillis was.
			unmatchedCount--;
			unmatchedLabel.setText("" + unmatchedCount);
		}
	}

	/**
	 * Swaps the enabled state of the start and stop buttons, resets the unmatched count, and
	 * builds a fresh table and cache before starting the server thread.
	 */
	private void startMonitoring() {

		startButton.setEnabled(false);
		stopButton.setEnabled(true);
		unmatchedCount = 0;
		initTable();

		cache = new Hashtable(11);

		logTable.clearRows();
		
		Runnable _runnable = new Runnable() {
			@Override
			public void run() {
				startServer();
			}
		};
		// accept blocks, so the server loop runs on its own thread and the UI stays responsive.
		Thread _thread = new Thread(_runnable);
		_thread.start();

		statusLabel.setText(StringDecoder.decode(""));
	}

	/**
	 * Closing the server socket makes the accept loop in startServer leave with an IOException;
	 * after that, each recorded client socket is closed in order, and any IOException ends the
	 * loop.
	 */
	private void stopServer() {
		try {
			startButton.setEnabled(true);
			stopButton.setEnabled(false);
			// Stop server
			serverSocket.close();
			// Stop all clients
			for(int i = 0 ; i < clientSockets.size(); i++){
				Socket _socket = (Socket) clientSockets.get(i);
				_socket.close();
			}
		} catch (IOException _e) {
			// Ignored
		}
	}

	/**
	 * Only the table rows are cleared; the cache is left as it is, so an event whose id is already
	 * cached still takes the update path with its stored row index.
	 */
	private void clearTable() {
		logTable.clearRows() ;
		logTable.invalidate();
	}

	// Declaration of the menu bar 
	JMenuBar menuBar = new JMenuBar();

	// Variable declarations of the File menu
	JMenu fileMenu = new JMenu();
	JMenuItem exitMenuItem = new JMenuItem();

	// Variable declarations of the Help menu
	JMenu helpMenu = new JMenu();
	JMenuItem aboutMenuItem = new JMenuItem();

	// Variable declarations of the toolbar

	JToolBar toolBar = new JToolBar();
	JButton exitButton = new JButton();
	JButton startButton = new JButton();
	JButton stopButton = new JButton();
	JLabel statusLabel = new JLabel();
	BorderLayout mainLayout = new BorderLayout();
	/**
	 * This is set in initComponents from the frame's content pane.
	 */
	JPanel contentPane;
	JPanel centerPanel = new JPanel();
	BorderLayout panelLayout = new BorderLayout();
	JPanel filterPanel = new JPanel();
	JScrollPane tableScroll = new JScrollPane();
	JLabel thresholdLabel = new JLabel();
	JTextField thresholdField = new JTextField();
	JLabel thresholdCaption = new JLabel();
	JLabel unmatchedLabel = new JLabel();
	JPanel statsPanel = new JPanel();
	JLabel firstCaption = new JLabel();
	JLabel secondCaption = new JLabel();
	JLabel countCaption = new JLabel();
	JLabel firstTimeValue = new JLabel();
	JLabel lastTimeValue = new JLabel();
	JLabel countValue = new JLabel();
	JCheckBox autoScrollBox = new JCheckBox();
	JLabel rowCountCaption = new JLabel();
	JButton clearButton = new JButton();
	/**
	 * These are loaded from class resources at the start of initComponents.
	 */
	ImageIcon exitIcon;
	ImageIcon startIcon;
	ImageIcon stopIcon;
	ImageIcon clearIcon;
}
