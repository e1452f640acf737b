package com.velronia.wefmanager.client;

import com.velronia.util.FileUtils;
import com.velronia.common.util.CommandParser;
import com.velronia.util.OperatingSystem;
import com.velronia.logging.Logger2;
import com.velronia.common.util.text.TextUtils;
import com.velronia.common.config.XmlConfig;
import com.velronia.common.errors.ProcessingException;
import com.velronia.common.ui.ExpandableTree;
import com.velronia.common.ui.TransferListener;
import com.velronia.web.HttpClient;
import com.velronia.web.ProgressCallback;
import com.velronia.transfer.FileSyncClient;
import com.velronia.transfer.TransferException;
import com.velronia.wefmanager.upload.Cancellable;
import com.velronia.wefmanager.upload.FileUploader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class FileBrowserPanel extends JPanel implements TransferListener, TreeWillExpandListener, TreeSelectionListener,
		StatusListener, ProgressCallback, Cancellable, ErrorReporter, ValidationCallback {

	private static final long serialVersionUID = 1L;
	private JComboBox<ServerEntry> hostCombo;
	private JTextField pathField;
	private JTextField filterField;

	private FileTable fileTable;
	private ExpandableTree folderTree;
	private DefaultTreeModel treeModel;
	private DefaultMutableTreeNode rootNode;

	private JPopupMenu contextMenu;
	private JMenuItem renameMenuItem;
	private JMenuItem openItem;
	private JMenuItem restoreItem;
	private JMenu syncMenu;

	private FlowLayout flowLayout;
	private Container parentContainer;
	private ProgressDialog progressDialog;
	private MessageDialog promptDialog;
	private StatusPopup statusBar;

	private AppletSettings connection;
	private boolean remoteMode = false;
	private String sessionId;
	private ProxySettings transferStats = new ProxySettings();

	private int port;
	private int chunkSize;
	private int transferMode;
	private int chunkTimeout;
	private boolean secureFlag;

	private File baseDir = null;
	private List<File> selectedFiles;
	private List<RemoteFile> pendingItems = new ArrayList<RemoteFile>();

	private static final String EMPTY_ROOT = "";
	private static final String EMPTY_PREFIX = "";
	private static final String EMPTY_SUFFIX = "";
	private static final String EMPTY_SEPARATOR = "";

	private Vector<ServerEntry> serverList = new Vector<ServerEntry>();

	private long lastClickTime;
	private boolean cancelled;

	public FileBrowserPanel(Container parent, boolean isRemote) {
		hostCombo = new JComboBox<ServerEntry>(serverList);
		fileTable = new FileTable(this);
		flowLayout = new FlowLayout();
		rootNode = null;
		treeModel = new DefaultTreeModel(rootNode);
		pathField = new JTextField(EMPTY_ROOT);
		filterField = new JTextField(EMPTY_ROOT);
		selectedFiles = new ArrayList<File>();
		parentContainer = parent;
		remoteMode = isRemote;
		folderTree = new ExpandableTree(treeModel, this);
		statusBar = new StatusPopup(SwingUtilities.getWindowAncestor(this));
	}

	/**
	 * Stores the connection settings, lays out the components and sets the
	 * preferred size of the panel.
	 */
	public void setupView(AppletSettings connSettings, boolean assignId) {
		this.connection = connSettings;
		if (assignId)
			sessionId = connection.getSessionId();
		layoutComponents();
		fileTable.setShowVerticalLines(true);
		fileTable.setShowHorizontalLines(false);
		fileTable.setGridColor(new Color(240, 240, 240));
		folderTree.getSelectionModel().setSelectionMode(1);
		folderTree.setShowsRootHandles(true);
		folderTree.addTreeWillExpandListener(this);
		folderTree.addTreeSelectionListener(this);

		// Decide the size based on the screen width
		GraphicsDevice dd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		int width = dd.getDisplayMode().getWidth();
		int height = dd.getDisplayMode().getHeight();
		if (width > 900) {
			setPreferredSize(new Dimension(900, 500));
		} else {
			setPreferredSize(new Dimension(width - 100, height - 100));
		}
	}

	/**
	 * Loads the names of all the servers into the server list. In remote mode
	 * it also updates the session id with the cookie sent back by the server.
	 */
	private void loadServerList() {
		serverList.clear();
		HttpClient connector = new HttpClient(sessionId);
		Map<String, String> params = buildRequestParams(3, remoteMode);
		try {
			String response = connector.readText(connection.getServiceUrl(true), params, EMPTY_ROOT);
			if (remoteMode) {
				sessionId = connector.getCookie();
			}
			Logger2.log(10000, this, response);
			ServerResponse rsp = new ServerResponse(response);
			if (rsp.getCommand() == 3) {
				serverList.addAll(rsp.getServers());
			} else if (rsp.getCommand() == 2) {
				showInfo(unnamed.D.k(""));
				showStatusOnEdt(EMPTY_ROOT);
			} else {
				showInfo(EMPTY_ROOT);
				showStatusOnEdt(EMPTY_ROOT);
			}
		} catch (IOException e) {
			showStatusOnEdt(EMPTY_ROOT);
			showInfo(unnamed.D.k("") + e.getMessage());
		}
	}

	/**
	 * Downloads the selected item into the local data folder and opens it
	 */
	protected void downloadAndOpen() {
		String selectedServer = getSelectedServer();
		String path = pathField.getText();
		int selectedIndex = fileTable.getSelectedRow();
		String selItem = fileTable.getItemName(selectedIndex);
		File tempFile = new File(FileWatcher.getInstance(this).getDataDir(), selItem);
		if (!isInsideFolder(new File(FileWatcher.getInstance(this).getDataDir()), tempFile)) {
			Logger2.log(40000, this, "Item name resolves outside the data folder: " + selItem);
			return;
		}
		HttpClient connector = new HttpClient(sessionId);
		String url = connection.getDownloadUrl(selectedServer, path, selItem);
		try {
			statusBar.showMessage(unnamed.D.k(""));
			if (!connector.downloadWithProgress(tempFile, url, this))
				Logger2.log(40000, this, unnamed.D.k("") + selItem + unnamed.D.k("")
						+ tempFile.getAbsolutePath());
			FileWatcher.getInstance(this).watchFile(tempFile, selectedServer, path, selItem);
			statusBar.showMessage(EMPTY_ROOT);
		} catch (IOException e) {
			Logger2.log(40000, this, e.getMessage());
			showInfo(unnamed.D.k(""));
		}
	}

	/**
	 * Opens the selected item on a background thread
	 */
	protected void openInBackground() {
		Runnable r = new Runnable() {
			public void run() {
				downloadAndOpen();
			}
		};
		new Thread(r).start();
	}

	/**
	 * Returns the selected server
	 * 
	 * @return Returns the selected server
	 */
	private String getSelectedServer() {
		int index = -1;
		if ((index = hostCombo.getSelectedIndex()) < 0) {
			Logger2.log(40000, this, unnamed.D.k(""));
			return EMPTY_ROOT;
		}
		if (hostCombo.getItemAt(index) instanceof ServerEntry)
			return (hostCombo.getItemAt(index)).getName();
		return hostCombo.getItemAt(index).toString();
	}

	/**
	 * Builds the basic request parameters for the given command.
	 */
	private Map<String, String> buildRequestParams(int command, boolean assignSid) {
		FileUploader requestBuilder = new FileUploader();
		Map<String, String> params = requestBuilder.buildParams(command, assignSid, connection);
		params.put(unnamed.D.k(""), EMPTY_ROOT);
		return params;
	}

	/**
	 * Loads folders information for the selected server
	 */
	private void loadFolder(String serverName, String path, String filter, boolean loadChildren) {
		FileUtils.setWaitCursor(parentContainer, true);
		if (serverName == null || serverName.length() == 0)
			return;
		HttpClient connector = new HttpClient(sessionId);
		Map<String, String> params = buildRequestParams(4, false);
		params.put(unnamed.D.k(""), serverName + unnamed.D.k(""));
		params.put(unnamed.D.k(""), path == null ? EMPTY_ROOT : path);
		params.put(unnamed.D.k(""), filter == null ? EMPTY_ROOT : filter);
		String response;
		ServerResponse serverResponse;
		try {
			response = connector.readText(connection.getServiceUrl(true), params, EMPTY_ROOT);
			Logger2.log(10000, unnamed.D.k(""), response);
			serverResponse = new ServerResponse(response);
			if (serverResponse.getCommand() == 4) {
				List<RemoteFile> items = serverResponse.getItems();
				updateViewOnEdt(path, serverName, items);

				// Add the folder items as child nodes of the selected tree node
				if (loadChildren) {
					for (int i = 0; i < items.size(); i++)
						if (items.get(i).isFolder())
							addChildNode(items.get(i).getName());
				}
			} else {
				showStatusOnEdt(EMPTY_ROOT);
				showInfo(EMPTY_ROOT);
				return;
			}
		} catch (IOException e) {
			showStatusOnEdt(EMPTY_ROOT);
			showInfo(unnamed.D.k("") + e.getMessage());
		}

	}

	/**
	 * Returns a string path corresponding to the selected tree node
	 */
	private String treePathToString(TreePath selection) {
		if (selection == null)
			return EMPTY_ROOT;
		Object[] objects = selection.getPath();
		if (objects.length == 0)
			return EMPTY_ROOT;
		int limit = objects.length;
		StringBuffer buff = new StringBuffer();
		for (int i = 1; i < limit; i++)
			buff.append(EMPTY_SEPARATOR).append(objects[i].toString());
		return buff.toString();
	}

	public void initialize() {
		Runnable r = new Runnable() {
			public void run() {
				applyCellRenderer();
				loadIcons();
				loadServerList();
				loadSettings();
				if (hostCombo.getModel().getSize() > 0)
					hostCombo.setSelectedIndex(0);
				checkServerCapabilities();

				if (System.getProperty(unnamed.D.k(""), EMPTY_ROOT).equals(unnamed.D.k("")))
					showNotice();
			}
		};
		showStatusOnEdt(unnamed.D.k(""));
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Loads the cell renderer for the tree
	 */
	private void applyCellRenderer() {
		folderTree.setCellRenderer(new IconTreeCellRenderer(connection.getBaseUrl().toString() + unnamed.D.k("")));
	}

	/**
	 * Uploads the file specified to the specified folder.
	 * 
	 * @param attachment
	 *            The File to upload
	 * @param serverName
	 *            The server to upload to
	 * @param folderPath
	 *            The server side path to where the item is to be uploaded
	 * @param fileName
	 *            The name to use for the file
	 */
	@Override
	public boolean uploadFileToPath(File attachment, String serverName, String folderPath, String fileName) {
		Logger2.log(20000, this, unnamed.D.k("") + serverName + unnamed.D.k("") + folderPath + unnamed.D.k("")
				+ fileName);
		if (folderPath != null && folderPath.startsWith(EMPTY_SEPARATOR))
			folderPath = folderPath.substring(1); // Remove first separator
		String serverUrl = connection.getUploadUrl(serverName);
		String itemUrl = connection.encodeItemPath(folderPath + EMPTY_SEPARATOR + fileName);
		return uploadFile(attachment, serverUrl, itemUrl, 0, new StringBuffer());
	}

	/**
	 * Preloads the default icons into the icon cache
	 */
	protected void loadIcons() {
		try {
			IconCache.getInstance().addIcon(new URL(connection.getBaseUrl().toString() + unnamed.D.k("")));
			IconCache.getInstance().addIcon(new URL(connection.getBaseUrl().toString() + unnamed.D.k("")));
			IconCache.getInstance().addIcon(new URL(connection.getBaseUrl().toString() + unnamed.D.k("")));
			IconCache.getInstance().addIcon(new URL(connection.getBaseUrl().toString() + unnamed.D.k("")));
		} catch (MalformedURLException e) {
			Logger2.log(40000, this, unnamed.D.k("") + e.getMessage());
		}
	}

	private void showInfo(final String info) {
		Runnable r = new Runnable() {
			public void run() {
				FileUtils.showMessage(getParent(), info);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	private void showAlert(final String message) {
		Runnable r = new Runnable() {
			public void run() {
				FileUtils.showAlert(getParent(), message);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	private void showStatusOnEdt(final String options) {
		Runnable r = new Runnable() {
			public void run() {
				statusBar.showMessage(options);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/**
	 * Lays out the toolbar and the center panel and builds the context menu.
	 */
	private void layoutComponents() {

		// Set the borders and layout
		setLayout(new BorderLayout());
		flowLayout.setAlignment(FlowLayout.LEFT);

		// Create various panels
		JPanel toolbar = buildToolbar();
		JPanel centralPanel = buildCenterPanel();

		// Specify the size for each field
		setFieldSizes();

		// Add the panels to the frame
		add(toolbar, unnamed.D.k(""));
		add(centralPanel, unnamed.D.k(""));

		// Build the context menu and add it to the table
		buildContextMenu();
		preloadProgressDialog();
	}

	/**
	 * Builds the toolbar panel
	 * 
	 * @return Returns the tool bar
	 */
	private JPanel buildToolbar() {

		// Add listeners
		hostCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (rootNode != null)
					rootNode.removeAllChildren();
				loadFolder(getSelectedServer(), EMPTY_ROOT, EMPTY_ROOT, false);
			}
		});
		pathField.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent event) {
				if (event.getKeyChar() == '\n')
					searchNow();
			}
		});
		filterField.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent event) {
				if (event.getKeyChar() == '\n')
					searchNow();
			}
		});

		// Add controls
		JPanel tb = new JPanel();
		tb.add(new JLabel(unnamed.D.k("")));
		tb.add(hostCombo);
		tb.add(pathField);
		tb.add(filterField);
		tb.setBorder(new EtchedBorder());
		tb.setLayout(flowLayout);
		return tb;
	}

	/**
	 * Specify the size for each text field.
	 * 
	 */
	private void setFieldSizes() {
		int height = 22;
		hostCombo.setPreferredSize(new Dimension(150, height));
		pathField.setPreferredSize(new Dimension(200, height));
		filterField.setPreferredSize(new Dimension(50, height));
	}

	private void searchNow() {
		String path = pathField.getText();
		String filter = filterField.getText();
		String server = getSelectedServer();
		loadFolder(server, path, filter, true);
	}

	/**
	 * Builds the center panel
	 * 
	 * @return Returns the center panel
	 */
	private JPanel buildCenterPanel() {
		JPanel centralPanel = new JPanel();
		centralPanel.setBorder(new EtchedBorder());
		JScrollPane treeView = new JScrollPane(folderTree);
		JScrollPane tableView = new JScrollPane(fileTable);
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeView, tableView);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(150);
		centralPanel.setLayout(new BorderLayout());
		centralPanel.add(splitPane, unnamed.D.k(""));
		fileTable.getParent().setBackground(Color.WHITE);
		fileTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				lastClickTime = System.currentTimeMillis();
				if (!event.getComponent().isEnabled())
					return;
				if (event.getButton() != MouseEvent.BUTTON1)
					return;

				// Identify the row number and column that is causing the event
				Point p = event.getPoint();
				int rowNumber = fileTable.rowAtPoint(p);
				int columnNumber = fileTable.columnAtPoint(p);

				// A double click resets the click time and selects the row's path
				if (event.getClickCount() == 2) {
					lastClickTime = 0;
					selectRowPath(rowNumber, columnNumber);
					return;
				}

				// A single click fetches the attributes of the item
				openSelectedFolder(rowNumber, columnNumber);
			}
		});
		tableView.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				if (event.getButton() == MouseEvent.BUTTON2 || event.getButton() == MouseEvent.BUTTON3) {
					contextMenu.show(event.getComponent(), event.getX(), event.getY());
				}
			}
		});
		return centralPanel;
	}

	/**
	 * Requests the attributes of the clicked item
	 */
	private void openSelectedFolder(int rowNumber, int columnNumber) {
		if (fileTable.getSelectedRowCount() != 1)
			return;
		String selItem = fileTable.getItemName(rowNumber);
		String fullItemPath = pathField.getText() + EMPTY_SEPARATOR + selItem;
		downloadInBackground(fullItemPath, true);
	}

	private DefaultMutableTreeNode nodeAtPath(TreePath treePath) {
		if (treePath == null)
			return null;
		Object lastPathComp = treePath.getLastPathComponent();
		if (lastPathComp == null)
			return null;
		if (lastPathComp instanceof DefaultMutableTreeNode)
			return ((DefaultMutableTreeNode) lastPathComp);
		return null;
	}

	/**
	 * Extracts the text between the two markers of the given text
	 * 
	 * @return Returns the extracted text, or the given text when a marker is
	 *         missing
	 */
	private String extractName(String comment) {
		String lower = comment.toLowerCase();
		int start = lower.indexOf(unnamed.D.k(""));
		int end = lower.indexOf(unnamed.D.k(""));
		if (start > 0 && end > 0)
			return comment.substring(start + unnamed.D.k("").length(), end);
		return comment;
	}

	protected void renameItem() {
		String selectedServer = getSelectedServer();
		if (selectedServer == null || selectedServer.length() == 0)
			return;
		HttpClient connector = new HttpClient(sessionId);
		Map<String, String> params = buildRequestParams(17, false);

		// Get the item name
		int selectedIndex = fileTable.getSelectedRow();
		String selItem = fileTable.getItemName(selectedIndex);
		String fullPath = new StringBuilder(pathField.getText()).append(EMPTY_SEPARATOR).append(selItem).toString();

		// Compose the request parameters
		params.put(unnamed.D.k(""), selectedServer + unnamed.D.k(""));
		params.put(unnamed.D.k(""), fullPath == null ? EMPTY_ROOT : fullPath);
		params.put(unnamed.D.k(""), EMPTY_ROOT);
		try {
			String response = connector.readText(connection.getServiceUrl(true), params, EMPTY_ROOT);
			String comment = EMPTY_ROOT;
			ServerResponse serverResponse = new ServerResponse(response);
			if (serverResponse.getCommand() == 17 && serverResponse.getStatus().equalsIgnoreCase(EMPTY_ROOT))
				comment = serverResponse.getParameter(unnamed.D.k(""));

			// Prompt for the new value
			promptDialog = new MessageDialog(SwingUtilities.getWindowAncestor(this), false, 0);
			String name = promptDialog.prompt(comment);
			if (name == null)
				return;
			params.put(unnamed.D.k(""), extractName(name));
			params.put(unnamed.D.k(""), unnamed.D.k(""));
			response = connector.readText(connection.getServiceUrl(true), params, EMPTY_ROOT);
		} catch (IOException e) {
			showStatusOnEdt(EMPTY_ROOT);
			showInfo(unnamed.D.k("") + e.getMessage());
		}
	}

	private void refreshFolderNode() {
		// Get the node path
		String path = pathField.getText();

		// Refresh the selected node in the tree
		DefaultMutableTreeNode node = findNodeByPath(path);
		if (node == null)
			return;

		node.removeAllChildren();
		node.add(new DefaultMutableTreeNode(EMPTY_PREFIX));

		// Reset the selection so that the node is loaded again
		folderTree.setSelectionPath(null);
		TreePath treePath = new TreePath(node.getPath());
		folderTree.setSelectionPath(treePath);
	}

	protected void showActionDialog(boolean downloadToFolder) {
		if (fileTable.getSelectedRowCount() == 0)
			showInfo(unnamed.D.k(""));
		Map<String, String> params = new HashMap<String, String>();
		if (downloadToFolder)
			sendAction(21, params, true);
		else
			sendAction(22, params, true);
	}

	protected void confirmAction() {
		boolean doAction = FileUtils.confirm(parentContainer, unnamed.D.k(""));
		if (doAction)
			sendAction(14, null, true);
	}

	private void handleCopyAction() {
		ServerResponse resp = sendAction(8, null, false);
		if (resp == null)
			return;
		if (resp.getStatus().equalsIgnoreCase(unnamed.D.k("")))
			showInfo(unnamed.D.k(""));
		else if (resp.getStatus().equalsIgnoreCase(unnamed.D.k("")))
			showInfo(resp.getErrorMessage());
	}

	private void handleDeleteAction() {
		ServerResponse resp = sendAction(7, null, false);
		if (resp == null)
			return;
		if (resp.getStatus().equalsIgnoreCase(unnamed.D.k("")))
			showInfo(unnamed.D.k(""));
		else if (resp.getStatus().equalsIgnoreCase(unnamed.D.k("")))
			showInfo(resp.getErrorMessage());
	}

	private void promptNewName() {
		int selectedIndex = fileTable.getSelectedRow();
		String oldName = fileTable.getItemName(selectedIndex);
		String newName = FileUtils.promptInput(parentContainer, unnamed.D.k(""), oldName + unnamed.D.k(""));
		if (newName == null)
			return;
		Map<String, String> params = new HashMap<String, String>();
		params.put(unnamed.D.k(""), newName);
		sendAction(5, params, true);
	}

	private void moveItem() {
		if (fileTable.getSelectedRowCount() != 1) {
			showInfo(unnamed.D.k(""));
			return;
		}
		int selectedIndex = fileTable.getSelectedRow();
		String selItem = fileTable.getItemName(selectedIndex);
		String serverName = getSelectedServer();
		if (serverName == null || serverName.length() == 0)
			return;
		FileUtils.setWaitCursor(parentContainer, true);
		HttpClient connector = new HttpClient(sessionId);
		Map<String, String> params = buildRequestParams(6, false);
		params.put(unnamed.D.k(""), serverName + unnamed.D.k(""));
		params.put(unnamed.D.k(""), pathField.getText());
		params.put(unnamed.D.k(""), selItem);
		try {
			String response = connector.readText(connection.getServiceUrl(true), params, EMPTY_ROOT);
			Logger2.log(10000, this, response);
			if (new ServerResponse(response).getCommand() == 6) {
				searchNow();
				return;
			}
			showStatusOnEdt(EMPTY_ROOT);
			showInfo(EMPTY_ROOT);
		} catch (IOException e) {
			showStatusOnEdt(EMPTY_ROOT);
			showInfo(unnamed.D.k("") + e.getMessage());
		}
	}

	private void createFolder() {
		String name = FileUtils.promptInput(parentContainer, unnamed.D.k(""), EMPTY_ROOT);
		Map<String, String> params = new HashMap<String, String>();
		params.put(unnamed.D.k(""), name);
		sendAction(12, params, true);
	}

	/**
	 * Sends the specified command for the selected items to the server
	 * 
	 */
	protected ServerResponse sendAction(int actionId, Map<String, String> preparams, boolean refresh) {
		if (fileTable.getSelectedRowCount() == 0) {
			showInfo(unnamed.D.k(""));
			return null;
		}
		int[] selectedrows = fileTable.getSelectedRows();
		StringBuffer itemName = new StringBuffer();
		for (int i = 0; i < selectedrows.length; i++) {
			if (i > 0)
				itemName.append('|');
			itemName.append(fileTable.getItemName(selectedrows[i]));
		}
		String serverName = getSelectedServer();
		if (serverName == null || serverName.length() == 0)
			return null;
		FileUtils.setWaitCursor(parentContainer, true);
		HttpClient connector = new HttpClient(sessionId);
		Map<String, String> params = buildRequestParams(actionId, false);

		params.put(unnamed.D.k(""), serverName + unnamed.D.k(""));
		params.put(unnamed.D.k(""), pathField.getText());
		params.put(unnamed.D.k(""), itemName.toString());
		if (preparams != null)
			params.putAll(preparams);
		String response;
		try {
			response = connector.readText(connection.getServiceUrl(true), params, EMPTY_ROOT);
			Logger2.log(10000, this, response);
			ServerResponse resp = new ServerResponse(response);
			if (resp.getCommand() == actionId) {
				if (refresh)
					searchNow();
				else
					FileUtils.setWaitCursor(parentContainer, false);
				return resp;
			}
			showStatusOnEdt(EMPTY_ROOT);
			showInfo(EMPTY_ROOT);
			FileUtils.setWaitCursor(parentContainer, false);
			return resp;
		} catch (IOException e) {
			showStatusOnEdt(EMPTY_ROOT);
			showInfo(unnamed.D.k("") + e.getMessage());
			FileUtils.setWaitCursor(parentContainer, false);
		}
		return null;
	}

	/**
	 * Expands the selected directories and shows the upload dialog on the
	 * event-dispatch thread.
	 * 
	 */
	public void beginUpload() {
		Runnable r = new Runnable() {
			public void run() {
				expandDirectories();
				prepareUpload();
				FileUtils.setWaitCursor(parentContainer, false);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/**
	 * Prepares the upload by creating the progress dialog and showing it with
	 * the number of selected files.
	 */
	private void prepareUpload() {

		// Check the selected files against the items in the table
		for (File file : selectedFiles) {
			if (fileTable.containsItem(file.getName())) {
				showInfo(file + unnamed.D.k(""));
				return;
			}
		}
		// Check if the files are already uploaded. If one of them is uploaded
		// then it is sufficient to pass that information to the dialog
		boolean alreadyUploaded = false;
		for (int i = 0; i < selectedFiles.size(); i++) {
			File file = selectedFiles.get(i);
			if (LocalFileIndex.getInstance().contains(file.getName(), connection.getServiceUrl(false), true)) {
				alreadyUploaded = true;
				break;
			}
		}
		progressDialog = new ProgressDialog(SwingUtilities.getWindowAncestor(this), parentContainer, this, false,
				connection == null ? null : connection.getServiceUrl(false));
		progressDialog.setPath(pathField.getText());
		progressDialog.setIconVisible(transferMode);
		progressDialog.showModal(selectedFiles.size(), alreadyUploaded);
	}

	/**
	 * Uploads the previously selected files to the server
	 */
	protected void uploadFiles(boolean isReplaceUpload) {
		FileUtils.setWaitCursor(parentContainer, true);
		long totalBytes = 0;
		StringBuffer itemNames = new StringBuffer();
		long startTime = System.currentTimeMillis();
		for (int i = 0; i < selectedFiles.size(); i++) {
			totalBytes = totalBytes + selectedFiles.get(i).length();
			if (i == 0)
				itemNames.append(selectedFiles.get(i).getName());
			else
				itemNames.append(unnamed.D.k("")).append(selectedFiles.get(i).getName());
		}
		transferStats = new ProxySettings();
		transferStats.setTotalSize(totalBytes);
		transferStats.setFileCount(selectedFiles.size());
		String path = pathField.getText();
		if (path != null && path.startsWith(EMPTY_SEPARATOR))
			path = path.substring(1);
		if (itemNames.length() > 0)
			logTransfer(true, false, false, getSelectedServer(), path, itemNames.toString(), 0);

		progressDialog.startUpdates(transferStats);

		StringBuffer errorLog = new StringBuffer();
		for (int i = 0; i < selectedFiles.size(); i++) {
			if (cancelled)
				break;
			try {
				File file = selectedFiles.get(i);
				if (file.isFile()) {
					uploadEntry(path, file, i + 1, isReplaceUpload, errorLog);
				} else if (file.isDirectory()) {
					if (file.listFiles() != null && file.listFiles().length == 0)
						uploadEmptyFolder(path, file);
				}
			} catch (Exception e) {
				showStatusOnEdt(EMPTY_ROOT);
				showInfo(unnamed.D.k("") + e.getMessage());
			}
		}
		progressDialog.requestStop();
		searchNow();
		FileUtils.setWaitCursor(parentContainer, false);
		if (errorLog.length() > 0)
			showInfo(unnamed.D.k("") + errorLog.toString());

		if (itemNames.length() > 0)
			logTransfer(false, false, errorLog.length() > 0, getSelectedServer(), path, itemNames.toString(),
					System.currentTimeMillis() - startTime);
	}

	/**
	 * Create a directory on the remote system if a folder in the upload list is
	 * empty.
	 * 
	 * @param keyPrefix
	 *            The remote path of the selected folder
	 * @param file
	 *            The empty local folder
	 */
	private void uploadEmptyFolder(String keyPrefix, File file) {
		String server = getSelectedServer();
		int select = baseDir.getAbsolutePath().length();
		String folderPath = file.getAbsolutePath().substring(select + 1);
		if (keyPrefix != null && keyPrefix.startsWith(EMPTY_SEPARATOR))
			keyPrefix = keyPrefix.substring(1);
		String serverUrl = connection.getServiceUrl(true);
		String itemUrl = connection.encodeItemPath(keyPrefix + EMPTY_SEPARATOR + folderPath);
		FileUploader uploader = new FileUploader();
		uploader.reportFile(file, serverUrl, server, itemUrl, sessionId);
	}

	/**
	 * Uploads a single file stored in the selectedFiles list.
	 * 
	 * @param path The remote path corresponding to the selected folder
	 * @param file The file to upload
	 * @param index The number of the file in the upload
	 * @param isReplaceUpload Whether an interrupted upload is resumed
	 * @param errorLog The buffer that collects the errors
	 */
	private void uploadEntry(String path, File file, int index, boolean isReplaceUpload, StringBuffer errorLog)
			throws UnsupportedEncodingException {
		String server = getSelectedServer();
		int select = baseDir.getAbsolutePath().length();
		String folderPath = file.getAbsolutePath().substring(select + 1);
		transferStats.startItem(index, file.getName(), file.length());
		// Check if the file was uploaded before
		boolean differentialUpload = true;
		differentialUpload = !LocalFileIndex.getInstance().isUploaded(file.getName(), connection.getServiceUrl(false));
		long restartFrom = 0;

		// When resuming, ask the server how much of the file it already has
		if (differentialUpload && isReplaceUpload)
			restartFrom = getRemoteFileSize(server, path, folderPath);
		if (path != null && path.startsWith(EMPTY_SEPARATOR))
			path = path.substring(1);
		String serverUrl = connection.getUploadUrl(server);
		String itemUrl = connection.encodeItemPath(path + EMPTY_SEPARATOR + folderPath);
		if (restartFrom > 0) {
			serverUrl = serverUrl + unnamed.D.k("") + restartFrom;
			transferStats.addBytes(restartFrom);
			transferStats.setRestartOffset(restartFrom);
		}

		// Use the sync client when a transfer mode is available
		if (transferMode > 0 && !isReplaceUpload) {
			FileSyncClient client = new FileSyncClient(connection.getBaseUrl().getHost(), port);
			client.setChunkOptions(chunkSize, chunkTimeout);
			client.setSecure(secureFlag);
			String subpath = getSelectedServer() + unnamed.D.k("") + FileUtils.encodePath(itemUrl);
			if (path.length() > 0 && !path.endsWith(EMPTY_SEPARATOR))
				subpath = subpath + EMPTY_SEPARATOR;
			SessionTask st = new SessionTask(true, this, this, transferStats);
			try {
				transferStats.startItem(index, file.getName(), file.length());
				client.upload(st, file, connection.getSessionId(), connection.getUserName(), subpath);
				LocalFileIndex.getInstance().addUploaded(file.getName());
			} catch (TransferException e) {
				showStatusOnEdt(EMPTY_ROOT);
				Logger2.log(40000, this, unnamed.D.k("") + file + unnamed.D.k("") + e.getMessage());
				errorLog.append(unnamed.D.k("") + file.getName() + unnamed.D.k("") + e.getMessage() + "\r\n");
			} catch (IOException e) {
				showStatusOnEdt(EMPTY_ROOT);
				Logger2.log(40000, this, unnamed.D.k("") + file + unnamed.D.k("") + e.getMessage());
				errorLog.append(unnamed.D.k("") + file.getName() + unnamed.D.k("") + e.getMessage() + "\r\n");
			}
		} else {
			if (uploadFile(file, serverUrl, itemUrl, restartFrom, errorLog))
				LocalFileIndex.getInstance().addUploaded(file.getName());
		}
	}

	/**
	 * Uploads the specified file using the given urls.
	 * 
	 * @param file
	 *            The file to upload
	 * @param serverUrl
	 *            The url to upload to
	 * @param itemUrl
	 *            The encoded path of the item on the server
	 * @param contentLength
	 *            The offset to restart the upload from
	 * @param errorLog
	 *            The stringbuffer where all the errors are to be saved.
	 */
	private boolean uploadFile(File file, String serverUrl, String itemUrl, long contentLength, StringBuffer errorLog) {
		FileUploader uploader = new FileUploader();
		return uploader.uploadChunks(this, file, serverUrl, itemUrl, contentLength, errorLog, sessionId, false);
	}

	/**
	 * Sends the refresh command for the selected items and reloads the folder
	 * depending on the status returned.
	 */
	private void refreshAfterAction() {
		ServerResponse resp = sendAction(9, null, false);
		if (resp == null)
			return;
		if (resp.getStatus().equalsIgnoreCase(unnamed.D.k(""))) {
			searchNow();
		} else if (resp.getStatus().equalsIgnoreCase(unnamed.D.k(""))) {
			showInfo(resp.getErrorMessage());
			searchNow();
		} else if (resp.getStatus().equalsIgnoreCase(unnamed.D.k("")) && FileUtils.confirm(parentContainer, unnamed.D.k(""))) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(unnamed.D.k(""), unnamed.D.k(""));
			sendAction(9, params, true);
		}
	}

	/**
	 * Prompts the user for a description of the selected item and sends it to
	 * the server
	 * 
	 */
	private void setDescription() {
		if (fileTable.getSelectedRowCount() == 0) {
			showInfo(unnamed.D.k(""));
			return;
		}
		if (fileTable.getSelectedRowCount() > 1) {
			showInfo(unnamed.D.k(""));
			return;
		}
		int selectedIndex = fileTable.getSelectedRow();
		String oldName = fileTable.getItemName(selectedIndex);
		String newName = FileUtils.promptInput(parentContainer, unnamed.D.k(""), oldName);
		Map<String, String> params = new HashMap<String, String>();
		params.put(unnamed.D.k(""), oldName);
		params.put(unnamed.D.k(""), newName);
		sendAction(13, params, true);
	}

	/**
	 * Fills the table with the given folder items
	 */
	private void populateTable(List<RemoteFile> folderItems) {
		fileTable.clearRows();
		if (folderItems == null)
			return;
		String fileSize = EMPTY_ROOT;
		int remainingRows = 30;
		for (int i = 0; i < folderItems.size(); i++) {
			RemoteFile folderItem = folderItems.get(i);
			if (folderItem.isFolder())
				fileSize = unnamed.D.k("");
			else
				fileSize = new StringBuilder().append(FileUtils.sizeValue(folderItem.getSize())).append(unnamed.D.k(""))
						.append(FileUtils.sizeUnit(folderItem.getSize())).append(unnamed.D.k("")).toString();
			fileTable.addRow();
			fileTable.setValueAt(new TableCellValue(folderItem.getIconPath(), folderItem.getName(), folderItem.getFlags()), i, 0);
			fileTable.setValueAt(folderItem.getModified(), i, 2); // Date modified
			fileTable.setValueAt(fileSize, i, 1); // Size
			fileTable.setValueAt(folderItem.getComment(), i, 3); // Comment

			// Cache the icon
			try {
				URL url = new URL(connection.getBaseUrl().toString() + folderItem.getIconPath());
				IconCache.getInstance().addIcon(url);
			} catch (MalformedURLException mue) {
				Logger2.logException(40000, this, mue.getMessage(), mue);
			}
			remainingRows--;
		}

		// Fill the remaining rows with empty ones
		for (int i = 0; i < remainingRows; i++)
			fileTable.addRow();

	}

	/**
	 * Calculates the total size of the selected and pending items
	 */
	private long totalSelectedSize() {
		long totalSize = 0;
		int[] selectedRows = fileTable.getSelectedRows();
		for (int i = 0; i < selectedRows.length; i++)
			totalSize = totalSize + fileTable.getItemSize(selectedRows[i]);
		for (int i = 0; i < pendingItems.size(); i++)
			totalSize = totalSize + (pendingItems.get(i)).getSize();
		return totalSize;
	}

	/**
	 * Lets the user choose the files to upload and starts the upload on a
	 * background thread.
	 * 
	 */
	protected void chooseUploadFiles() {
		File[] attachments = FileUtils.chooseFiles(parentContainer, null, null, 3);
		if (attachments == null)
			return;

		selectedFiles = new ArrayList<File>();
		for (int i = 0; i < attachments.length; i++) {
			if (i == 0)
				baseDir = attachments[i].getParentFile();
			selectedFiles.add(attachments[i]);
		}
		Runnable r = new Runnable() {
			public void run() {
				beginUpload();
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Downloads the selected items and the pending folder items into the given
	 * folder.
	 */
	protected void uploadEntries(String topFolder, boolean isReplaceUpload) {
		int selItems[] = fileTable.getSelectedRows();
		if (selItems == null || selItems.length == 0)
			return;

		// Compute the totals for the progress dialog
		long totalSize = totalSelectedSize();
		transferStats = new ProxySettings();
		transferStats.setTotalSize(totalSize);
		transferStats.setFileCount(selItems.length + pendingItems.size());
		progressDialog.startUpdates(transferStats);

		// Initialize the timer and other variables needed for updates
		boolean errorOccurred = false;
		StringBuffer errorLog = new StringBuffer();
		String path = pathField.getText();
		StringBuffer itemNames = new StringBuffer();
		long startTime = System.currentTimeMillis();
		if (selItems.length > 1 || fileTable.isFolder(selItems[0])) {
			for (int i = 0; i < selItems.length; i++) {
				if (i == 0)
					itemNames.append(fileTable.getItemName(selItems[i]));
				else
					itemNames.append(unnamed.D.k("")).append(fileTable.getItemName(selItems[i]));
			}
			logTransfer(true, true, false, getSelectedServer(), path, itemNames.toString(), 0);
		}

		// Download all the files
		for (int i = 0; i < selItems.length && !cancelled; i++) {
			if (!fileTable.isFolder(selItems[i])) {
				String name = fileTable.getItemName(selItems[i]);
				long size = fileTable.getItemSize(selItems[i]);
				if (!transferOne(topFolder, i, path, name, size, errorLog, isReplaceUpload))
					errorOccurred = true;
			}
		}
		for (int i = 0; i < pendingItems.size(); i++) {
			if (cancelled)
				break;
			File file = new File(topFolder, (pendingItems.get(i)).getRelativePath(path));
			if (!isInsideFolder(new File(topFolder), file)) {
				Logger2.log(40000, this, "Item path resolves outside the download folder: " + file.getPath());
				errorLog.append(file.getPath() + "\r\n");
				errorOccurred = true;
				continue;
			}

			// Create the folder if it does not exist
			if (!file.exists())
				file.mkdirs();
			if (!transferOne(file.getAbsolutePath(), i, (pendingItems.get(i)).getPath(),
					(pendingItems.get(i)).getName(), (pendingItems.get(i)).getSize(), errorLog, isReplaceUpload)) {
				errorOccurred = true;
			}
		}
		progressDialog.requestStop();
		if (errorOccurred)
			showInfo(errorLog.toString());
		if (itemNames.length() > 1) {
			logTransfer(false, true, errorOccurred, getSelectedServer(), path, itemNames.toString(),
					System.currentTimeMillis() - startTime);
		}
	}

	/**
	 * Downloads one file indicated by the parameters and returns a boolean
	 * value to indicate the status of the download.
	 * 
	 */
	private boolean transferOne(String topFolderPath, int itemIndex, String path, String name, long size,
			StringBuffer errorLog, boolean doResumeDownload) {
		File file = new File(topFolderPath, name);
		if (!isInsideFolder(new File(topFolderPath), file)) {
			Logger2.log(40000, this, "Item name resolves outside the download folder: " + name);
			errorLog.append(name + "\r\n");
			return false;
		}
		if (transferMode > 0 && !doResumeDownload) {
			FileSyncClient client = new FileSyncClient(connection.getBaseUrl().getHost(), port);
			client.setChunkOptions(chunkSize, chunkTimeout);
			client.setSecure(secureFlag);
			String subpath = getSelectedServer() + unnamed.D.k("") + path + (path.length() > 0 ? EMPTY_SEPARATOR : EMPTY_ROOT)
					+ name;
			SessionTask st = new SessionTask(false, this, this, transferStats);
			try {
				transferStats.startItem(itemIndex + 1, name, size);
				client.download(st, file, connection.getSessionId(), connection.getUserName(), subpath);
				LocalFileIndex.getInstance().addDownloaded(file.getName(), false);
				return true;
			} catch (TransferException e) {
				showStatusOnEdt(EMPTY_ROOT);
				Logger2.log(40000, this, unnamed.D.k("") + topFolderPath + unnamed.D.k("")
						+ e.getMessage());
				errorLog.append(unnamed.D.k("") + file.getName() + unnamed.D.k("") + e.getMessage()
						+ "\r\n");
				return false;
			} catch (IOException e) {
				showStatusOnEdt(EMPTY_ROOT);
				Logger2.log(40000, this, unnamed.D.k("") + topFolderPath + unnamed.D.k("")
						+ e.getMessage());
				errorLog.append(unnamed.D.k("") + file.getName() + unnamed.D.k("") + e.getMessage()
						+ "\r\n");
				return false;
			}
		} else {
			try {
				HttpClient connector = new HttpClient(sessionId);
				transferStats.startItem(itemIndex + 1, name, size);
				boolean isRemoteFile = LocalFileIndex.getInstance().isDownloaded(file.getName(), connection.getServiceUrl(false));
				boolean restart = false;
				String url = connection.getDownloadUrl(getSelectedServer(), path, name);
				if (doResumeDownload && !isRemoteFile && file.exists()) {
					url = url + unnamed.D.k("") + file.length();
					transferStats.addBytes(file.length());
					transferStats.setRestartOffset(file.length());
					restart = true;
				}
				Logger2.log(10000, this, unnamed.D.k("") + file.getAbsolutePath() + unnamed.D.k("") + url);
				boolean success = connector.downloadWithRedirects(file, url, this, restart);
				if (!success) {
					Logger2.log(40000, this, unnamed.D.k("") + name + unnamed.D.k("")
							+ file.getAbsolutePath());
					return false;
				}
				LocalFileIndex.getInstance().addDownloaded(file.getName(), true);
				return true;
			} catch (Exception e) {
				showStatusOnEdt(EMPTY_ROOT);
				Logger2.log(40000, this, unnamed.D.k("") + topFolderPath + unnamed.D.k("") + e.getMessage());
				errorLog.append(unnamed.D.k("") + file.getName() + unnamed.D.k("") + e.getMessage() + "\r\n");
				return false;
			}
		}
	}

	/**
	 * Returns true when the given file lies within the given folder
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			if (target.equals(base))
				return true;
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Gets the size of the file from the remote system
	 * 
	 */
	private long getRemoteFileSize(String serverName, String path, String itemName) {
		HttpClient connector = new HttpClient(sessionId);
		Map<String, String> params = buildRequestParams(15, false);
		if (path == null || !path.startsWith(EMPTY_SEPARATOR))
			path = EMPTY_ROOT;
		path = path + itemName;
		params.put(unnamed.D.k(""), serverName + unnamed.D.k(""));
		params.put(unnamed.D.k(""), path == null ? EMPTY_ROOT : path);
		try {
			String response = connector.readText(connection.getServiceUrl(true), params, EMPTY_ROOT);
			Logger2.log(10000, this, response);
			ServerResponse serverResponse = new ServerResponse(response);
			if (serverResponse.getCommand() == 15) {
				List<RemoteFile> items = serverResponse.getItems();
				if (items.size() < 1)
					return 0;
				long size = (items.get(0)).getSize();
				return size > 0 ? size : 0;
			}
		} catch (IOException e) {
		}
		return 0;
	}

	/**
	 * Updates the view by loading the folder items for this folder on the
	 * event-dispatch thread.
	 * 
	 */
	private void updateViewOnEdt(final String path, final String serverName, final List<RemoteFile> items) {
		Runnable r = new Runnable() {
			public void run() {
				populateTable(items);
				if (fileTable.getRowCount() >= 1)
					fileTable.setRowSelectionInterval(0, 0);
				pathField.setText(path);
				fileTable.getSelectionModel().setSelectionInterval(0, 0);
				fileTable.scrollRectToVisible(new Rectangle(fileTable.getCellRect(0, 0, true)));
				fileTable.updateUI();
				updateTree(serverName, items, path);
				showStatusOnEdt(EMPTY_ROOT);
				FileUtils.setWaitCursor(parentContainer, false);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Replaces the folders in the selectedFiles list with the files and
	 * folders they contain.
	 * 
	 */
	private void expandDirectories() {
		List<File> newFiles = new ArrayList<File>();
		for (int i = 0; i < selectedFiles.size(); i++) {

			// Just copy the files
			if (selectedFiles.get(i).isFile()) {
				newFiles.add(selectedFiles.get(i));
			} else if ((selectedFiles.get(i)).isDirectory()) {

				// Add the files and folders found in the folder
				Iterator<?> iterator = FileUtils.listFilesRecursive(selectedFiles.get(i), (Collection) null).iterator();
				while (iterator.hasNext()) {
					File file = new File((String) iterator.next());
					if (file.isFile())
						newFiles.add(file);
					else if (file.isDirectory())
						newFiles.add(file);
				}
			}
		}
		selectedFiles = newFiles;
	}

	/**
	 * Collects the files passed one by one and starts the upload after the last
	 * one.
	 */
	@Override
	public void onUploadProgress(Object source, File file, int index, int count) {
		if (count == 1) {
			selectedFiles = new ArrayList<File>();
			baseDir = file.getParentFile();
			FileUtils.setWaitCursor(parentContainer, true);
		}
		selectedFiles.add(file);
		if (index == count) {
			Runnable r = new Runnable() {
				public void run() {
					beginUpload();
				}
			};
			new Thread(r).start();
		}
	}

	/**
	 * Adds the transferred bytes to the statistics and allows the transfer
	 */
	@Override
	public boolean shouldReplace(File file, long localLength, long remoteSize, int i, boolean shouldRestart) {
		transferStats.addBytes(remoteSize);
		return true;
	}

	@Override
	public boolean updateProgress(long current, long total, int bytesRead) {
		transferStats.addBytes((long) bytesRead);
		if (cancelled) {
			return false;
		}
		return true;
	}

	@Override
	public void transferCompleted(File file, int status, String message) {
		if (status == 3) {
			showInfo(unnamed.D.k("") + file.getName() + unnamed.D.k(""));
			return;
		}
		showInfo(unnamed.D.k("") + file.getName() + unnamed.D.k("") + message);
	}

	/**
	 * Loads the icon of a menu item from the class path
	 */
	private void setResourceIcon(JMenuItem item, String resourceName) {
		try {
			URL resource = getClass().getClassLoader().getResource(resourceName);
			if (resource == null)
				return;
			item.setIcon(new ImageIcon(resource));
		} catch (Exception e) {
			Logger2.log(30000, this, unnamed.D.k("") + resourceName + unnamed.D.k(""));
		}
	}

	/**
	 * Caches the icon found at the given path on the server and sets it on the
	 * menu item, if one is given
	 */
	private void setMenuIcon(JMenuItem item, String iconPath) {
		try {
			String iconUrl = connection.getBaseUrl().toString() + iconPath;
			URL url = new URL(iconUrl);
			IconCache.getInstance().addIcon(url);
			if (item == null)
				return;
			item.setIcon(IconCache.getInstance().getIcon(EMPTY_ROOT + iconPath));
		} catch (Exception e) {
			Logger2.log(30000, this, unnamed.D.k("") + iconPath + unnamed.D.k(""));
		}
	}

	/**
	 * Builds the popup menu options.
	 * 
	 */
	private void buildContextMenu() {

		contextMenu = new JPopupMenu();

		// Cache the icons
		setMenuIcon(null, unnamed.D.k(""));
		setMenuIcon(null, unnamed.D.k(""));
		setMenuIcon(null, unnamed.D.k(""));

		// Edit the item's metadata
		renameMenuItem = new JMenuItem(unnamed.D.k(""));
		setMenuIcon(renameMenuItem, unnamed.D.k(""));
		renameMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				renameItem();
			}
		});

		// Show synchronization status
		JMenuItem menuItem = new JMenuItem(unnamed.D.k(""));
		setMenuIcon(menuItem, unnamed.D.k(""));
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startRefresh();
			}
		});

		// Add the items
		JMenuItem addMenuItem = new JMenuItem(unnamed.D.k(""));
		setMenuIcon(addMenuItem, unnamed.D.k(""));
		addMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseUploadFiles();
			}
		});

		// Add the Open option
		openItem = new JMenuItem(unnamed.D.k(""));
		setMenuIcon(openItem, unnamed.D.k(""));
		openItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openInBackground();
			}
		});

		// Revision option, its text is set when the menu is shown
		restoreItem = new JMenuItem(EMPTY_ROOT);
		setMenuIcon(restoreItem, unnamed.D.k(""));
		restoreItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showActionDialog(restoreItem.getText().equals(EMPTY_ROOT));
			}
		});

		// Prompt for a new name
		JMenuItem newNameItem = new JMenuItem(unnamed.D.k(""));
		setMenuIcon(newNameItem, unnamed.D.k(""));
		newNameItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				promptNewName();
			}
		});

		JMenuItem moveMenuItem = new JMenuItem(unnamed.D.k(""));
		setMenuIcon(moveMenuItem, unnamed.D.k(""));
		moveMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				moveItem();
			}
		});

		// Add sync to the menu
		JMenuItem file = new JMenuItem(unnamed.D.k(""));
		JMenuItem folder = new JMenuItem(unnamed.D.k(""));
		syncMenu = new JMenu(unnamed.D.k(""));
		syncMenu.add(file);
		syncMenu.add(folder);
		file.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				createItem(false);
			}
		});
		folder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				createItem(true);
			}
		});

		JMenuItem deleteMenuItem = new JMenuItem(unnamed.D.k(""));
		setMenuIcon(deleteMenuItem, unnamed.D.k(""));
		deleteMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				handleDeleteAction();
			}
		});

		JMenuItem copyMenuItem = new JMenuItem(unnamed.D.k(""));
		setMenuIcon(copyMenuItem, unnamed.D.k(""));
		copyMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				handleCopyAction();
			}
		});

		JMenuItem refreshMenuItem = new JMenuItem(unnamed.D.k(""));
		setMenuIcon(refreshMenuItem, unnamed.D.k(""));
		refreshMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				refreshAfterAction();
			}
		});

		// Create a new folder
		JMenuItem createFolderItem = new JMenuItem(unnamed.D.k(""));
		setMenuIcon(createFolderItem, unnamed.D.k(""));
		createFolderItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				createFolder();
			}
		});

		// Add a description to the item
		JMenuItem descriptionItem = new JMenuItem(unnamed.D.k(""));
		setMenuIcon(descriptionItem, unnamed.D.k(""));
		descriptionItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				setDescription();
			}
		});

		JMenuItem confirmItem = new JMenuItem(unnamed.D.k(""));
		setMenuIcon(confirmItem, unnamed.D.k(""));
		confirmItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				confirmAction();
			}
		});

		JMenuItem searchItem = new JMenuItem(unnamed.D.k(""));
		setMenuIcon(searchItem, unnamed.D.k(""));
		searchItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				searchNow();
			}
		});
		contextMenu.add(renameMenuItem);
		contextMenu.add(addMenuItem);
		contextMenu.add(menuItem);
		contextMenu.add(openItem);
		contextMenu.add(restoreItem);
		contextMenu.addSeparator();
		contextMenu.add(newNameItem);
		contextMenu.add(moveMenuItem);
		contextMenu.addSeparator();
		contextMenu.add(syncMenu);
		fileTable.setComponentPopupMenu(contextMenu);
		contextMenu.addSeparator();
		contextMenu.add(deleteMenuItem);
		contextMenu.add(copyMenuItem);
		contextMenu.add(refreshMenuItem);
		contextMenu.addSeparator();
		contextMenu.add(createFolderItem);
		contextMenu.add(descriptionItem);
		contextMenu.add(confirmItem);
		contextMenu.addSeparator();
		contextMenu.add(searchItem);
		contextMenu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				updateMenuState(e);
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	/**
	 * Updates the state of different menu items on the context menu
	 */
	protected void updateMenuState(PopupMenuEvent e) {

		openItem.setEnabled(true);

		// Enable or disable the sync menu based on the user settings
		syncMenu.setEnabled(connection.getUserSettings().isSyncEnabled());

		// Cannot open multiple items
		if (fileTable.getSelectedRowCount() != 1) {
			openItem.setEnabled(false);
			return;
		}
		int row = fileTable.getSelectedRow();

		// Cannot open a folder
		openItem.setEnabled(!fileTable.isFolder(row));

		// Enable the rename item based on the user settings
		renameMenuItem.setEnabled(connection.getUserSettings().isMetadataEnabled());

		// Show the revision item only when versioning is enabled
		if (!connection.getUserSettings().isVersioningEnabled()) {
			restoreItem.setVisible(false);
		} else {
			int vLevel = fileTable.getVersionFlags(row);
			if (vLevel == 0) {
				restoreItem.setText(EMPTY_ROOT);
				restoreItem.setVisible(true);
			} else if ((vLevel & 0x1) == 1) {
				restoreItem.setText(EMPTY_ROOT);
				restoreItem.setVisible(true);
			} else if ((vLevel & 0x2) == 2) {
				restoreItem.setText(EMPTY_ROOT);
				restoreItem.setVisible(false);
			}
		}

		// Reset the last click time
		lastClickTime = 0;
	}

	/**
	 * Checks the synchronization state of the selected items on a background
	 * thread.
	 */
	private void startRefresh() {
		Runnable r = new Runnable() {
			public void run() {
				syncSelected();
			}
		};
		statusBar.showMessage(unnamed.D.k(""));
		new Thread(r).start();
	}

	/**
	 * Collects the selected items, including the files of selected folders,
	 * and shows the progress dialog for them
	 * 
	 */
	private void syncSelected() {
		if (progressDialog != null)
			progressDialog.dispose();
		progressDialog = new ProgressDialog(SwingUtilities.getWindowAncestor(this), parentContainer, this, true,
				connection == null ? null : connection.getServiceUrl(false));
		progressDialog.setIconVisible(transferMode);

		// Compute extended information like number of items etc.
		boolean alreadyUploaded = false;
		pendingItems.clear();
		final int selectionCount = fileTable.getSelectedRowCount();
		int[] selectedIndices = fileTable.getSelectedRows();
		for (int i = 0; i < selectedIndices.length; i++) {
			if (LocalFileIndex.getInstance().contains(fileTable.getItemName(selectedIndices[i]), connection.getServiceUrl(false), false)) {
				alreadyUploaded = true;
			}

			// If the user selected a folder, then we need to find every file
			// that is in that folder.
			if (fileTable.isFolder(selectedIndices[i])) {
				syncFolderRecursive(getSelectedServer(), pathField.getText(), fileTable.getItemName(selectedIndices[i]));
			}
		}
		final boolean xalreadyUploaded = alreadyUploaded;
		Runnable r = new Runnable() {
			public void run() {
				progressDialog.showModal(selectionCount + pendingItems.size(), xalreadyUploaded);
			}
		};
		statusBar.showMessage(EMPTY_ROOT);
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/**
	 * Adds the files of the given remote folder and of its subfolders to the
	 * pending items.
	 */
	private void syncFolderRecursive(String serverName, String path, String folderName) {
		HttpClient connector = new HttpClient(sessionId);
		Map<String, String> params = buildRequestParams(4, false);
		if (path.length() > 0)
			if (path.charAt(0) != '/')
				path = EMPTY_SEPARATOR + path;
		String finalPath = joinPath(path, folderName);
		params.put(unnamed.D.k(""), serverName + unnamed.D.k(""));
		params.put(unnamed.D.k(""), finalPath == null ? EMPTY_ROOT : finalPath);
		params.put(unnamed.D.k(""), EMPTY_ROOT);
		Logger2.log(10000, this, unnamed.D.k("") + path + unnamed.D.k("") + folderName + unnamed.D.k(""));
		try {
			String response = connector.readText(connection.getServiceUrl(true), params, EMPTY_ROOT);
			Logger2.log(10000, this, response);
			ServerResponse serverResponse = new ServerResponse(response);
			if (serverResponse.getCommand() == 4) {
				List<RemoteFile> items = serverResponse.getItems();
				for (int i = 0; i < items.size(); i++) {
					String fullItemPath = joinPath((items.get(i)).getPath(), (items.get(i)).getName());

					// If the item is a folder, then process it recursively
					if ((items.get(i)).isFolder()) {
						Logger2.log(10000, this, unnamed.D.k("") + fullItemPath);
						syncFolderRecursive(serverName, fullItemPath, EMPTY_ROOT);
					} else {
						Logger2.log(10000, this, unnamed.D.k("") + fullItemPath);
						pendingItems.add(items.get(i));
					}
				}
			}
		} catch (IOException ex) {
			Logger2.log(40000, this, unnamed.D.k("") + ex.getMessage());
		}
	}

	/**
	 * Asks for the options and sends the create-item command for the selected
	 * items or the current folder.
	 * 
	 * @param isFolder
	 *            Whether the item is created for the current folder
	 */
	private void createItem(boolean isFolder) {
		if (fileTable.getSelectedRowCount() == 0 && !isFolder) {
			showInfo(unnamed.D.k(""));
			return;
		}
		SettingsDialog backupOptionsDialog = new SettingsDialog(SwingUtilities.getWindowAncestor(this), parentContainer, isFolder);
		if (isFolder)
			backupOptionsDialog.setComment(connection.getUserSettings().getFolderComment());
		else
			backupOptionsDialog.setComment(connection.getUserSettings().getFileComment());
		BackupSettings options;
		if ((options = backupOptionsDialog.showDialog()) == null)
			return;
		String serverName = getSelectedServer();
		if (serverName == null || serverName.length() == 0)
			return;

		FileUtils.setWaitCursor(parentContainer, true);
		Map<String, String> params = buildRequestParams(10, false);
		params.put(unnamed.D.k(""), serverName + unnamed.D.k(""));
		params.put(unnamed.D.k(""), pathField.getText());
		params.put(unnamed.D.k(""), options.getTitle());
		params.put(unnamed.D.k(""), options.getDescription());
		params.put(unnamed.D.k(""), options.getChangeMode());
		params.put(unnamed.D.k(""), options.getSchedule());
		params.put(unnamed.D.k(""), options.getDrive());
		params.put(unnamed.D.k(""), String.valueOf(options.getVersionCount()));
		params.put(unnamed.D.k(""), String.valueOf(options.getAlarm()));
		params.put(unnamed.D.k(""), String.valueOf(isFolder));
		params.put(unnamed.D.k(""), String.valueOf(options.getItemCount()));
		params.put(EMPTY_ROOT, options.getLabel());
		ServerResponse resp = sendAction(10, params, false);
		if (resp == null)
			return;
		if (resp.getCommand() == 10) {
			String reply = resp.getStatus();
			TextUtils.check(reply, unnamed.D.k(""));
			String setupFile = resp.extract(unnamed.D.k(""), unnamed.D.k(""));
			if (setupFile != null && setupFile.length() > 0) {
				Logger2.log(20000, this, setupFile);
				String[] options2 = { unnamed.D.k(""), unnamed.D.k("") };
				String message = unnamed.D.k("") + reply + unnamed.D.k("");
				boolean doLaunch = FileUtils.askOption(this, unnamed.D.k(""), message, options2);
				if (doLaunch) {
					FileUtils.launch(setupFile);
				}
			} else {
				showAlert(unnamed.D.k("") + reply + unnamed.D.k(""));
			}
		} else {
			showStatusOnEdt(EMPTY_ROOT);
			showInfo(EMPTY_ROOT);
		}
	}

	/**
	 * Sends a request to the server to log the transfer information that is
	 * passed in.
	 * 
	 */
	private void logTransfer(boolean isStart, boolean isBackup, boolean status, String serverName, String topFolder,
			String itemName, long transferTime) {
		Map<String, String> params = buildRequestParams(19, remoteMode);
		params.put(unnamed.D.k(""), serverName + unnamed.D.k(""));
		params.put(unnamed.D.k(""), topFolder == null ? EMPTY_ROOT : topFolder);
		params.put(unnamed.D.k(""), itemName == null ? EMPTY_ROOT : itemName);
		params.put(unnamed.D.k(""), isBackup ? unnamed.D.k("") : unnamed.D.k(""));
		params.put(unnamed.D.k(""), isStart ? unnamed.D.k("") : unnamed.D.k(""));
		params.put(unnamed.D.k(""), status ? unnamed.D.k("") : unnamed.D.k(""));
		params.put(unnamed.D.k(""), "" + transferTime);
		String response;
		try {
			HttpClient connector = new HttpClient(sessionId);
			response = connector.readText(connection.getServiceUrl(true), params, EMPTY_ROOT);
			Logger2.log(10000, this, response);
			ServerResponse serverResponse = new ServerResponse(response);

			if (serverResponse.getCommand() == 19) {
			} else if (serverResponse.getCommand() == 2) {
				showInfo(unnamed.D.k(""));
				showStatusOnEdt(EMPTY_ROOT);
			} else {
				showInfo(EMPTY_ROOT);
				showStatusOnEdt(EMPTY_ROOT);
			}
		} catch (IOException e) {
			showStatusOnEdt(EMPTY_ROOT);
			showInfo(unnamed.D.k("") + e.getMessage());
		}
	}

	/**
	 * Fetches the attributes of the given item on a background thread
	 * 
	 */
	private void downloadInBackground(final String path, final boolean showDialog) {
		if (!connection.getUserSettings().isMetadataEnabled())
			return;
		final long xstamp = lastClickTime;
		Runnable r = new Runnable() {
			public void run() {
				fetchAndShowDialog(path, showDialog, xstamp);
			}
		};
		new Thread(r).start();
	}

	private void fetchAndShowDialog(String path, boolean grr, long xStamp) {
		String selectedServer = getSelectedServer();
		if (selectedServer == null || selectedServer.length() == 0)
			return;
		HttpClient connector = new HttpClient(sessionId);
		Map<String, String> params = buildRequestParams(17, false);
		params.put(unnamed.D.k(""), selectedServer + unnamed.D.k(""));
		params.put(unnamed.D.k(""), path == null ? EMPTY_ROOT : path);
		params.put(unnamed.D.k(""), String.valueOf(grr));
		try {
			String response = connector.readText(connection.getServiceUrl(true), params, EMPTY_ROOT);
			Logger2.log(10000, this, response);
			ServerResponse serverResponse = new ServerResponse(response);
			if (serverResponse.getCommand() == 17) {
				if (serverResponse.getStatus().equalsIgnoreCase(EMPTY_ROOT)) {
					FileUtils.sleep(1000);

					// Check if this request is still the latest one
					if (xStamp != lastClickTime)
						return;

					promptDialog = new MessageDialog(SwingUtilities.getWindowAncestor(this), true, 0);
					promptDialog.display(serverResponse.getParameter(unnamed.D.k("")));
				} else {
					if (promptDialog != null)
						promptDialog.display(EMPTY_ROOT);
				}
			} else {
				showStatusOnEdt(EMPTY_ROOT);
				showInfo(EMPTY_ROOT);
			}
		} catch (IOException e) {
			showStatusOnEdt(EMPTY_ROOT);
			showInfo(unnamed.D.k("") + e.getMessage());
		}
	}

	/**
	 * Adds a node with a placeholder child to the given node for each folder
	 * in the list of items.
	 * 
	 */
	private void addChildNodes(DefaultMutableTreeNode node, List<RemoteFile> items) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isFolder() && !items.get(i).getName().equals(EMPTY_ROOT)) {
				DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(items.get(i).getName());
				newNode.add(new DefaultMutableTreeNode(EMPTY_ROOT));
				node.add(newNode);
			}
		}
	}

	/**
	 * Adds a folder node with the given name to the selected tree node unless
	 * it already exists.
	 * 
	 * @param path The folder name
	 */
	private void addChildNode(String path) {
		List<RemoteFile> items = new ArrayList<RemoteFile>();
		RemoteFile item = new RemoteFile();
		item.setFolder(true);
		item.setName(path);
		items.add(item);

		DefaultMutableTreeNode node = nodeAtPath(folderTree.getSelectionPath());
		if (node == null)
			return;
		Enumeration<?> e = node.children();
		while (e.hasMoreElements()) {
			if (e.nextElement().toString().equals(path))
				return;
		}
		addChildNodes(node, items);
	}

	/*
	 * Replaces the tree root with a node for the given server and adds its
	 * folders
	 */
	private void addChildNodes(String rootPath, List<RemoteFile> items) {
		rootNode = new DefaultMutableTreeNode(ServerEntry.forName(rootPath));
		treeModel.setRoot(rootNode);
		addChildNodes(rootNode, items);
	}

	/**
	 * Rebuilds the tree for the root folder, otherwise fills the node of the
	 * given path if it has not been loaded yet
	 */
	private void updateTree(String serverName, List<RemoteFile> items, String path) {
		if (path.length() == 0 && (rootNode == null || rootNode.getChildCount() == 0)) {
			addChildNodes(serverName, items);
			treeModel.reload();
			return;
		}
		DefaultMutableTreeNode node = findNodeByPath(path);
		if (!isEmptyPlaceholder(node))
			return;
		node.removeAllChildren();
		addChildNodes(node, items);
		folderTree.updateUI();
	}

	/**
	 * Returns the node corresponding to the specified path
	 * 
	 */
	private DefaultMutableTreeNode findNodeByPath(String path) {
		if (path == null || path.length() == 0)
			return rootNode; // When the folder name is not specified select the
		// root folder
		CommandParser tokenizer = new CommandParser(path, EMPTY_ROOT);
		DefaultMutableTreeNode node = rootNode;
		for (int i = 0; i < tokenizer.countTokens(); i++) {
			String name = tokenizer.getToken(i);
			if (name.length() == 0)
				continue;
			Enumeration<?> e = node.children();
			while (e.hasMoreElements()) {
				DefaultMutableTreeNode newNode = (DefaultMutableTreeNode) e.nextElement();
				if (newNode.toString().equals(name)) {
					node = newNode;
					break;
				}
			}
		}
		if (node == rootNode)
			Logger2.log(40000, this, unnamed.D.k("") + path);
		return node;
	}

	/**
	 * Returns true when the node has only the placeholder child.
	 */
	private boolean isEmptyPlaceholder(MutableTreeNode node) {
		if (node.getChildCount() == 1 && node.getChildAt(0).toString().equals(EMPTY_PREFIX))
			return true;
		return false;
	}

	/**
	 * Loads the folder of the given tree path on a background thread.
	 */
	private void expandInBackground(final TreePath path) {
		Runnable r = new Runnable() {
			public void run() {
				navigateTo(path);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Loads the folder of a node that has not been loaded yet
	 * 
	 */
	public void treeWillExpand(TreeExpansionEvent evt) throws ExpandVetoException {
		TreePath path = evt.getPath();
		DefaultMutableTreeNode node = nodeAtPath(path);
		if (node == null)
			return;
		if (!isEmptyPlaceholder(node))
			return; // data already loaded
		expandInBackground(path);
	}

	public void treeWillCollapse(TreeExpansionEvent arg0) throws ExpandVetoException {
	}

	/**
	 * When the user clicks on a node in the tree it displays contents of the
	 * selected folder in the files view
	 * 
	 */
	public void valueChanged(TreeSelectionEvent arg0) {
		TreePath path = arg0.getNewLeadSelectionPath();
		expandInBackground(path);
	}

	/**
	 * Loads the folder corresponding to the selected node in the tree unless
	 * it is already shown.
	 * 
	 */
	private void navigateTo(TreePath selection) {
		if (folderTree.getSelectionPath() == null && selection == null)
			return;
		String path = treePathToString(selection);
		if (path.equals(pathField.getText()))
			return;
		String server = getSelectedServer();
		String filter = filterField.getText();
		loadFolder(server, path, filter, false);
	}

	/**
	 * Selects the tree node of the double-clicked folder; for other items it
	 * checks the synchronization state.
	 */
	private void selectRowPath(int rowNumber, int columnNumber) {
		if (!fileTable.isFolder(rowNumber) || fileTable.getSelectedRowCount() != 1) {
			startRefresh();
			return;
		}
		String selItem = fileTable.getItemName(rowNumber);
		String fullPath = null;
		if (selItem.equals(EMPTY_ROOT)) {
			File file = new File(pathField.getText());
			fullPath = file.getParent();
			if (OperatingSystem.isWindows()) {
				fullPath = FileUtils.replace(fullPath, unnamed.D.k(""), EMPTY_ROOT);
			}
		} else {
			fullPath = pathField.getText() + EMPTY_SEPARATOR + selItem;
		}

		DefaultMutableTreeNode node = findNodeByPath(fullPath);
		if (node != null) {
			TreePath tp = new TreePath(node.getPath());
			folderTree.setSelectionPath(tp);
		}
	}

	@Override
	public void setBusy(boolean isBusy) {
		Runnable r = new Runnable() {
			public void run() {
				uploadFiles(isBusy);
				progressDialog.setVisible(false);
			}
		};
		FileUtils.setWaitCursor(parentContainer, true);
		cancelled = false;
		Thread t = new Thread(r);
		t.start();
	}

	@Override
	public void startDownload(String topFolder, boolean doResume) {
		Runnable r = new Runnable() {
			public void run() {
				uploadEntries(topFolder, doResume);
				progressDialog.setVisible(false);
			}
		};
		cancelled = false;
		new Thread(r).start();
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public int validate(AppletSettings anotherConnection) {
		connection = anotherConnection; // Update the connection
		HttpClient connector = new HttpClient();
		Map<String, String> params = buildRequestParams(3, remoteMode);
		try {
			String response = connector.readText(connection.getServiceUrl(true), params, EMPTY_ROOT);
			ServerResponse rsp = new ServerResponse(response);
			if (rsp.getCommand() == 3)
				return 3;
			if (rsp.getCommand() == 2)
				return 1;
			Logger2.log(40000, this, unnamed.D.k(""));
			return 0;
		} catch (IOException e) {
			Logger2.log(40000, this, unnamed.D.k("") + e.getMessage());

		}
		return 0;
	}

	/**
	 * Cancels the running transfer
	 * 
	 */
	@Override
	public void refresh() {
		cancelled = true;
	}

	protected void checkServerCapabilities() {

		// Only the remote mode uses the sync client
		if (!remoteMode)
			return;

		// Read the sync client settings from the server
		port = 0;
		transferMode = 0;
		String url = connection.getServiceUrl(true) + unnamed.D.k("");
		try {
			String response = FileUtils.readUrl(url, 10000);
			XmlConfig config = new XmlConfig(response);
			if (config.isValid()) {
				int serverPort;
				if ((serverPort = FileUtils.parseInt(config.getValue(EMPTY_ROOT), 0)) > 0) {
					port = serverPort;
					transferMode = config.getValue(EMPTY_ROOT).equalsIgnoreCase(unnamed.D.k("")) ? 1 : 2;
					chunkSize = FileUtils.parseInt(config.getValue(EMPTY_ROOT), 0);
					chunkTimeout = FileUtils.parseInt(config.getValue(EMPTY_ROOT), 0);
					secureFlag = config.getValue(EMPTY_ROOT).equalsIgnoreCase(unnamed.D.k(""));
					int status = new FileSyncClient(connection.getBaseUrl().getHost(), serverPort).testConnection(
							connection.getBaseUrl().getHost(), serverPort, transferMode == 1);
					if (status == 0)
						transferMode = 0;
					else if (status == 1)
						transferMode = 2;
					else if (status == 3)
						transferMode = 1;
				}
				return;
			}
			Logger2.log(20000, this, unnamed.D.k(""));
		} catch (ProcessingException e) {
			Logger2.log(20000, this, unnamed.D.k(""));
		}
	}

	/**
	 * Loads the current server settings
	 */
	private void loadSettings() {
		HttpClient connector = new HttpClient(sessionId);
		Map<String, String> params = buildRequestParams(16, false);
		try {
			String response = connector.readText(connection.getServiceUrl(true), params, EMPTY_ROOT);
			Logger2.log(10000, this, response);
			ServerResponse resp = new ServerResponse(response);
			if (resp.getCommand() != 16)
				return;
			connection.getUserSettings().setFolderComment(resp.getParameter(unnamed.D.k("")));
			connection.getUserSettings().setFileComment(resp.getParameter(unnamed.D.k("")));
			connection.getUserSettings().setVersioningEnabled(resp.getParameter(unnamed.D.k("")).equals(unnamed.D.k("")));
			connection.getUserSettings().setMetadataEnabled(resp.getParameter(EMPTY_ROOT).equals(unnamed.D.k("")));
			connection.getUserSettings().setSyncEnabled(resp.getParameter(unnamed.D.k("")).equalsIgnoreCase(unnamed.D.k("")));
			connection.getUserSettings().setNotice(resp.getParameter(unnamed.D.k("")));
			return;
		} catch (IOException e) {
		}
	}

	/**
	 * Displays the notice, if any
	 */
	private void showNotice() {
		final String notice = connection.getUserSettings().getNotice();
		if (notice == null || notice.trim().length() == 0)
			return;
		Runnable r = new Runnable() {
			public void run() {
				FileUtils.sleep(3000);
				new MessageDialog(SwingUtilities.getWindowAncestor(FileBrowserPanel.this), true, 5000).display(notice);
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Creates a progress dialog in the background and disposes it right away
	 */
	private void preloadProgressDialog() {
		Runnable r = new Runnable() {
			public void run() {
				new ProgressDialog(SwingUtilities.getWindowAncestor(FileBrowserPanel.this), parentContainer,
						FileBrowserPanel.this, true, connection == null ? null : connection.getServiceUrl(false)).dispose();
			}
		};
		new Thread(r).start();
	}

	/**
	 * Joins the path and the folder name with a single separator
	 * 
	 */
	private String joinPath(String path, String folderName) {
		if (path == null)
			path = EMPTY_ROOT;
		if (folderName == null)
			folderName = EMPTY_ROOT;
		if (path.length() > 0)
			if (path.charAt(0) != '/')
				path = EMPTY_SEPARATOR + path;
		String nonNull = path;
		if (folderName.startsWith(EMPTY_SEPARATOR))
			folderName = folderName.substring(1);
		if (!nonNull.endsWith(EMPTY_SEPARATOR) && !folderName.startsWith(EMPTY_SEPARATOR))
			nonNull += EMPTY_SEPARATOR;

		return nonNull + folderName;
	}
}
