package com.velronia.wefmanager.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.net.DownloadListener;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Platform;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.udpft.UdpSender;
import com.velronia.udpft.UftException;
import com.velronia.wefmanager.upload.FileUploader;
import com.velronia.wefmanager.upload.UploadControl;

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
import javax.swing.tree.TreeSelectionModel;

import unnamed.StringDecoder;

public class SynaManClientPanel extends JPanel implements
		FileDropListener, 
		TreeSelectionListener, 
		DownloadListener,
		UploadControl, 
		TransferListener, 
		ModifiedFileHandler, 
		TreeWillExpandListener,
		CredentialValidator {
	private static final long serialVersionUID = 1L;
	private static final String GARBAGE_NODE = "";

	private static final String CAPTION_RELEASE_LOCK = ""; //$NON-NLS-1$
	private static final String CAPTION_LOCK_FILE = ""; //$NON-NLS-1$
	private static final String SERVER_DID_NOT_RESPOND_EXPECTEDLY = ""; //$NON-NLS-1$
	
	private AuthTicket parameters;
	private Container papa;
	private boolean downloadAborted;
	private String httpSessionID;
	private boolean isApplication;
	private JPopupMenu ppmFilesGrid;
	private StatusWindow statusWindow;
	private DndJTree trvFolders;
	private TipWindow tipWindow;
	private DownloadUploadDialog downloadDlg;
	private DefaultMutableTreeNode topTreeNode;
	private DefaultTreeModel trvMainModel;
	private JMenuItem ppmAddNote;
	private JTextField txtPath;
	private JTextField txtFilter;
	private Vector<FolderOption> availableFolders;
	private JComboBox<FolderOption> cmbAvailableFolders; // I prepend 'cmb' to the drop down combo boxes
	private FilesTable grdFiles;
	private JMenu smPublicLinks;
	private JMenuItem ppmLockFile, ppmModify;
	private List<File> uploadFileList;
	private List<FileEntry> additionalDownloadableFiles = new ArrayList<FileEntry>();
	private File startingFolderForUpload; // When file(s)/folder(s) are dropped, this variable holds the starting folder
	private TransferStats activeTransferParamHolder = new TransferStats();
	private int acceleratedPort;
	private boolean acceleratedPortEncrypted;
	private int acceleratedProtocolSupport;
	private int acceleratedProtoSleepTime, acceleratedProtoSleepIteration;
	private long lastGridClickTime;
	private FlowLayout oneFlowLayout = new FlowLayout();

	/**
	 * Constructor
	 * @param owner the container to which this GUI will be added - needed for centering and managing modality of dialog boxes
	 * @param isApplication if true, then, the client is an application. Otherwise, it is a browser applet
	 */
	public SynaManClientPanel(Container owner, boolean isApplication) {
		availableFolders = new Vector<FolderOption>();
		cmbAvailableFolders = new JComboBox<FolderOption>(availableFolders);
		grdFiles = new FilesTable(this);
		trvMainModel = new DefaultTreeModel(topTreeNode);
		txtFilter = new JTextField("");
		txtPath = new JTextField("");
		uploadFileList = new ArrayList<File>();
		papa = owner;
		this.isApplication = isApplication;
		trvFolders = new DndJTree(trvMainModel, this);
		statusWindow = new StatusWindow(SwingUtilities.getWindowAncestor(SynaManClientPanel.this));
	}

	/**
	 * Used to fetch configuration information from the server 
	 */
	private void fetchConfiguration() {
		HttpClient client = new HttpClient(httpSessionID);
		int cmdNumber = 16;
		Map<String, String> params = createPostParameters(cmdNumber, false);

		try {
			String response = client.fetchString(parameters.getBaseUrlString(true), params, ""); //$NON-NLS-1$
			LoggingFW.log(10000, this, response); 
			XmlResponse xmlResponse = new XmlResponse(response);
			if (xmlResponse.getStatusCode() == cmdNumber) {
				parameters.getRequestHeaders().setSubject(xmlResponse.getPayloadValue(StringDecoder.decode("")));
				parameters.getRequestHeaders().setPassword(
						xmlResponse.getPayloadValue(StringDecoder.decode("")));
				
				parameters.getRequestHeaders().setUseProxy(xmlResponse.getPayloadValue(StringDecoder.decode(""))
						.equals(StringDecoder.decode("")));  
				
				parameters.getRequestHeaders().setPublicLinkEnabled(xmlResponse.getPayloadValue("")
					.equals(StringDecoder.decode("")));
				
				parameters.getRequestHeaders().setLockEnabled(xmlResponse.getPayloadValue(StringDecoder.decode(""))
					.equalsIgnoreCase(StringDecoder.decode("")));

				parameters.getRequestHeaders().setPort(xmlResponse.getPayloadValue(StringDecoder.decode("")));
			}
		} catch (IOException e) {
			// The configuration keeps its current values
		}
	}

	/**
	 * Adds a folder to download queue. The whole folder tree is added to the queue
	 * @param basePathOfFileDirectory the parent path of the file or the directory
	 * @param nameOfFileOrDirectory name of the file or folder to be downloaded.  
	 */
	private void addFolderForDownload(String mountingPoint, String basePathOfFileDirectory, String nameOfFileOrDirectory) {
		HttpClient client = new HttpClient(httpSessionID);
		int cmdNumber = 4;
		Map<String, String> params = createPostParameters(cmdNumber, false);

		if (basePathOfFileDirectory.length() > 0 && basePathOfFileDirectory.charAt(0) != '/') {
			basePathOfFileDirectory = "" + basePathOfFileDirectory;
		}
		String path = buildFullPath(basePathOfFileDirectory, nameOfFileOrDirectory);

		params.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode(""));
		params.put(StringDecoder.decode(""), path == null ? "" : path);
		params.put(StringDecoder.decode(""), ""); //$NON-NLS-1$

		LoggingFW.log(10000, this, StringDecoder.decode("") + basePathOfFileDirectory + StringDecoder.decode("") + nameOfFileOrDirectory + StringDecoder.decode("")); 

		try {
			String response = client.fetchString(parameters.getBaseUrlString(true), params, ""); //$NON-NLS-1$
			LoggingFW.log(10000, this, response);
			XmlResponse xmlResponse = new XmlResponse(response);
			if (xmlResponse.getStatusCode() == cmdNumber) {
				List<FileEntry> list = xmlResponse.getFileInfos();
				for (int i=0; i<list.size(); i++) {
					String sourcePath = buildFullPath(list.get(i).getBasePath(), list.get(i).getFileName()); 
					if (list.get(i).isFolder()) {
						LoggingFW.log(10000, this, StringDecoder.decode("") + sourcePath); 
						addFolderForDownload(mountingPoint, sourcePath, ""); // Recursive call //$NON-NLS-1$
					} else {
						LoggingFW.log(10000, this, StringDecoder.decode("") + sourcePath);
						additionalDownloadableFiles.add(list.get(i));
					}
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); 
		}
	}

	/**
	 * @param fullPath - aggregate top source path and relative part that may contain additional folders
	 * @param fileDirectoryName
	 * @return full path
	 */
	private String buildFullPath(String fullPath, String fileDirectoryName) {
		if (fullPath == null) {
			fullPath = ""; 
		}
		if (fileDirectoryName == null) {
			fileDirectoryName = ""; 
		}

		if (fullPath.length() > 0 && fullPath.charAt(0) != '/') {
			fullPath = "" + fullPath; 
		}
		
		if (fileDirectoryName.startsWith("")) { //$NON-NLS-1$
			fileDirectoryName = fileDirectoryName.substring(1); 
		}

		if (!fullPath.endsWith("") && !fileDirectoryName.startsWith("")) { //$NON-NLS-1$
			fullPath = fullPath + "" + fileDirectoryName; //$NON-NLS-1$
		} else {
			fullPath = fullPath + fileDirectoryName;
		}
		return fullPath;
	}

	/**
	 * Sets the icon for the tree by calling setCellRender and instantiating FileTreeRenderer.java 
	 */
	private void assignTreeNodeIcon() {
		FileTreeRenderer renderer = new FileTreeRenderer(parameters.getBaseUrl().toString() + StringDecoder.decode("")); 
		trvFolders.setCellRenderer(renderer);
	}

	/**
	 * Displays the configured tip after a short delay, if there is one
	 */
	private void displayTipAfter5Seconds() {
		final String tip = parameters.getRequestHeaders().getPassword();
		if (tip == null || tip.trim().length() == 0) {
			return;
		}
		
		Runnable r = new Runnable() {
			public void run() {
				FileUtil2.sleep(3000);
				TipWindow tipWindow = new TipWindow(SwingUtilities.getWindowAncestor(SynaManClientPanel.this), true, 5000);
				tipWindow.showMessage(tip);
			}
		};

		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * @param auth specifies the security needed to access the server
	 * @param isApplication is true if this is a program. Otherwise, it is an applet
	 */
	public void initialize(AuthTicket auth, boolean isApplication) {
		parameters = auth;
		if (isApplication) {
			httpSessionID = auth.getSessionToken();
		}

		createControls();
		
		grdFiles.setShowVerticalLines(true);
		grdFiles.setShowHorizontalLines(false);
		grdFiles.setGridColor(new Color(240, 240, 240));
		
		trvFolders.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		trvFolders.setShowsRootHandles(true);
		trvFolders.addTreeWillExpandListener(this);
		trvFolders.addTreeSelectionListener(this);

		GraphicsEnvironment lEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice defaultDevice = lEnv.getDefaultScreenDevice();
		int width = defaultDevice.getDisplayMode().getWidth();
		int height = defaultDevice.getDisplayMode().getHeight();

		if (width > 900) {
			setPreferredSize(new Dimension(900, 500));
		} else {
			setPreferredSize(new Dimension(width - 100, height - 100));
		}
	}

	/**
	 * Fetches the available folders for the root of the tree
	 */
	private void fetchAvailableMountingPoints() {
		availableFolders.clear();

		HttpClient client = new HttpClient(httpSessionID);
		int cmdNumber = 3;
		Map<String, String> params = createPostParameters(cmdNumber, isApplication);

		try {
			String response = client.fetchString(parameters.getBaseUrlString(true), params, ""); //$NON-NLS-1$
			if (isApplication) {
				// Retrieve session ID back from the server to be used in subsequent calls
				httpSessionID = client.getCookie();
			}
			LoggingFW.log(10000, this, response);
			XmlResponse xmlResponse = new XmlResponse(response);
			if (xmlResponse.getStatusCode() == cmdNumber) {
				availableFolders.addAll(xmlResponse.getPermissions());
			} else if (xmlResponse.getStatusCode() == 2) {
				displayError(StringDecoder.decode(""));
				showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			} else {
				displayError(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
				showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			}
		} catch (IOException e) {
			showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			displayError(StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Utility - displays status of top-level ui in single place
	 * @param s status to be displayed
	 */
	private void showStatus(final String s) {
		Runnable r = new Runnable() {
			public void run() {
				statusWindow.showMessage(s);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Displays error messages in a single location
	 * @param s
	 */
	private void displayError(final String s) {
		Runnable r = new Runnable() {
			public void run() {
				FileUtils.showErrorMessage(getParent(), s);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Displays messages in a single location
	 * @param s
	 */
	private void displayMessage(final String s) {
		Runnable r = new Runnable() {
			public void run() {
				FileUtil2.showMessage(getParent(), s);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
	
	/**
	 * Fetches available mounting points and other configuration parameters from the server
	 */
	public void connectToServer() {
		Runnable r = new Runnable() {
			public void run() {
				assignTreeNodeIcon();

				// Download icons used in the tree and the files grid
				downloadOtherIcons();
				fetchAvailableMountingPoints();
				fetchConfiguration();
				// Explicitly select the first item so that its contents get loaded
				if (cmbAvailableFolders.getModel().getSize() > 0) {
					cmbAvailableFolders.setSelectedIndex(0); 
				}
				checkForAcceleratedProtocol();
				
				String password = System.getProperty(StringDecoder.decode(""), ""); //$NON-NLS-1$
				if (password.equals(StringDecoder.decode(""))) { //$NON-NLS-1$
					displayTipAfter5Seconds();
				}
			}
		};

		showStatus(StringDecoder.decode("")); //$NON-NLS-1$
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Loads other classes that are used. This method starts a separate thread so that
	 * the dialog appears faster later on.
	 */
	private void loadOtherClasses() {
		Runnable runnable = new Runnable() {
			public void run() {
				DownloadUploadDialog dlg = new DownloadUploadDialog(SwingUtilities.getWindowAncestor(SynaManClientPanel.this), papa, SynaManClientPanel.this, true, parameters == null ? null : parameters.getBaseUrlString(false));
				dlg.dispose();
			}
		};

		Thread t = new Thread(runnable);
		t.start();
	}

	/**
	 * Implementation of TreeWillExpandListener. When an user clicks on a folder, 
	 * we get a chance to populate the sub-branch
	 */
	@Override
	public void treeWillExpand(TreeExpansionEvent ev) throws ExpandVetoException {
		TreePath tp = ev.getPath();
		DefaultMutableTreeNode node = getNodeFromPath(tp);
		
		// Only nodes that have not been populated yet are fetched
		if (node == null || !isChildGarbage(node)) {
			return; 
		}

		handleTreeClickedMT(tp);
	}

	/**
	 * Implementation of TreeWillExpandListener. Ignored this
	 */
	@Override
	public void treeWillCollapse(TreeExpansionEvent arg0) throws ExpandVetoException {
	}

	/**
	 * Implementation of FileDropListener interface. Several files get dropped as one set
	 * and we do not want to start the upload till all of the files have been dropped - so, we 
	 * save the reference to the file in a list and call handleUploadFiles after the last element
	 * has been dropped
	 */
	@Override
	public void fileDroppedFromExplorer(Object dropTarget, File file, int index, int size) {
		if (size == 1) {
			uploadFileList = new ArrayList<File>();

			// Do this only for the first file of a group: the starting root is used
			// as reference for mapping the folder structure
			startingFolderForUpload = file.getParentFile();	
			FileUtil2.setWaitCursor(papa,true);
		}
		
		uploadFileList.add(file); 

		if (index == size) {
			Runnable r = new Runnable() {
				public void run() {
					handleUploadFilesAfterDropping();
				}
			};

			Thread t = new Thread(r);
			t.start();
		}
	}

	/**
	 * Starts the upload, after locking the screen and ensuring that none of the file(s)
	 * are locked
	 */
	public void handleUploadFilesAfterDropping() {
		Runnable r = new Runnable() {
			public void run() {
				analyzeUploadedFiles();
				uploadFiles();
				FileUtil2.setWaitCursor(papa,false);
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}	

	/**
	 * Updates/create the three main controls - tree, grid and the top combo-box based on the given data
	 * @param path
	 * @param sourcePath
	 * @param list
	 */
	private void fillControlsWithData(final String path, final String sourcePath, final List<FileEntry> list) {
		Runnable r = new Runnable() {
			public void run() {
				fillFilesInGrid(list);

				if (grdFiles.getRowCount() >= 1) {
					grdFiles.setRowSelectionInterval(0, 0);
				}
						
				txtPath.setText(path);
				grdFiles.getSelectionModel().setSelectionInterval(0, 0); 
				grdFiles.scrollRectToVisible(new Rectangle(grdFiles.getCellRect(0,0,true)));

				// Force repaint
				grdFiles.updateUI();
				
				fillTreeNodes(sourcePath, list, path);
				showStatus(""); //$NON-NLS-1$
				FileUtil2.setWaitCursor(papa,false);
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * @param sourcePath - mounting folder from which the entries for this node are fetched
	 * @param list - list containing files and folders
	 * @param path - path for which file and folder entries are displayed in the grid
	 */
	private void fillTreeNodes(String sourcePath, List<FileEntry> list, String path) {
		if (path.length() != 0 || (topTreeNode != null && topTreeNode.getChildCount() != 0)) {
			DefaultMutableTreeNode parentNode = getTreeNodeForGivenPath(path);
			if (isChildGarbage(parentNode)) {
				// Replace the placeholder child with the real sub-folders
				parentNode.removeAllChildren();
				fillSecondaryTreeNode(parentNode, list);
				trvFolders.updateUI();
			}
		} else {
			// Empty tree: build it from the top
			fillTopMostTreeNode(sourcePath, list);
			trvMainModel.reload();
		}
	}

	/**
	 * @param topMostPath where the files are located
	 * @param list list of files to put in the tree
	 */
	private void fillTopMostTreeNode(String topMostPath, List<FileEntry> list) {
		topTreeNode = new DefaultMutableTreeNode(FolderOption.displayName(topMostPath));
		trvMainModel.setRoot(topTreeNode);
		fillSecondaryTreeNode(topTreeNode, list);
	}
	
	/**
	 * This method does not interact with servers - there's no downloading or uploading in this method
	 * @param node node to fill with entries
	 * @param list list containing list of files and folders
	 */
	private void fillSecondaryTreeNode(DefaultMutableTreeNode node, List<FileEntry> list) {
		for (int k=0; k<list.size(); k++) {
			if (list.get(k).isFolder() && !list.get(k).getFileName().equals("")) { //$NON-NLS-1$
				DefaultMutableTreeNode child = new DefaultMutableTreeNode(list.get(k).getFileName());
				child.add(new DefaultMutableTreeNode(GARBAGE_NODE));
				node.add(child);
			}
		}
	}

	/**
	 * @param node TreeNode to check
	 * @return whether the only child is the placeholder that marks a not yet populated node
	 */
	private boolean isChildGarbage(MutableTreeNode node) {
		return (node.getChildCount() == 1 && node.getChildAt(0).toString().equals(GARBAGE_NODE)); 
	}

	/**
	 * Triggered when user clicks on an entry in the tree. This method retrieves the contents of the 
	 * folder and fill the grid with those.
	 * @param ev info of the control that was clicked
	 */
	@Override
	public void valueChanged(TreeSelectionEvent ev) {
		TreePath tp = ev.getNewLeadSelectionPath();
		handleTreeClickedMT(tp);
	}

	/**
	 * @param tp path to the folder that was clicked; it is handled on a separate thread
	 */
	private void handleTreeClickedMT(final TreePath tp) {
		Runnable runnable = new Runnable() {
			public void run() {
				handleTreeClicked(tp);
			}
		};

		Thread t = new Thread(runnable);
		t.start();
	}

	private void handleTreeClicked(TreePath tp) {
		if (trvFolders.getSelectionPath() == null && tp == null) {
			return;
		}

		String newPath = extractFolderPathFromTreePath(tp);
		if (newPath.equals(txtPath.getText())) {
			return; // Nothing changed
		}

		fillFiles(getSelectedMountingPoint(), newPath, txtFilter.getText(), false);
	}

	/**
	 * Extracts path from the given tree path, skipping the root node
	 * @param tp tree path to extract name from
	 * @return string containing the name extracted from tree
	 */
	private String extractFolderPathFromTreePath(TreePath tp) {
		String newPath;

		if (tp == null) {
			return ""; 
		}
		
		Object comps[] = tp.getPath();
		if (comps.length == 0) {
			return ""; 
		}

		StringBuffer sb = new StringBuffer();
		for (int i=1; i<comps.length; i++) {
			sb.append("").append(comps[i].toString());
		}
		newPath = sb.toString();
		return newPath;
	}

	/**
	 * Utility to extract DefaultMutableTreeNode from TreePath object
	 * @param tp
	 * @return node corresponding to the specified treepath
	 */
	private DefaultMutableTreeNode getNodeFromPath(TreePath tp) {
		if (tp == null) {
			return null;
		}

		Object o = tp.getLastPathComponent();
		if (o == null) {
			return null;
		}

		if (o instanceof DefaultMutableTreeNode) {
			return (DefaultMutableTreeNode)o;
		}
		return null;
	}


	/**
	 * Fetches the note of the given file and shows it, unless the user clicked again in the meantime
	 */
	private void fetchAndDisplayNoteMT(final String path, final boolean alignTipAtBottom, final long clickTime) {
		String mountingPoint = getSelectedMountingPoint();
		if (mountingPoint == null || mountingPoint.length() == 0) {
			return;
		}

		HttpClient client = new HttpClient(httpSessionID);
		int cmdNumber = 17;
		Map<String, String> params = createPostParameters(cmdNumber, false);
		params.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode("")); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), path == null ? "" : path); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), alignTipAtBottom + ""); //$NON-NLS-1$
		try {
			String response = client.fetchString(parameters.getBaseUrlString(true), params, ""); //$NON-NLS-1$
			LoggingFW.log(10000, this, response);
			XmlResponse xmlResponse = new XmlResponse(response);
			if (xmlResponse.getStatusCode() == cmdNumber) {
				if (xmlResponse.getStatusMessage().equalsIgnoreCase("")) {
					// Wait for some time - if the user has clicked on another entry meanwhile,
					// we do not display the note
					FileUtil2.sleep(1000);
					if (clickTime != lastGridClickTime) {
						return;
					}
				
					tipWindow = new TipWindow(SwingUtilities.getWindowAncestor(SynaManClientPanel.this), true, 0);
					tipWindow.showMessage(xmlResponse.getPayloadValue(StringDecoder.decode("")));
				} else {
					// Remove any tip currently being displayed
					if (tipWindow != null) {
						tipWindow.showMessage(""); //$NON-NLS-1$
					}
				}
			} else {
				showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
				displayError(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			}
		} catch (IOException e1) {
			showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			displayError(StringDecoder.decode("") + e1.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Utility - strips the HTML body tags around the note
	 * @param tip extra HTML body tags to strip
	 * @return stripped string
	 */
	private String stripBodyTags(String tip) {
		String lowerTip = tip.toLowerCase();
		int pos1 = lowerTip.indexOf(StringDecoder.decode(""));
		int pos2 = lowerTip.indexOf(StringDecoder.decode("")); //$NON-NLS-1$

		return (pos1 > 0 && pos2 > 0) ? tip.substring(pos1 + StringDecoder.decode("").length(), pos2) : tip; //$NON-NLS-1$
	}
	
	/**
	 * When a new note has to be added to the files, the server can return a existing note, if any. If the note
	 * exists, it is displayed for the edit. Otherwise, a empty screen appears to get new note
	 */
	protected void addNewNote() {
		String mountingPoint = getSelectedMountingPoint();
		if (mountingPoint == null || mountingPoint.length() == 0) {
			return;
		}

		HttpClient client = new HttpClient(httpSessionID);
		int cmdNumber = 17;
		Map<String, String> params = createPostParameters(cmdNumber, false);
		String fn = grdFiles.getFileName(grdFiles.getSelectedRow());
		String filePath = txtPath.getText() + "" + fn; //$NON-NLS-1$
		params.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode("")); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), filePath == null ? "" : filePath); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), ""); //$NON-NLS-1$
		try {
			String response = client.fetchString(parameters.getBaseUrlString(true), params, ""); //$NON-NLS-1$
			String tip = ""; //$NON-NLS-1$
			XmlResponse xmlResponse = new XmlResponse(response);
			if (xmlResponse.getStatusCode() == cmdNumber && xmlResponse.getStatusMessage().equalsIgnoreCase("")) {
				tip = xmlResponse.getPayloadValue(StringDecoder.decode(""));
			}
			
			tipWindow = new TipWindow(SwingUtilities.getWindowAncestor(SynaManClientPanel.this), false, 0);

			String newTip = tipWindow.showMessageModal(tip);
			if (newTip == null) {
				return;
			}

			
			params.put(StringDecoder.decode(""), stripBodyTags(newTip)); //$NON-NLS-1$
			params.put(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$
			client.fetchString(parameters.getBaseUrlString(true), params, ""); //$NON-NLS-1$
		} catch (IOException e1) {
			showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			displayError(StringDecoder.decode("") + e1.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Creates a menu that gets popped up on right click or middle click on the grid control
	 */
	private void createPopupMenu() {
		ppmFilesGrid = new JPopupMenu();

		// Pre-load icons from the server into the cache
		assignIconFromServer(null, StringDecoder.decode("")); 
		assignIconFromServer(null, StringDecoder.decode("")); 
		assignIconFromServer(null, StringDecoder.decode("")); 
		
		ppmAddNote = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmAddNote, StringDecoder.decode("")); 
		ppmAddNote.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addNewNote();
			}
		});

		JMenuItem ppmDownload = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmDownload, StringDecoder.decode("")); 
		ppmDownload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				downloadSelectedFiles();
			}
		});
		
		JMenuItem ppmUpload = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmUpload, StringDecoder.decode("")); 
		ppmUpload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseForUploadFiles();
			}
		});

		ppmModify = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmModify, StringDecoder.decode("")); 
		ppmModify.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modifyFile();
			}
		});
		
		ppmLockFile = new JMenuItem(CAPTION_LOCK_FILE);
		assignIconFromServer(ppmLockFile, StringDecoder.decode("")); 
		ppmLockFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				lockOrReleaseFile(ppmLockFile.getText().equals(CAPTION_LOCK_FILE));
			}
		});
		
		// *********************************************************************************
		
		JMenuItem ppmCreateZip = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmCreateZip, StringDecoder.decode("")); 
		ppmCreateZip.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createZipFileOnServer();
			}
		});

		JMenuItem ppmExtractZip = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmExtractZip, StringDecoder.decode("")); 
		ppmExtractZip.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				extractZipFileOnServer();
			}
		});

		JMenuItem ppmGeneratePtivateLink = new JMenuItem(StringDecoder.decode(""));
		JMenuItem ppmGeneratePublicLink  = new JMenuItem(StringDecoder.decode(""));
		smPublicLinks = new JMenu(StringDecoder.decode(""));
		smPublicLinks.add(ppmGeneratePtivateLink);
		smPublicLinks.add(ppmGeneratePublicLink);
		ppmGeneratePtivateLink.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handlePublicLink(false);
			}});
		ppmGeneratePublicLink.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handlePublicLink(true);
			}});
		
		// *******************************************************************************************
		
		JMenuItem ppmCopy = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmCopy, StringDecoder.decode("")); 
		ppmCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				performRemoteCopy();
			}
		});

		JMenuItem ppmCut = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmCut, StringDecoder.decode("")); 
		ppmCut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				performRemoteCut();
			}
		});

		JMenuItem ppmPaste = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmPaste, StringDecoder.decode("")); 
		ppmPaste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				performRemotePaste();
			}
		});

		// *********************************************************************************
		JMenuItem ppmNewFolder = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmNewFolder, StringDecoder.decode("")); 
		ppmNewFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createNewFolderOnServer();
			}
		});

		JMenuItem ppmRenaming = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmRenaming, StringDecoder.decode("")); 
		ppmRenaming.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				performRename();
			}
		});

		JMenuItem ppmDeleting = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmDeleting, StringDecoder.decode("")); 
		ppmDeleting.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				performDelete();
			}
		});
		// *********************************************************************************
		
		JMenuItem ppmRefresh = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmRefresh, StringDecoder.decode(""));
		ppmRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshFilesInGrid();
			}
		});

		ppmFilesGrid.add(ppmAddNote);
		ppmFilesGrid.add(ppmUpload);
		ppmFilesGrid.add(ppmDownload);
		ppmFilesGrid.add(ppmModify);
		ppmFilesGrid.add(ppmLockFile);
		ppmFilesGrid.addSeparator();
		ppmFilesGrid.add(ppmCreateZip);
		ppmFilesGrid.add(ppmExtractZip);
		ppmFilesGrid.addSeparator();
		ppmFilesGrid.add(smPublicLinks);
		grdFiles.setComponentPopupMenu(ppmFilesGrid);
		// *********************************************************************************
		ppmFilesGrid.addSeparator();
		ppmFilesGrid.add(ppmCopy);
		ppmFilesGrid.add(ppmCut);
		ppmFilesGrid.add(ppmPaste);

		ppmFilesGrid.addSeparator();
		ppmFilesGrid.add(ppmNewFolder);
		ppmFilesGrid.add(ppmRenaming);
		ppmFilesGrid.add(ppmDeleting);
		// *********************************************************************************
		ppmFilesGrid.addSeparator();
		ppmFilesGrid.add(ppmRefresh);

		ppmFilesGrid.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent arg0) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				popupMenuIsAboutToAppear(e);
			}
		});
	}

	/**
	 * Enables or disables the menu items depending on the current selection
	 */
	protected void popupMenuIsAboutToAppear(PopupMenuEvent e) {
		ppmModify.setEnabled(true);
		smPublicLinks.setEnabled(parameters.getRequestHeaders().isPublicLinkEnabled());
		
		if (grdFiles.getSelectedRowCount() != 1) {
			ppmModify.setEnabled(false);
			return;
		}

		int row = grdFiles.getSelectedRow();
		ppmModify.setEnabled(!grdFiles.isFolder(row));

		ppmAddNote.setEnabled(parameters.getRequestHeaders().isUseProxy());

		// Show the right caption depending on the state of the lock
		if (parameters.getRequestHeaders().isLockEnabled() == false) {
			ppmLockFile.setVisible(false);
		} else {
			int flags = grdFiles.getFlags(row); 
			if (flags == 0) {
				ppmLockFile.setText(CAPTION_LOCK_FILE);
				ppmLockFile.setVisible(true);
			} else if ((flags & 1) == 1) {
				ppmLockFile.setText(CAPTION_RELEASE_LOCK);
				ppmLockFile.setVisible(true);
			} else if ((flags & 2) == 2) {
				ppmLockFile.setText(CAPTION_RELEASE_LOCK);
				ppmLockFile.setVisible(false);
			}
		}

		// Ensure that earlier ClickEvent is not triggered once the menu gets dismissed
		lastGridClickTime = 0;
	}

	/**
	 * Given a path, fetches the note for that file. The string is then displayed
	 * @param path path to the file in the current mounting point for which the note needs to be fetched
	 * @param alignTipAtBottom specifies whether the tip should be displayed at top or bottom of the mouse pointer
	 */
	private void fetchAndDisplayNote(final String path, final boolean alignTipAtBottom) {
		if (!parameters.getRequestHeaders().isUseProxy()) {
			return;
		}

		final long clickTime = lastGridClickTime;

		Runnable r = new Runnable() {
			public void run() {
				fetchAndDisplayNoteMT(path, alignTipAtBottom, clickTime);
			}
		};

		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Fills the grid with the given file list
	 * @param fileDescriptors list of file entries that needs to go into the grid
	 */
	private void fillFilesInGrid(List<FileEntry> fileDescriptors) {
		grdFiles.clear();
		if (fileDescriptors == null) {
			return;
		}
		
		StringBuffer sb = new StringBuffer();
		// The grid is padded with empty rows up to this count
		int remainingRows = 30;

		for (int i=0; i<fileDescriptors.size(); i++) {
			FileEntry fDesc = fileDescriptors.get(i);
			String s = fDesc.isFolder() ? StringDecoder.decode("")  //$NON-NLS-1$ 
					: sb.append(FileUtil2.formatSize(fDesc.getTimestamp())).append(StringDecoder.decode(""))  //$NON-NLS-1$ 
					.append(FileUtil2.formatNumber(fDesc.getTimestamp())).append(StringDecoder.decode("")).toString(); //$NON-NLS-1$
			sb.setLength(0); // Empty it so that it can be used again

			grdFiles.addRow();

			grdFiles.setValueAt(new ConnectionInfo(fDesc.getName(), fDesc.getFileName(), fDesc.getDepth()), i, 0); 
			grdFiles.setValueAt(fDesc.getLabel(), i, 2); 
			grdFiles.setValueAt(s, i, 1);
			grdFiles.setValueAt(fDesc.getType(), i, 3);

			// Cache the icon of the entry
			try {
				URL url = new URL(parameters.getBaseUrl().toString() + fDesc.getName());
				IconCache.getInstance().cacheIcon(url);
			} catch (MalformedURLException e1) {
				LoggingFW.log(40000, this, e1.getMessage(), e1);
			}
			remainingRows--;
		}

		for (int i=0; i<remainingRows; i++) {
			grdFiles.addRow();
		}
	}

	/**
	 * Fills the grid with name of files and folders
	 */
	private void refreshFilesInGrid() {
		String fn = txtPath.getText();
		fillFiles(getSelectedMountingPoint(), fn, txtFilter.getText(), true);
	}

	/**
	 * @param fullPath path to fill the grid with files and folder name
	 */
	private void fillFiles(String mountingPoint, String fullPath, String filter, boolean refreshTree) {
		FileUtil2.setWaitCursor(papa, true);
		
		if(mountingPoint == null || mountingPoint.length() == 0) {
			return;
		}

		HttpClient client = new HttpClient(httpSessionID);
		int cmdNumber = 4;
		Map<String, String> params = createPostParameters(cmdNumber, false);
		params.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode("")); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), fullPath == null ? "" : fullPath); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), filter == null ? "" : filter); //$NON-NLS-1$

		try {
			String response = client.fetchString(parameters.getBaseUrlString(true), params, ""); //$NON-NLS-1$
			LoggingFW.log(10000, StringDecoder.decode(""), response); //$NON-NLS-1$
			XmlResponse xmlResponse = new XmlResponse(response);
			
			if (xmlResponse.getStatusCode() == cmdNumber) {
				List<FileEntry> list = xmlResponse.getFileInfos();
				fillControlsWithData(fullPath, mountingPoint, list);

				if (refreshTree) {
					// Add all folder names to the tree
					for(int i=0; i<list.size(); i++) {
						if(list.get(i).isFolder()) {
							addNewFolderInTree(list.get(i).getFileName());
						}
					}
				}
			} else {
				showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
				displayError(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			}
		} catch (IOException e) {
			showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			displayError(StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Downloads the selected files. The work is done in downloadSelectedFilesMT on a separate thread
	 */
	private void downloadSelectedFiles() {
		Runnable r = new Runnable() {
			public void run() {
				downloadSelectedFilesMT();
			}
		};

		statusWindow.showMessage(StringDecoder.decode("")); //$NON-NLS-1$
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Collects the selected files and folders and shows the download dialog. 
	 * Called from a separate thread to ensure smooth screen operation
	 */
	private void downloadSelectedFilesMT() {
		if (downloadDlg != null) {
			downloadDlg.dispose(); // Release old screen contents, if any
		}
		downloadDlg = new DownloadUploadDialog(SwingUtilities.getWindowAncestor(SynaManClientPanel.this), papa, this, true, parameters == null ? null : parameters.getBaseUrlString(false));
		downloadDlg.setProtocol(acceleratedProtocolSupport);

		int[] rowsSelected;

		boolean someFilesWillBeReplaced = false;
		additionalDownloadableFiles.clear();
		final int numSelected = grdFiles.getSelectedRowCount();
		rowsSelected = grdFiles.getSelectedRows();
		for (int i=0; i<rowsSelected.length; i++) {
			if (PropertyStore.getInstance().isCurrentValue(grdFiles.getFileName(rowsSelected[i]), parameters.getBaseUrlString(false), false)) {
				someFilesWillBeReplaced = true;
			}
			if (grdFiles.isFolder(rowsSelected[i])) {
				addFolderForDownload(getSelectedMountingPoint(), txtPath.getText(), grdFiles.getFileName(rowsSelected[i]));
			}
		}
		final boolean filesWillBeReplaced = someFilesWillBeReplaced;

		Runnable r = new Runnable() {
			public void run() {
				downloadDlg.doModal(numSelected + additionalDownloadableFiles.size(), filesWillBeReplaced);
			}
		};

		statusWindow.showMessage(""); //$NON-NLS-1$
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Starts modifying the selected file on a separate thread
	 */
	protected void modifyFile() {
		Runnable r = new Runnable() {
			public void run() {
				modifyFileMT();
			}
		};

		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Download the given file, registers change with the file syncer and displays the file
	 */
	private void modifyFileMT() {
		String mountingPoint = getSelectedMountingPoint();
		String basePath = txtPath.getText();

		String fileName = grdFiles.getFileName(grdFiles.getSelectedRow());
		File tmpFile = FileSyncer.getInstance(SynaManClientPanel.this).getCacheDir();
		File tmpLocalFile = new File(tmpFile, fileName);
		if (!isInsideFolder(tmpFile, tmpLocalFile)) {
			LoggingFW.log(40000, this, tmpLocalFile.getAbsolutePath() + " is outside of " + tmpFile.getAbsolutePath()); //$NON-NLS-1$
			displayError(fileName + " is outside of the cache folder"); //$NON-NLS-1$
			return;
		}

		HttpClient client = new HttpClient(httpSessionID);
		String url = parameters.buildUrlWithPathAndQuery(mountingPoint, basePath, fileName);
		try {
			statusWindow.showMessage(StringDecoder.decode("")); //$NON-NLS-1$
			if (client.download(tmpLocalFile, url, SynaManClientPanel.this) == false) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + fileName + StringDecoder.decode("") + tmpLocalFile.getAbsolutePath()); 
			}
			
			FileSyncer.getInstance(SynaManClientPanel.this).openForEdit(tmpLocalFile, mountingPoint, basePath, fileName);
			statusWindow.showMessage(""); //$NON-NLS-1$
		} catch (IOException e3) {
			LoggingFW.log(40000, this, e3.getMessage());
			displayError(StringDecoder.decode("")); //$NON-NLS-1$
		} 
	}

	/**
	 * Creates a zip of the selected file and its child elements on the server and refreshes the grid
	 */
	private void createZipFileOnServer() {
		String filename = grdFiles.getFileName(grdFiles.getSelectedRow());
		String defaultFileList = filename + StringDecoder.decode(""); //$NON-NLS-1$
		String zipName = FileUtil2.promptForName(papa, StringDecoder.decode(""), defaultFileList); //$NON-NLS-1$
		if (zipName == null) { // Quit if cancelled
			return;
		}

		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put(StringDecoder.decode(""), zipName); //$NON-NLS-1$
		performActionOnRemoteFiles(5, extraParams, true);
	}
	
	/**
	 * Extracts the selected zip file on the server. Exactly one file must be selected
	 */
	protected void extractZipFileOnServer() {
		if (grdFiles.getSelectedRowCount() != 1) {
			displayError(StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}
		int row = grdFiles.getSelectedRow();
		String fn = grdFiles.getFileName(row);

		String mountingPoint = getSelectedMountingPoint();
		if (mountingPoint == null || mountingPoint.length() == 0) {
			return;
		}

		FileUtil2.setWaitCursor(papa, true);
		HttpClient client = new HttpClient(httpSessionID);
		int cmdNumber = 6;
		Map<String, String> params = createPostParameters(cmdNumber, false);
		params.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode("")); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), txtPath.getText()); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), fn); //$NON-NLS-1$
		
		try {
			String response = client.fetchString(parameters.getBaseUrlString(true), params, ""); //$NON-NLS-1$
			LoggingFW.log(10000, this, response);
			XmlResponse xmlResponse = new XmlResponse(response);
			if (xmlResponse.getStatusCode() == cmdNumber) {
				refreshFilesInGrid();
			} else {
				showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
				displayError(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			}
		} catch (IOException e) {
			showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			displayError(StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Copies the selected files into memory on the server
	 */
	private void performRemoteCopy() {
		XmlResponse xmlResponse = performActionOnRemoteFiles(7, null, false);
		if (xmlResponse == null) {
			return;
		}
		if (xmlResponse.getStatusMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			displayError(StringDecoder.decode(""));
		} else if (xmlResponse.getStatusMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			displayError(xmlResponse.getPayload());
		}
	}	

	/**
	 * Cuts the selected files on the server so that they can be pasted elsewhere
	 */
	private void performRemoteCut() {
		XmlResponse xmlResponse = performActionOnRemoteFiles(8, null, false);
		if (xmlResponse == null) {
			return;
		}
		if (xmlResponse.getStatusMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			displayError(StringDecoder.decode(""));
		} else if (xmlResponse.getStatusMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			displayError(xmlResponse.getPayload());
		}
	}	
	
	/**
	 * Paste the selected files from the server
	 */
	private void performRemotePaste() {
		XmlResponse xmlResponse = performActionOnRemoteFiles(9, null, false);
		if (xmlResponse == null) {
			return;
		}
		if (xmlResponse.getStatusMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			refreshFilesInGrid();
		} else if (xmlResponse.getStatusMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			displayError(xmlResponse.getPayload());
			refreshFilesInGrid();
		} else if (xmlResponse.getStatusMessage().equalsIgnoreCase(StringDecoder.decode(""))) { 
			// Confirm whether user wishes to replace the file
			boolean confirmed = FileUtil2.confirm(papa, StringDecoder.decode(""));
			if (confirmed) {
				// Do the paste again, this time replacing existing files
				Map<String, String> extraParams = new HashMap<String, String>();
				extraParams.put(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$
				performActionOnRemoteFiles(9, extraParams, true);
			}
		}
	}	

	/**
	 * Performs the operation on the remote file - can perform copy, cut, paste and other similar operations
	 */
	protected XmlResponse performActionOnRemoteFiles(int ftpCommand, Map<String, String> extraParams, boolean refreshList) {
		if (grdFiles.getSelectedRowCount() == 0) {
			displayError(StringDecoder.decode("")); //$NON-NLS-1$
			return null;
		}
		int[] rows = grdFiles.getSelectedRows();
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<rows.length; i++) {
			if (i > 0) {
				sb.append('|');
			}
			sb.append(grdFiles.getFileName(rows[i]));
		}

		String mountingPoint = getSelectedMountingPoint();
		if (mountingPoint == null || mountingPoint.length() == 0) {
			return null;
		}

		FileUtil2.setWaitCursor(papa, true);
		HttpClient client = new HttpClient(httpSessionID);
		Map<String, String> params = createPostParameters(ftpCommand, false);
		
		params.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode("")); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), txtPath.getText()); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), sb.toString()); //$NON-NLS-1$
		if (extraParams != null) {
			params.putAll(extraParams);
		}
		
		try {
			String response = client.fetchString(parameters.getBaseUrlString(true), params, ""); //$NON-NLS-1$
			LoggingFW.log(10000, this, response);
			XmlResponse xmlResponse = new XmlResponse(response);
			if (xmlResponse.getStatusCode() == ftpCommand) {
				if (refreshList) {
					refreshFilesInGrid();
				} else {
					FileUtil2.setWaitCursor(papa, false);
				}
				return xmlResponse;
			} else {
				showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
				displayError(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
				FileUtil2.setWaitCursor(papa, false);
				return xmlResponse;
			}
		} catch (IOException e) {
			showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			displayError(StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
			FileUtil2.setWaitCursor(papa, false);
			return null;
		}
	}
	
	/**
	 * Downloads the selected files, including the contents of selected folders, into the given local folder
	 */
	protected void startDownloadFiles(String localFolderPath, boolean useAcceleratedProto) {
		int[] rows = grdFiles.getSelectedRows();
		if (rows == null || rows.length == 0) {
			return;
		}
		
		long totalBytes = computeFileSizeOfSelectedFiles();
		activeTransferParamHolder = new TransferStats();
		activeTransferParamHolder.setTotal(totalBytes);
		activeTransferParamHolder.setStatus(rows.length + additionalDownloadableFiles.size());
		downloadDlg.enableUpdateTime(activeTransferParamHolder);

		boolean failed = false;
		StringBuffer failureReason = new StringBuffer();
		String basePath = txtPath.getText();

		StringBuffer fileList = new StringBuffer();
		long downloadStartTime = System.currentTimeMillis();

		if (rows.length > 1 || grdFiles.isFolder(rows[0])) { // If multiple files are selected, then log the start of file selection
			for (int j = 0; j<rows.length; j++) {
				if (j==0) {
					fileList.append(grdFiles.getFileName(rows[j]));
				} else {
					fileList.append("").append(grdFiles.getFileName(rows[j])); //$NON-NLS-1$
				}
			}
			startStopBatchUploadDownload(true, true, false, getSelectedMountingPoint(), basePath, fileList.toString(), 0);
		}

		for (int i=0; i<rows.length && downloadAborted == false; i++) {
			if (grdFiles.isFolder(rows[i])) {
				continue;
			}
			
			if (!downloadOneFile(localFolderPath, i, basePath, grdFiles.getFileName(rows[i]), grdFiles.getFileSize(rows[i]), failureReason, useAcceleratedProto)) {
				failed = true;
			}
		}

		for (int i=0; i<additionalDownloadableFiles.size() && downloadAborted == false; i++) {
			File file = new File(localFolderPath, additionalDownloadableFiles.get(i).toRelativePath(basePath));
			if (!isInsideFolder(new File(localFolderPath), file)) {
				LoggingFW.log(40000, this, file.getAbsolutePath() + " is outside of " + localFolderPath); //$NON-NLS-1$
				failureReason.append(file.getPath() + " is outside of the download folder\r\n"); //$NON-NLS-1$
				failed = true;
				continue;
			}
			if (!file.exists()) {
				file.mkdirs();
			}
			if (!downloadOneFile(file.getAbsolutePath(), i, additionalDownloadableFiles.get(i).getBasePath(), 
					 additionalDownloadableFiles.get(i).getFileName(), additionalDownloadableFiles.get(i).getTimestamp(), failureReason, useAcceleratedProto)) {
				failed = true;
			}
		}

		downloadDlg.stopUpdate();
	
		if (failed) {
			displayError(failureReason.toString());
		}

		
		if (fileList.length() > 1) {
			startStopBatchUploadDownload(false, true, failed, getSelectedMountingPoint(), basePath, fileList.toString(), 
					System.currentTimeMillis() - downloadStartTime);
		}
	}
	
	/**
	 * Reports the start or the end of a batch download or upload to the server 
	 * @param start
	 * @param isDownload
	 * @param failure
	 * @param mountPoint
	 * @param basePath
	 * @param fileList
	 * @param timeElapsed
	 */
	private void startStopBatchUploadDownload(boolean start, boolean isDownload, boolean failure, 
			String mountPoint, String basePath, String fileList, long timeElapsed) {
		int cmdNumber = 19;
		Map<String, String> params = createPostParameters(cmdNumber, isApplication);
		params.put(StringDecoder.decode(""), mountPoint + StringDecoder.decode("")); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), basePath == null ? "" : basePath); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), fileList == null ? "" : fileList); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), isDownload ? StringDecoder.decode("") : StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		params.put(StringDecoder.decode(""), start ? StringDecoder.decode("") : StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		params.put(StringDecoder.decode(""), failure ? StringDecoder.decode("") : StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		params.put(StringDecoder.decode("") , timeElapsed + ""); //$NON-NLS-1$
		
		try {
			HttpClient client = new HttpClient(httpSessionID);
			String response = client.fetchString(parameters.getBaseUrlString(true), params, ""); //$NON-NLS-1$
			LoggingFW.log(10000, this, response);
			XmlResponse xmlResponse = new XmlResponse(response);
			if (xmlResponse.getStatusCode() == cmdNumber) {
				// Logged successfully - nothing to do
			} else if (xmlResponse.getStatusCode() == 2) {
				displayError(StringDecoder.decode(""));
				showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			} else {
				displayError(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
				showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			}
		} catch (IOException e) {
			showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			displayError(StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
		}
	}

	
	/**
	 * Downloads individual file one at a time
	 * @param baseFolderPath the parent local folder where the file is downloaded
	 * @param i used to identify the file from a collection of files
	 * @param remoteBasePath the source folder on the server in the mounted folder
	 * @param remoteFileName name of the file to be downloaded from the base source path
	 * @param fileSize size of the file on the server
	 * @param failedFilesDesc file(s) that failed for some reason
	 * @param useAcceleratedProtocolSupport if set, the plain HTTP download is used and an existing local file is resumed
	 * @return whether the download succeeded or failed
	 */
	private boolean downloadOneFile(String baseFolderPath, int i, String remoteBasePath, String remoteFileName, long fileSize, StringBuffer failedFilesDesc, boolean useAcceleratedProtocolSupport) {
		File f = new File(baseFolderPath, remoteFileName);
		if (!isInsideFolder(new File(baseFolderPath), f)) {
			LoggingFW.log(40000, this, f.getAbsolutePath() + " is outside of " + baseFolderPath); //$NON-NLS-1$
			failedFilesDesc.append(remoteFileName + " is outside of the download folder\r\n"); //$NON-NLS-1$
			return false;
		}
		if (acceleratedProtocolSupport > 0 && !useAcceleratedProtocolSupport) {
			UdpSender sender = new UdpSender(parameters.getBaseUrl().getHost(), acceleratedPort);
			sender.setSleep(acceleratedProtoSleepTime, acceleratedProtoSleepIteration);
			sender.setEncrypted(acceleratedPortEncrypted);

			String url = getSelectedMountingPoint() + StringDecoder.decode("") + remoteBasePath + (remoteBasePath.length() > 0 ? "" : "") + remoteFileName; //$NON-NLS-1$ //$NON-NLS-2$

			DownloadTask task = new DownloadTask(false, SynaManClientPanel.this, SynaManClientPanel.this, activeTransferParamHolder);
			try {
				activeTransferParamHolder.reset(i+1, remoteFileName, fileSize);
				if (!sender.download(task, f, parameters.getSessionToken(), parameters.getHostName(), url)) {
					return false;
				}
				PropertyStore.getInstance().clearProperty(f.getName(), false);
				return true;
			} catch (UftException e) {
				showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
				LoggingFW.log(40000, this, StringDecoder.decode("") + baseFolderPath + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
				failedFilesDesc.append(StringDecoder.decode("") + f.getName() + StringDecoder.decode("") + e.getMessage() + "\r\n"); //$NON-NLS-1$
				return false;
			} catch (IOException e) {
				showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
				LoggingFW.log(40000, this, StringDecoder.decode("") + baseFolderPath + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
				failedFilesDesc.append(StringDecoder.decode("") + f.getName() + StringDecoder.decode("") + e.getMessage() + "\r\n"); //$NON-NLS-1$
				return false;
			}
		}
		
		try {
			HttpClient client = new HttpClient(httpSessionID);
			activeTransferParamHolder.reset(i+1, remoteFileName, fileSize);
			boolean forceOverWrittten = PropertyStore.getInstance().saveProperty(f.getName(), parameters.getBaseUrlString(false));

			boolean resume = false;
			String url = parameters.buildUrlWithPathAndQuery(getSelectedMountingPoint(), remoteBasePath, remoteFileName);
			if (useAcceleratedProtocolSupport && forceOverWrittten == false && f.exists()) {
				// Continue from the size of the local file
				url += StringDecoder.decode("") + f.length(); //$NON-NLS-1$
				activeTransferParamHolder.addBytes(f.length());
				activeTransferParamHolder.setBaseOffset(f.length());
				resume = true;
			}
			LoggingFW.log(10000, SynaManClientPanel.this, StringDecoder.decode("") + f.getAbsolutePath() + StringDecoder.decode("") + url); //$NON-NLS-1$
			if (client.download(f, url, SynaManClientPanel.this, resume) == false) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + remoteFileName + StringDecoder.decode("") + f.getAbsolutePath()); //$NON-NLS-1$
				return false;
			}
			PropertyStore.getInstance().clearProperty(f.getName(), true);
		} catch (Exception e1) {
			showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			LoggingFW.log(40000, this, StringDecoder.decode("") + baseFolderPath + StringDecoder.decode("") + e1.getMessage()); //$NON-NLS-1$
			failedFilesDesc.append(StringDecoder.decode("") + f.getName() + StringDecoder.decode("") + e1.getMessage() + "\r\n"); //$NON-NLS-1$
			return false;
		} 
		return true;
	}

	
	/**
	 * @param folder local folder
	 * @param candidate file or folder to check
	 * @return whether the candidate is the folder itself or lies below it
	 */
	private boolean isInsideFolder(File folder, File candidate) {
		try {
			String base = folder.getCanonicalPath();
			String path = candidate.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Checks whether any of the files to upload is locked by a different user.
	 * If not, the upload dialog is shown.
	 */
	private void uploadFiles() {
		// Check whether we are trying to upload a file that is locked by a different user
		for (File f : uploadFileList) {
			if (grdFiles.isLockedByADifferentUser(f.getName())) {
				displayError(f + StringDecoder.decode("")); //$NON-NLS-1$
				return;
			}
		}

		boolean someFilesWillBeReplaced = false;
		for (int i=0; i<uploadFileList.size(); i++) {
			if (PropertyStore.getInstance().isCurrentValue(uploadFileList.get(i).getName(), parameters.getBaseUrlString(false), true)) {
				someFilesWillBeReplaced = true;
				break;
			}
		}

		downloadDlg = new DownloadUploadDialog(SwingUtilities.getWindowAncestor(this), papa, this, false, parameters == null ? null : parameters.getBaseUrlString(false));
		downloadDlg.setUploadPath(txtPath.getText());
		downloadDlg.setProtocol(acceleratedProtocolSupport);
		downloadDlg.doModal(uploadFileList.size(), someFilesWillBeReplaced);
	}
	
	/**
	 * Starts uploading of the set of collected files. If there is an error, the user is informed via a dialog window,
	 * but, upload of the remaining files continues.
	 * @param resume
	 */
	protected void startUploadingFiles(boolean resume) {
		FileUtil2.setWaitCursor(papa, true);

		long totalBytes = 0;
		int availableFilesCount = 0;

		StringBuffer fileList = new StringBuffer();
		long uploadStartTime = System.currentTimeMillis();
		for (int i=0; i<uploadFileList.size(); i++) {
			File f = uploadFileList.get(i);
			totalBytes += f.length();
			availableFilesCount++;

			if (i==0) {
				fileList.append(uploadFileList.get(i).getName());
			} else {
				fileList.append("").append(uploadFileList.get(i).getName()); //$NON-NLS-1$
			}
		}
		
		activeTransferParamHolder = new TransferStats();
		activeTransferParamHolder.setTotal(totalBytes);
		activeTransferParamHolder.setStatus(availableFilesCount);

		String path = txtPath.getText();
		if (path != null && path.startsWith("")) { //$NON-NLS-1$
			path = path.substring(1);
		}

		// Log the start of the batch upload on the server
		if (fileList.length() > 0) {
			startStopBatchUploadDownload(true, false, false, getSelectedMountingPoint(), path, fileList.toString(), 0);
		}
		downloadDlg.enableUpdateTime(activeTransferParamHolder);
		StringBuffer failureMessages = new StringBuffer();

		File f = null;
		for (int i=0; i<uploadFileList.size() && downloadAborted == false; i++) {
			try {
				f = uploadFileList.get(i);
				if (f.isFile()) {
					uploadOneFile(path, f, i+1, resume, failureMessages);
				} else if (f.isDirectory() && f.listFiles() != null && f.listFiles().length == 0) {
					// If the folder is empty, create it on the server
					createEmptyFolder(path, f);
				}
			} catch (Exception e3) {
				showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
				displayError(StringDecoder.decode("") + e3.getMessage()); //$NON-NLS-1$
			}
		}

		downloadDlg.stopUpdate();

		refreshFilesInGrid();
		FileUtil2.setWaitCursor(papa,false);

		if (failureMessages.length() > 0) {
			displayError(StringDecoder.decode("") + failureMessages.toString()); //$NON-NLS-1$
		} 

		// Log the end of the batch upload on the server
		if (fileList.length() > 0) {
			startStopBatchUploadDownload(false, false, failureMessages.length() > 0, getSelectedMountingPoint(), path, fileList.toString(), 
					System.currentTimeMillis() - uploadStartTime);
		}
	}

	private void createEmptyFolder(String basePath, File file) {
		String mountingPoint = getSelectedMountingPoint();
		String startingPathWithDirectory = startingFolderForUpload.getAbsolutePath(); 
		// Path of the folder relative to the folder it was dropped from
		int offset = startingPathWithDirectory.length();
		String fileName = file.getAbsolutePath().substring(offset + 1);
		if (basePath != null && basePath.startsWith("")) { //$NON-NLS-1$
			basePath = basePath.substring(1);
		}
		
		String serverContextUrl = parameters.getBaseUrlString(true); 
		String filePathEncoded = parameters.normalizePath(basePath + "" + fileName); //$NON-NLS-1$
		
		FileUploader fu = new FileUploader();
		fu.uploadFile(file, serverContextUrl, mountingPoint, filePathEncoded, httpSessionID);
	}
	
	/**
	 * Uploads one file at a time to the server
	 * @param basePath
	 * @param file
	 * @param currentFileNumber
	 */
	private void uploadOneFile(String basePath, File file, int currentFileNumber, boolean resume, StringBuffer failureDesc) throws UnsupportedEncodingException {
		String mountingPoint = getSelectedMountingPoint();
		String startingPathWithDirectory = startingFolderForUpload.getAbsolutePath(); 
		// Path of the file relative to the folder it was dropped from
		int offset = startingPathWithDirectory.length();
		String fileName = file.getAbsolutePath().substring(offset + 1);
		activeTransferParamHolder.reset(currentFileNumber, file.getName(), file.length());

		boolean forceOverWrittten = PropertyStore.getInstance().saveTemporaryProperty(file.getName(), parameters.getBaseUrlString(false));
		long sizeServerHas = 0;
		if (forceOverWrittten == false && resume) {
			// Get size of the existing file on the server
			sizeServerHas = getExistingFileSize(mountingPoint, basePath, fileName);
		}
		
		if (basePath != null && basePath.startsWith("")) {
			basePath = basePath.substring(1);
		}
		
		String serverContextUrl = parameters.buildEncodedUrl(mountingPoint);
		String filePathEncoded = parameters.normalizePath(basePath + "" + fileName); //$NON-NLS-1$

		if (sizeServerHas > 0) { // Continue from the size the server already has
			serverContextUrl = serverContextUrl + StringDecoder.decode("") + sizeServerHas; //$NON-NLS-1$
			activeTransferParamHolder.addBytes(sizeServerHas);
			activeTransferParamHolder.setBaseOffset(sizeServerHas);
		} 

		if (acceleratedProtocolSupport > 0 && !resume) {
			UdpSender sender = new UdpSender(parameters.getBaseUrl().getHost(), acceleratedPort);
			sender.setSleep(acceleratedProtoSleepTime, acceleratedProtoSleepIteration);
			sender.setEncrypted(acceleratedPortEncrypted);

			String url = getSelectedMountingPoint() + StringDecoder.decode("") + FileUtil2.urlEncode(filePathEncoded); //$NON-NLS-1$
			if (basePath.length() > 0 && !basePath.endsWith("")) { //$NON-NLS-1$
				url += ""; //$NON-NLS-1$
			}
			
			DownloadTask task = new DownloadTask(true, SynaManClientPanel.this, SynaManClientPanel.this, activeTransferParamHolder);
			try {
				activeTransferParamHolder.reset(currentFileNumber, file.getName(), file.length());
				if (sender.uploadFile(task, file, parameters.getSessionToken(), parameters.getHostName(), url)) {
					PropertyStore.getInstance().removeTemporaryProperty(file.getName());
				}
			} catch (UftException e) {
				showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
				LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
				failureDesc.append(StringDecoder.decode("") + file.getName() + StringDecoder.decode("") + e.getMessage() + "\r\n"); //$NON-NLS-1$
			} catch (IOException e) {
				showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
				LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
				failureDesc.append(StringDecoder.decode("") + file.getName() + StringDecoder.decode("") + e.getMessage() + "\r\n"); //$NON-NLS-1$
			}
			return;
		}
		
		if (uploadOneFile(file, serverContextUrl, filePathEncoded, sizeServerHas, failureDesc)) {
			PropertyStore.getInstance().removeTemporaryProperty(file.getName());
		}
	}

	/**
	 * Locks or releases the lock of the selected files on the server
	 * @param lockFile true to lock, false to release the lock
	 */
	protected void lockOrReleaseFile(final boolean lockFile) {
		if (grdFiles.getSelectedRowCount() == 0) {
			displayError(StringDecoder.decode("")); //$NON-NLS-1$
		}
		Map<String, String> extraParams = new HashMap<String, String>();
		if (lockFile) {
			performActionOnRemoteFiles(21, extraParams, true);
		} else {
			performActionOnRemoteFiles(22, extraParams, true);
		}
	}
	
	/**
	 * Adds a new folder under the selected tree node, unless it already exists there
	 * @param newFolderName
	 */
	private void addNewFolderInTree(String newFolderName) {
		List<FileEntry> list = new ArrayList<FileEntry>();
		FileEntry entry = new FileEntry();
		entry.setFolder(true);
		entry.setFileName(newFolderName);
		list.add(entry);

		// Add the new folder to the current selected path
		DefaultMutableTreeNode selectedNode = getNodeFromPath(trvFolders.getSelectionPath());

		// Add it under the selected node or ignore it if it already exists
		if (selectedNode != null) {
			Enumeration<?> children = selectedNode.children();
			while (children.hasMoreElements()) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
				if (child.toString().equals(newFolderName)) {
					return;
				}
			}
			fillSecondaryTreeNode(selectedNode, list);
		} 
	}

	/**
	 * Marks the tree node of the current path as not populated and selects it again so that
	 * its contents are fetched anew
	 */
	private void refreshFoldersInTree() {
		DefaultMutableTreeNode node = getTreeNodeForGivenPath(txtPath.getText());
		if (node != null) {
			node.removeAllChildren();
			node.add(new DefaultMutableTreeNode(GARBAGE_NODE));

			trvFolders.setSelectionPath(null);
			trvFolders.setSelectionPath(new TreePath(node.getPath()));
		}
	}

	/**
	 * Splits the source path into the various components and gets corresponding 
	 * DefaultMutableTreeNode representing the component.
	 * @param fullPath path to the folder to get the tree node for
	 * @return a tree node corresponding to the path 
	 */
	private DefaultMutableTreeNode getTreeNodeForGivenPath(String fullPath) {
		if(fullPath == null || fullPath.length() == 0) {
			return topTreeNode;
		}

		Tokenizer pp = new Tokenizer(fullPath, ""); //$NON-NLS-1$
		DefaultMutableTreeNode startingPoint = topTreeNode;
		for (int i=0; i<pp.countTokens(); i++) {
			String comp = pp.getToken(i);
			if (comp.length() == 0) {
				continue;
			}

			Enumeration<?> children = startingPoint.children();
			while(children.hasMoreElements()) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
				if (child.toString().equals(comp)) {
					startingPoint = child;
					break;
				}
			}
		}

		if (startingPoint == topTreeNode) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + fullPath); //$NON-NLS-1$
		}

		return startingPoint;
	}
	
	/**
	 * Delete the selected files from the server
	 */
	private void performDelete() {
		boolean confirmed = FileUtil2.confirm(papa, StringDecoder.decode("")); //$NON-NLS-1$
		if (confirmed) {
			performActionOnRemoteFiles(14, null, true);
		}
	}
	
	/**
	 * Create new folder on the server
	 */
	private void createNewFolderOnServer() {
		String newFolderName = FileUtil2.promptForName(papa, StringDecoder.decode(""),  ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (newFolderName == null) { // Quit if cancelled
			return;
		}
		
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put(StringDecoder.decode(""), newFolderName); 
		performActionOnRemoteFiles(12, extraParams, true);
	}
	
	/**
	 * Rename a single file
	 */
	private void performRename() { 
		if (grdFiles.getSelectedRowCount() == 0) {
			displayError(StringDecoder.decode("")); //$NON-NLS-1$
			return;
		} 
		
		if (grdFiles.getSelectedRowCount() > 1) {
			displayError(StringDecoder.decode(""));  //$NON-NLS-1$
			return;
		} 

		int row = grdFiles.getSelectedRow();
		String oldFileName = grdFiles.getFileName(row);
		String newName = FileUtil2.promptForName(papa, StringDecoder.decode(""), oldFileName);  //$NON-NLS-1$
		if (newName == null) { // Quit if cancelled
			return;
		}
		
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put(StringDecoder.decode(""), oldFileName); 
		extraParams.put(StringDecoder.decode(""), newName); 
		performActionOnRemoteFiles(13, extraParams, true);
	}
	
	/**
	 * Performs the remote calls for private/public link generation
	 */
	private void handlePublicLink(boolean forPublicView) {
		if (grdFiles.getSelectedRowCount() == 0 && !forPublicView) {
			displayError(StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}

		PublicLinkDialog dlg = new PublicLinkDialog(SwingUtilities.getWindowAncestor(this), papa, forPublicView);
		
		if (forPublicView) {
			dlg.setSubject(parameters.getRequestHeaders().getPort());
		} else {
			dlg.setSubject(parameters.getRequestHeaders().getSubject());
		}
		
		ConnectionSettings settings = dlg.doModal();
		if (settings != null) {
			String mountingPoint = getSelectedMountingPoint();
			if (mountingPoint == null || mountingPoint.length() == 0) {
				return;
			}

			FileUtil2.setWaitCursor(papa, true);
			int cmdNumber = 10;
			Map<String, String> params = createPostParameters(cmdNumber, false);
			params.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode("")); //$NON-NLS-1$
			params.put(StringDecoder.decode(""), txtPath.getText()); //$NON-NLS-1$
			params.put(StringDecoder.decode(""), settings.getServerUrl());
			params.put(StringDecoder.decode(""), settings.getProxyUser());
			params.put(StringDecoder.decode(""), settings.getProxyPassword());
			params.put(StringDecoder.decode(""), settings.getUserId());
			params.put(StringDecoder.decode(""), settings.getProxyHost());
			params.put(StringDecoder.decode(""), settings.getPort() + ""); //$NON-NLS-1$
			params.put(StringDecoder.decode(""), String.valueOf(settings.isRememberCredentials())); //$NON-NLS-1$
			params.put(StringDecoder.decode(""), forPublicView + ""); //$NON-NLS-1$
			params.put(StringDecoder.decode(""), settings.isUseProxy() + ""); //$NON-NLS-1$
			params.put("", settings.getPassword()); 
			XmlResponse xmlResponse = performActionOnRemoteFiles(cmdNumber, params, false);
			if (xmlResponse == null) {
				return;
			}
			if (xmlResponse.getStatusCode() == cmdNumber) {
				String statusMsg = xmlResponse.getStatusMessage();

				RegexUtils.firstMatch(statusMsg, StringDecoder.decode("")); //$NON-NLS-1$

				String link = xmlResponse.getPayloadValueOr(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$
				if (link != null && link.length() > 0) {
					LoggingFW.log(20000, this, link);
					String choices[] = new String[2];
					choices[0] = StringDecoder.decode(""); //$NON-NLS-1$
					choices[1] = StringDecoder.decode(""); //$NON-NLS-1$
					
					String msg = StringDecoder.decode("") + statusMsg + StringDecoder.decode(""); //$NON-NLS-1$
					if (FileUtil2.confirm(this, StringDecoder.decode(""), msg, choices)) { //$NON-NLS-1$
						FileUtil2.copyToClipboard(link);
					} 
				} else {
					displayMessage(StringDecoder.decode("") + statusMsg + StringDecoder.decode("")); //$NON-NLS-1$
				}
			} else {
				showStatus(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
				displayError(SERVER_DID_NOT_RESPOND_EXPECTEDLY);
			}
		}
	}

	/*
	 * After the user drops a set of files to be uploaded, this method is called from
	 * a modal dialog window to start the upload. 
	 */
	@Override
	public void beginUpload(final boolean resume) {
		Runnable runnable = new Runnable() {
			public void run() {
				startUploadingFiles(resume);
				downloadDlg.setVisible(false);
			}
		};

		FileUtil2.setWaitCursor(papa, true);
		downloadAborted = false;
		Thread t = new Thread(runnable);
		t.start();
	}
	
	/**
	 * Called from the downloadUploadDialog. This method downloads the files to the local directory. 
	 */
	@Override
	public void beginDownload(final String localFolderPath, final boolean useAcceleratedProtocolSupport) {
		Runnable runnable = new Runnable() {
			public void run() {
				startDownloadFiles(localFolderPath, useAcceleratedProtocolSupport);
				downloadDlg.setVisible(false);
			}
		};

		downloadAborted = false;
		Thread t = new Thread(runnable);
		t.start();
	}

	/**
	 * Aborts the running transfer
	 */
	@Override
	public void abortTransfer() {
		downloadAborted = true;
	}
	
	/**
	 * Allows user to select a file(s) to upload to the server. The upload itself runs on a separate thread.
	 */
	protected void browseForUploadFiles() {
		File fileList[] = FileUtil2.chooseFiles(papa, null, null, 3);
		if (fileList == null) {
			return;
		}

		uploadFileList = new ArrayList<File>();
		for(int i=0; i<fileList.length; i++) {
			if (i==0) {
				startingFolderForUpload = fileList[i].getParentFile();
			}
			uploadFileList.add(fileList[i]);
		}

		Runnable r = new Runnable() {
			public void run() {
				handleUploadFilesAfterDropping();
			}
		};

		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Utility - gets icon from the server
	 * @param menuItem menu item to which the icon has to be assigned
	 * @param fileName associated file name in the images folder
	 */
	private void assignIconFromServer(final JMenuItem menuItem, String fileName) {
		try {
			String path = parameters.getBaseUrl().toString() + fileName;
			URL url = new URL(path);
			IconCache.getInstance().cacheIcon(url);
			
			// Without a menu item the icon is only cached
			if (menuItem == null) {
				return;
			}
			
			menuItem.setIcon(IconCache.getInstance().getIcon("" + fileName));
		} catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + fileName + StringDecoder.decode("")); 
		}
	}

	/**
	 * Utility - assigns an icon loaded from the class path to the given menu item
	 * @param menuItem menu item to which the icon has to be assigned
	 * @param resourceName name of the icon resource
	 */
	private void assignIcon(JMenuItem menuItem, String resourceName) {
		try {
			URL url = getClass().getClassLoader().getResource(resourceName);
			if (url == null) {
				return;
			}
			menuItem.setIcon(new ImageIcon(url));
		} catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + resourceName + StringDecoder.decode("")); 
		}
	}

	/**
	 * Caches further icons from the server
	 */
	protected void downloadOtherIcons() {
		try {
			String path = parameters.getBaseUrl().toString() + StringDecoder.decode(""); 
			URL url = new URL(path);
			IconCache.getInstance().cacheIcon(url);
			
			path = parameters.getBaseUrl().toString() + StringDecoder.decode(""); 
			url = new URL(path);
			IconCache.getInstance().cacheIcon(url);
			
			path = parameters.getBaseUrl().toString() + StringDecoder.decode(""); 
			url = new URL(path);
			IconCache.getInstance().cacheIcon(url);
			
			path = parameters.getBaseUrl().toString() + StringDecoder.decode(""); 
			url = new URL(path);
			IconCache.getInstance().cacheIcon(url);
		} catch (MalformedURLException e1) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e1.getMessage()); //$NON-NLS-1$
		}
	}
	
	/**
	 * This method creates the top panel containing a label, the folder master list
	 * (combo box), the path and the filter. It is put on top of the grid control
	 */
	private JPanel createTopPanel() {
		cmbAvailableFolders.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (topTreeNode != null) {
					topTreeNode.removeAllChildren();
				}

				// When the user chooses another folder, I refresh the grid on the right 
				fillFiles(getSelectedMountingPoint(), 
						"", 
						"",
						false);
			}
		});

		txtPath.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == '\n') {
					refreshFilesInGrid();
				}
			}
		});
		
		txtFilter.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == '\n') {
					refreshFilesInGrid();
				}
			}
		});
		
		JPanel pnl = new JPanel();
		JLabel lb = new JLabel(StringDecoder.decode("")); //$NON-NLS-1$
		pnl.add(lb);

		pnl.add(cmbAvailableFolders);
		pnl.add(txtPath);
		pnl.add(txtFilter);

		pnl.setBorder(new EtchedBorder());
		pnl.setLayout(oneFlowLayout);
		return pnl;
	}

	/**
	 * Creates the center panel containing the folder tree and the files grid
	 */
	private JPanel createCenterPanel() {
		JPanel pnl = new JPanel();
		pnl.setBorder(new EtchedBorder());
		JScrollPane treeScroll = new JScrollPane(trvFolders);
		JScrollPane gridScroll = new JScrollPane(grdFiles);
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, gridScroll);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(150);
		pnl.setLayout(new BorderLayout());
		pnl.add(splitPane, StringDecoder.decode(""));
		grdFiles.getParent().setBackground(Color.WHITE);

		grdFiles.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				lastGridClickTime = System.currentTimeMillis();
				if (e.getComponent().isEnabled() && e.getButton() == MouseEvent.BUTTON1) {
					Point p = e.getPoint();
					int row = grdFiles.rowAtPoint(p);
					int col = grdFiles.columnAtPoint(p);
					if (e.getClickCount() == 2) {
						lastGridClickTime = 0;
						handleGridDoubleClick(row, col);
						return;
					}
					handleGridSingleClick(row, col);
				}
			}
		});

		// Show the popup menu also when clicking on the empty area below the rows
		gridScroll.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3) {
					ppmFilesGrid.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
		return pnl;
	}

	/**
	 * Lays out the panel and creates its controls
	 */
	private void createControls() {
		setLayout(new BorderLayout());
		oneFlowLayout.setAlignment(FlowLayout.LEFT);
		JPanel topPanel = createTopPanel();
		JPanel centerPanel = createCenterPanel();
		setPreferredSizeForControls();
		add(topPanel, StringDecoder.decode(""));
		add(centerPanel, StringDecoder.decode(""));
		createPopupMenu();
		loadOtherClasses();
	}

	private void setPreferredSizeForControls() {
		int height = 22;
		cmbAvailableFolders.setPreferredSize(new Dimension(150, height));
		txtPath.setPreferredSize(new Dimension(200, height));
		txtFilter.setPreferredSize(new Dimension(50, height));
	}

	/**
	 * Returns the site name of the folder selected in the master folder list at top
	 * @return site name associated with the currently selected item
	 */
	private String getSelectedMountingPoint() {
		int index = cmbAvailableFolders.getSelectedIndex();
		if (index < 0) {
			LoggingFW.log(40000, this, StringDecoder.decode("")); //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}

		if (cmbAvailableFolders.getItemAt(index) instanceof FolderOption) {
			return (cmbAvailableFolders.getItemAt(index)).getName();
		} else {
			return cmbAvailableFolders.getItemAt(index).toString();
		}
	}

	/**
	 * Builds parameters for the post - builds the basic ones and the rest are retrieved from
	 * the parameters object
	 * @param service service number
	 * @param isApplet is this a java applet
	 * @return map of key value pairs
	 */
	private Map<String, String> createPostParameters(int service, boolean isApplet) {
		FileUploader u = new FileUploader();

		Map<String, String> map = u.buildParams(service, isApplet, parameters); 
		map.put(StringDecoder.decode(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
		return map;
	}

	/**
	 * Upload the given file to the server
	 * @param f - the file to be uploaded
	 * @param serverContextUrl is the URL base including the context
	 * @param folderName the folder name of the currently selected folder under the selected mounting point
	 * @return true on success or false when there's a failure during upload
	 */
	private boolean uploadOneFile(File f, String serverContextUrl, String folderName, long offset, StringBuffer sb) {
		FileUploader u = new FileUploader();
		return u.uploadChunks(this, f, serverContextUrl, folderName, offset, sb, httpSessionID, false);
	}
	
	/**
	 * @return whether the running transfer was aborted
	 */
	@Override
	public boolean isUploadAborted() {
		return downloadAborted;
	}

	/**
	 * Reports an error that occurred while storing a modified file
	 */
	@Override
	public void handleModificationError(File f, int statusCode, String s) {
		if (statusCode == 3) {
			displayError(StringDecoder.decode("") + f.getName() + StringDecoder.decode("")); //$NON-NLS-1$
		} else {
			displayError(StringDecoder.decode("") + f.getName() + StringDecoder.decode("") + s); //$NON-NLS-1$
		}
	}

	/**
	 * Uploads a locally modified file back to the server
	 * @param f file uploaded
	 * @param origMountingPoint the site where the file is stored on the server
	 * @param origBasePath the first part of the folder on the server
	 * @param origFileName the simple name of the file as stored on the server
	 */
	@Override
	public boolean uploadModifiedFile(File f, String origMountingPoint, String origBasePath, String origFileName) {
		LoggingFW.log(20000, this, StringDecoder.decode("") + origMountingPoint + StringDecoder.decode("") + origBasePath + StringDecoder.decode("") + origFileName); //$NON-NLS-1$

		if (origBasePath != null && origBasePath.startsWith("")) { //$NON-NLS-1$
			origBasePath = origBasePath.substring(1);
		}
		origMountingPoint  = parameters.buildEncodedUrl(origMountingPoint);
		origBasePath = parameters.normalizePath(origBasePath + "" + origFileName); //$NON-NLS-1$
		return uploadOneFile(f, origMountingPoint, origBasePath, 0, new StringBuffer());
	}

	/**
	 * Called when bytes have been transferred through the accelerated protocol
	 * @return false implies that the transfer should be aborted
	 */
	@Override
	public boolean bytesCopiedSoFar(File f, long fileSize, long totalSoFar, int currentFileNumber, boolean uploadFile) {
		activeTransferParamHolder.addBytes(totalSoFar);
		return true;
	}

	/**
	 * Called during a download to report progress
	 * @return false implies that the download should be aborted
	 */
	@Override
	public boolean downloadStatusUpdate(long totalBytesForOneFile, long fileSizeForAllFiles,
			int currentFileNumber) {
		activeTransferParamHolder.addBytes(currentFileNumber);
		
		if (downloadAborted) {
			return false;
		}

		return true;
	}
	
	/**
	 * Reads the accelerated protocol settings from the server and probes whether the protocol can be used
	 */
	protected void checkForAcceleratedProtocol() {
		if (!isApplication) {
			return; 
		}

		acceleratedPort = 0;
		acceleratedProtocolSupport = 0;
		String url = parameters.getBaseUrlString(true) + StringDecoder.decode("");
		try {
			String response = FileUtil2.fetchUrl(url, 10000);
			XmlConfig config = new XmlConfig(response);
			if (!config.isLoaded()) {
				LoggingFW.log(20000, this, StringDecoder.decode("")); //$NON-NLS-1$
				return;
			}
			
			// Check whether accelerated protocol is enabled
			int port = FileUtil2.parseIntOrDefault(config.getNodeValue(""), 0); 
			if (port <= 0) {
				return;
			}

			acceleratedPort = port;
			acceleratedProtocolSupport = config.getNodeValue("").equalsIgnoreCase(StringDecoder.decode("")) ? 1 : 2;
			acceleratedProtoSleepTime = FileUtil2.parseIntOrDefault(config.getNodeValue(""), 0); 
			acceleratedProtoSleepIteration = FileUtil2.parseIntOrDefault(config.getNodeValue(""), 0); 
			acceleratedPortEncrypted = config.getNodeValue("").equalsIgnoreCase(StringDecoder.decode(""));

			// Now, probe the server to make sure that accelerated transfer works
			UdpSender sender = new UdpSender(parameters.getBaseUrl().getHost(), port);
			int status = sender.probe(parameters.getBaseUrl().getHost(), port, acceleratedProtocolSupport == 1);
			if (status == 0) {
				acceleratedProtocolSupport = 0; 
			} else if (status == 1) {
				acceleratedProtocolSupport = 2;
			} else if (status == 3) {
				acceleratedProtocolSupport = 1;
			}
		} catch (VelroniaException e) {
			LoggingFW.log(20000, this, StringDecoder.decode("")); //$NON-NLS-1$
		}
	}

	/**
	 * Asks the server for the size of an already uploaded file
	 * @param sourceBasePath base path
	 * @param fileName file name
	 * @return size of file on the server
	 */
	private long getExistingFileSize(String mounting, String sourceBasePath, String fileName) {
		HttpClient client = new HttpClient(httpSessionID);
		int cmdNumber = 15;
		Map<String, String> params = createPostParameters(cmdNumber, false);
		
		if (sourceBasePath == null || !sourceBasePath.startsWith("")) { //$NON-NLS-1$
			sourceBasePath = ""; //$NON-NLS-1$
		}
		sourceBasePath += fileName;

		params.put(StringDecoder.decode(""), mounting + StringDecoder.decode("")); //$NON-NLS-1$
		params.put(StringDecoder.decode(""), sourceBasePath == null ? "" : sourceBasePath); //$NON-NLS-1$

		try {
			String response = client.fetchString(parameters.getBaseUrlString(true), params, ""); //$NON-NLS-1$
			LoggingFW.log(10000, this, response);
			XmlResponse xmlResponse = new XmlResponse(response);
			if (xmlResponse.getStatusCode() == cmdNumber) {
				List<FileEntry> list = xmlResponse.getFileInfos();
				if (list.size() >= 1) {
					long t =  list.get(0).getTimestamp(); // There'll be only one - the file name that we are looking for
					if (t > 0) {
						return t;
					}
				}
			}
		} catch (IOException e) {
			// Treated as if the server has nothing yet
		}
		
		return 0;
	}
	
	/**
	 * Calculates the total size of the selected files and the additional files to download
	 */
	private long computeFileSizeOfSelectedFiles() {
		long size = 0;
		int rows[] = grdFiles.getSelectedRows();
		for (int i=0; i<rows.length; i++) {
			size += grdFiles.getFileSize(rows[i]);
		}

		for (int i=0; i<additionalDownloadableFiles.size(); i++) {
			size += additionalDownloadableFiles.get(i).getTimestamp();
		}
		return size;
	}

	/**
	 * Replaces folders in the upload list by the files and folders they contain
	 */
	private void analyzeUploadedFiles() {
		List<File> list = new ArrayList<File>();
		for (int i=0; i<uploadFileList.size(); i++) {
			if (uploadFileList.get(i).isFile()) {
				list.add(uploadFileList.get(i));
			} else if (uploadFileList.get(i).isDirectory()) {
				Iterator<?> iterator = FileUtil2.collectPaths(uploadFileList.get(i), (Collection) null).iterator();
				while (iterator.hasNext()) {
					File file = new File((String) iterator.next());
					if (file.isFile()) {
						list.add(file);
					} else if (file.isDirectory()) {
						list.add(file);
					}
				}
			}
		}
		uploadFileList = list;
	}

	/**
	 * Called when one of the grid rows is clicked once; shows the note of the file
	 */
	private void handleGridSingleClick(int row, int col) {
		if (grdFiles.getSelectedRowCount() == 1) {
			String fileName = grdFiles.getFileName(row);
			fetchAndDisplayNote(txtPath.getText() + "" + fileName, true); //$NON-NLS-1$
		}
	}

	/**
	 * Called when one of the grid rows is double clicked. A folder is opened, anything else is downloaded
	 */
	private void handleGridDoubleClick(int row, int col) {
		if (grdFiles.isFolder(row) && grdFiles.getSelectedRowCount() == 1) {
			String fileName = grdFiles.getFileName(row);
			String newPath;
			if (fileName.equals("")) {
				newPath = new File(txtPath.getText()).getParent();
				if (Platform.isOsCheckTwo()) {
					newPath = FileUtil2.replace(newPath, StringDecoder.decode(""), "");
				}
			} else {
				newPath = txtPath.getText() + "" + fileName;
			}
			DefaultMutableTreeNode node = getTreeNodeForGivenPath(newPath);
			if (node != null) {
				trvFolders.setSelectionPath(new TreePath(node.getPath()));
			}
		} else {
			downloadSelectedFiles();
		}
	}
	
	/**
	 * Checks the given credentials against the server
	 * @param parameters
	 * @return 3 when valid, 1 when invalid, 0 when the server could not be reached
	 */
	@Override
	public int validateCredentials(AuthTicket parameters) {
		this.parameters = parameters;

		HttpClient client = new HttpClient();
		int cmdNumber = 3;
		Map<String, String> params = createPostParameters(cmdNumber, isApplication);

		try {
			String response = client.fetchString(parameters.getBaseUrlString(true), params, ""); //$NON-NLS-1$
			XmlResponse xmlResponse = new XmlResponse(response);
			if (xmlResponse.getStatusCode() == 3) {
				return 3;
			} else if (xmlResponse.getStatusCode() == 2) {
				return 1;
			} 
			
			LoggingFW.log(40000, this, StringDecoder.decode("")); //$NON-NLS-1$
			return 0;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
			return 0;
		}
	}
}
