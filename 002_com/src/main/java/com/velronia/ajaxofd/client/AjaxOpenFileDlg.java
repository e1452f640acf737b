/*
 * Runs in the browser as a GWT entry point. On load it adds a path text box and a button to the
 * page, asks the server for the file separator, and decides from a hidden page element whether
 * file listing is enabled. The button opens a modal dialog holding a fresh tree filled with root
 * names from the server. Selecting a folder fetches its subfolders and then its files and adds
 * them under that item, and OK writes the item's separator-joined path into the text box. All
 * server calls go through one asynchronous OpenFileDlgService proxy, and the handlers share
 * selectedItem, tree, fileSeparator and ready.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;

import unnamed.StringDecoder;

public class AjaxOpenFileDlg implements EntryPoint {

	/**
	 * Gates loadFiles; it stays false unless onModuleLoad finds the hidden element with a non-null
	 * value.
	 */
	private boolean ready = false;
	private final OpenFileDlgServiceAsync service = (OpenFileDlgServiceAsync)GWT.create(OpenFileDlgService.class);
	/**
	 * Holds the separator from the server once its reply arrives; getFullPath uses whatever value
	 * is here when a path is built.
	 */
	private String fileSeparator = "";
	/**
	 * Sent to the server as the extensions filter when files are loaded; nothing shown here
	 * changes it.
	 */
	private String currentFolder = "";
	private TextBox pathBox;
	private Tree tree;
	/**
	 * The async callbacks read this when their reply arrives, so the returned names are added
	 * under whatever item is selected at that moment.
	 */
	private TreeItem selectedItem = null;
	private Button openButton;
	private PopupPanel statusPopup = null;
	private Label statusLabel = new Label(StringDecoder.decode(""));

	//__________________________________________________________________________
	// Creates a new tree item for a file or a folder and adds it under the
	// parent, or to the tree root when parent is null
	//__________________________________________________________________________
	private void addTreeItem(TreeItem parent, String name, boolean isFile) {
		// Files and folders get different decoded HTML wrappers, while appendEscaped makes any
		// markup in the name display as plain text.
		SafeHtmlBuilder sb = new SafeHtmlBuilder();
		BrowserTreeItem item = null;
		
		if (isFile) {
			sb.appendHtmlConstant(StringDecoder.decode(""));  
			sb.appendEscaped(name);
			sb.appendHtmlConstant(StringDecoder.decode(""));
			item = new BrowserTreeItem(sb.toSafeHtml());
			item.setFile(true);
		}
		else {
			sb.appendHtmlConstant(StringDecoder.decode(""));  
			sb.appendEscaped(name);
			sb.appendHtmlConstant(StringDecoder.decode(""));
			item = new BrowserTreeItem(sb.toSafeHtml());
			item.setFile(false);
		}
		
		if (parent == null) {
			tree.addItem(item);
		}
		else {
			parent.addItem(item);
		}
	}

	/**
	 * Returns true only when the element exists and, wrapped as a Hidden, gives a non-null value.
	 */
	private boolean isHiddenFieldPresent() {
		Element existingElem = DOM.getElementById(StringDecoder.decode(""));
    	if (existingElem != null) {
    		ExistingHidden existing = new ExistingHidden(existingElem);
    		if (existing.getValue() != null) {
    			return true;
    		}
		}
    	return false;
	}
	
	@Override
	public void onModuleLoad() {
		openButton = new Button(StringDecoder.decode(""));
		pathBox = new TextBox();
		pathBox.setText("");

		com.google.gwt.dom.client.Element textElem = DOM.getElementById(StringDecoder.decode(""));
		if (textElem != null) {
			// If a page element with the decoded id exists, the text box starts with that
			// element's attribute value.
			String initialValue = textElem.getAttribute(StringDecoder.decode(""));
			if (initialValue != null) {
				pathBox.setText(initialValue);
			}
		}
		
        pathBox.setStyleName(StringDecoder.decode(""));
        pathBox.setName(StringDecoder.decode(""));

        openButton.setStyleName(StringDecoder.decode(""));
		openButton.setTitle(StringDecoder.decode(""));
		// The separator request is sent before the widgets are attached, and its reply may arrive
		// at any later time.
		loadFileSeparator();
		
		RootPanel.get("").add(pathBox);
	    RootPanel.get(StringDecoder.decode("")).add(openButton);
	    
	    pathBox.setFocus(true);
	    
	    ready = isHiddenFieldPresent(); 
	    
	    openButton.setTitle(StringDecoder.decode(""));
	    openButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				event.preventDefault();
				// Each click builds a new dialog and a new tree, so the roots are fetched again
				// every time.
				final DialogBox dialog = createDialog(pathBox.getText());
				dialog.showRelativeTo(openButton);  
			}
		});
	}

	/**
	 * Replaces the tree field with a new Tree, wires selection and starts loading roots; the roots
	 * are added after the tree has already been returned.
	 */
	private Tree createTree () {
	    tree = new Tree();
		tree.addStyleName(StringDecoder.decode(""));
		
	    tree.addSelectionHandler(new SelectionHandler<TreeItem>() {
	        @Override
	        public void onSelection(SelectionEvent<TreeItem> event) {
	        	// Selecting the item that is already selected does nothing. A folder item, or any
	        	// TreeItem that is not a BrowserTreeItem, triggers loadFolders; a file item only
	        	// becomes the selection, which OK can then return.
	        	if (event.getSelectedItem() != selectedItem) {
	        		selectedItem = event.getSelectedItem();
	        		if (selectedItem instanceof BrowserTreeItem) {
	        			boolean isFile = ((BrowserTreeItem)selectedItem).isFile();
	        			if (!isFile) {
	 	        			loadFolders();        			
	        			}
	        		}
	        		else {
	 	        		loadFolders();
	        		}
	        	}
	        }
	    });
	    
	    //__________________________________________________________________________
	    // Populate the tree. Launch an asynchronous call to the server to get 
	    // a list of available roots
	    //__________________________________________________________________________
	    loadRoots();
	    
	    return tree;
	}
	
	//__________________________________________________________________________
	// The following method actually makes a call to the server to get a list 
	// of available files in a folder
	//__________________________________________________________________________
	private void loadFiles (final String folderPath, String extensions) {

		// Does nothing unless ready. Otherwise the returned names are added as file items, and a
		// null reply raises an alert and clears the status.
		if (!ready) {
        	return;
        }
        service.getFileNames(folderPath, extensions, new AsyncCallback<String []> () {
					
			@Override
			public void onFailure(Throwable caught) {
				showError(caught.getMessage());
			}

			@Override
			public void onSuccess(String[] result) {
			
				if (result == null) {
					Window.alert(StringDecoder.decode(""));	
					showStatus("");
				}
				else {
					for (int k=0; k<result.length; k++) {
						addTreeItem(selectedItem, result[k], true);
					}
					showStatus("");
				}
			}
		});				
	}

    /**
     * Builds the popup once, modal and not auto-hiding, with an image beside the shared label. An
     * empty message hides it. Otherwise the popup is centred: with a 1000-pixel-wide window and a
     * 200-pixel popup, left is (1000 - 200) / 2 = 400.
     */
    private void showStatus(String msg) {
		if (statusPopup == null) {
			statusPopup = new PopupPanel(false, true);
			Grid grid = new Grid(1, 2);
			grid.setWidget(0, 0, new Image(StringDecoder.decode("")));
			grid.setWidget(0, 1, statusLabel);
			statusPopup.setWidget(grid);
		}
		if (msg.isEmpty()) {
			statusPopup.hide();
		} else {
			statusLabel.setText(msg);
			statusPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
				@Override
				public void setPosition(int offsetWidth, int offsetHeight) {
					int left = (Window.getClientWidth() - offsetWidth) / 2;
					int top = (Window.getClientHeight() - offsetHeight) / 2;
					statusPopup.setPopupPosition(left, top);
				}
			});
		}
	}
	
	private void loadFileSeparator () {
		service.getFileSeparator(new AsyncCallback<String> () {

			@Override
			public void onFailure(Throwable caught) {
				showError(caught.getMessage());
			}

			@Override
			public void onSuccess(String separator) {
				// A null reply keeps the current separator.
				if (separator != null) {
					fileSeparator = separator; 
				}
			}
		});				
	}
	
	//__________________________________________________________________________
	// The following method actually makes a call to the server to get a list 
	// of available roots
	//__________________________________________________________________________
	private void loadRoots () {
		showStatus(StringDecoder.decode(""));
		
		service.getRootNames(new AsyncCallback<String []> () {
						
			@Override
			public void onFailure(Throwable caught) {
				showError(caught.getMessage());
			}

			@Override
			public void onSuccess(String[] result) {
				if (result != null) {
					for (int k=0; k<result.length; k++) {
						// A null parent places each root at the top level of the tree as a folder
						// item.
						addTreeItem(null, result[k], false);
					}
				}
				showStatus("");
			}
		});				
	}
	
	/**
	 * Builds the path recursively from the root down, putting fileSeparator between parts unless
	 * the parent path already ends with it. With "/" as the separator, root "/" and child "home"
	 * give "/home", and a further "a.txt" gives "/home/a.txt".
	 */
	private String getFullPath (TreeItem item) {
		String path = null;
		if (item.getParentItem() == null) {
			path = item.getText();
		}
		else {
			path = getFullPath(item.getParentItem());
			if (path.endsWith(fileSeparator)) {
				path += item.getText();
			}
			else {
				path += fileSeparator + item.getText();
			}
		}
		return path;
	}

	private void showError (String message) {
		System.out.println (message);
		Window.alert(message);
	}
	
	//__________________________________________________________________________
	// The following method actually makes a call to the server to get a list 
	// of available folders
	//__________________________________________________________________________
	private void loadFolders () {
		// Needs a selection, otherwise it shows an alert. The selected item's full path is sent to
		// the server, and the returned names are added as folder items.
		if (selectedItem == null) {
			Window.alert(StringDecoder.decode(""));
		}
		else {
			showStatus(StringDecoder.decode(""));
			final String path = getFullPath(selectedItem);
			service.getFolderNames(path, new AsyncCallback<String []> () {
				
				@Override
				public void onSuccess(String[] result) {
					if (result == null) {
						Window.alert(StringDecoder.decode(""));
						showStatus("");
					}
					else {
						for (int k=0; k<result.length; k++) {
							addTreeItem(selectedItem, result[k], false);
						}
						// Files are requested only after the folders reply succeeds, so folder
						// items are always added before file items.
						loadFiles(path, currentFolder);
						showStatus("");
					}
				}
				
				@Override
				public void onFailure(Throwable caught) {
					showError(caught.getMessage());
				}
			});				
		}
	}
	
	/**
	 * Builds a modal, not auto-hiding dialog with the scrolling tree above the OK and Cancel
	 * buttons.
	 */
	private DialogBox createDialog(String currentValue) {
		final DialogBox dlg = new DialogBox(false, true);
		DockPanel pnlBrowse = new DockPanel();
		ScrollPanel pnlScroller = new ScrollPanel();
		FlowPanel pnlAction = new FlowPanel();
		Button btnOK    = new Button(StringDecoder.decode(""));
		Button btnCancel = new Button (StringDecoder.decode(""));
	
		tree = createTree();
		
		dlg.setStyleName(StringDecoder.decode(""));
		pnlScroller.setStyleName(StringDecoder.decode(""));
	
		btnOK.setStyleName(StringDecoder.decode(""));
		btnCancel.setStyleName(StringDecoder.decode(""));
		pnlAction.setStyleName(StringDecoder.decode(""));
		
		pnlScroller.add(tree);
	
		pnlAction.add(btnOK);
		pnlAction.add(btnCancel);
	
		pnlBrowse.add(pnlScroller, DockPanel.NORTH);
		pnlBrowse.add(pnlAction, DockPanel.SOUTH);
		
		dlg.setText(StringDecoder.decode(""));
		dlg.setWidget(pnlBrowse);
		
		btnOK.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// OK needs a selection. The chosen item's full path, whether file or folder,
				// replaces the text box content before the dialog closes.
				if (selectedItem == null) {
					Window.alert(StringDecoder.decode(""));
				}
				else {
					pathBox.setText(getFullPath(selectedItem));
					dlg.hide();
				}
			}
		});
	
		btnCancel.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				dlg.hide();
			}
		});
	
		return dlg;
	}
}
