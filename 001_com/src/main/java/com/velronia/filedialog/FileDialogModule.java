/*
 * Client-side GWT entry point that places a path text box and a browse button on the page and, on
 * each click, opens a modal dialog holding a tree of files fetched over RPC. Roots are loaded when
 * the tree is built, and selecting a node asks the server for its children, then optionally for
 * search results, appending both under that node. Choosing OK writes the selected node's path into
 * the text box; the path is rebuilt by joining ancestor labels with the separator fetched from the
 * server. The fields tree, selectedItem and separator are shared between the UI handlers and the
 * asynchronous callbacks.
 */
package com.velronia.filedialog;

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

public class FileDialogModule implements EntryPoint
{

	/*
	 * UI Related Declarations
	 */

	// Main widgets
	private Button browseButton;
	/**
	 * Last node chosen in the tree; the OK handler reads it, and the RPC callbacks attach their
	 * results to whatever node it holds when they complete, not when the request was sent.
	 */
	private TreeItem selectedItem = null;

	private Label statusLabel = new Label(StringDecoder.decode(""));
	/**
	 * Set once at load from hasHiddenValue; while false, searchChildren returns without calling
	 * the server.
	 */
	private boolean searchEnabled = false;
	private TextBox pathBox;
	private final FileDialogServiceAsync fileService = (FileDialogServiceAsync) GWT
			.create(FileDialogService.class);

	private PopupPanel waitPopup = null;
	/**
	 * Filled asynchronously by loadSeparator with the string returned by getCurrentDirectory;
	 * getItemPath joins labels with it, so paths built before that reply arrives use the initial
	 * value.
	 */
	private String separator = "";
	private String currentPath = "";
	
	private Tree tree;
	/**
	 * Builds the popup on first use and reuses it afterwards; an empty status hides it, while any
	 * other text is shown beside the image and the popup is centred, e.g. a 200-pixel-wide popup
	 * in a 1000-pixel-wide window is placed at left 400.
	 */
	private void showStatus(String status)
	{
		if (waitPopup == null)
		{
			// autoHide false and modal true, so clicking outside cannot dismiss it and events to
			// other widgets are blocked while it shows.
			waitPopup = new PopupPanel(false, true);
			Grid longPopup = new Grid(1, 2);
			longPopup.setWidget(0, 0,
					new Image(StringDecoder.decode("")));
			longPopup.setWidget(0, 1, statusLabel);
			waitPopup.setWidget(longPopup);
		}

		if (status.isEmpty())
		{
			waitPopup.hide();
		}
		else
		{
			statusLabel.setText(status);
			waitPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback()
			{
				public void setPosition(int offsetWidth, int offsetHeight)
				{
					int left = (Window.getClientWidth() - offsetWidth) / 2;
					int top = (Window.getClientHeight() - offsetHeight) / 2;
					waitPopup.setPopupPosition(left, top);
				}
			});
		}
	}

	/**
	 * Creates a FileTreeItem whose label is the escaped text between two fixed HTML fragments;
	 * search results are flagged as directories, so selecting them never triggers a child load,
	 * while listing results are not flagged. A null parent puts the item at the top level of the
	 * current tree.
	 */
	private void addTreeItem(TreeItem parentItem, String text,
			boolean enableSearch)
	{
		FileTreeItem currentItem = null;
		SafeHtmlBuilder sb = new SafeHtmlBuilder();
		if (enableSearch) {
			sb.appendHtmlConstant(StringDecoder.decode(""));
			sb.appendEscaped(text);
			sb.appendHtmlConstant(StringDecoder.decode(""));
			currentItem = new FileTreeItem(sb.toSafeHtml());
			currentItem.setDirectory(true);
		}
		else {
			sb.appendHtmlConstant(StringDecoder.decode(""));
			sb.appendEscaped(text);
			sb.appendHtmlConstant(StringDecoder.decode(""));
			currentItem  = new FileTreeItem(sb.toSafeHtml());
			currentItem.setDirectory(false);
		}
			
		if (parentItem == null) { //If a root item, then add directly to the tree
			tree.addItem(currentItem);
		}
		else {
			parentItem.addItem(currentItem);
		}

	}

	/**
	 * True only if the page holds an element with the given id and, once wrapped as a Hidden
	 * widget, that element yields a non-null value; the result decides whether search is enabled.
	 */
	private boolean hasHiddenValue()
	{
		
		Element element = DOM.getElementById(StringDecoder.decode(""));
		if (element != null)
		{
			HiddenFieldWidget widget = new HiddenFieldWidget(element);
			if (widget.getValue() != null)
			{
				return true;
			}
		}

		return false;
	}
	
	
	/**
	 * The text box is seeded from a page element's attribute when that element exists, the
	 * separator request goes out before any dialog can be opened, and search enablement is read
	 * once here.
	 */
	public void onModuleLoad()
	{
		browseButton = new Button(StringDecoder.decode(""));
		pathBox = new TextBox();
		pathBox.setText("");
		
		com.google.gwt.dom.client.Element e = DOM.getElementById(StringDecoder.decode(""));
		if (e != null) {
			String val = e.getAttribute(StringDecoder.decode(""));
			if (val != null) {
				pathBox.setText(val);
			}
		}
		
		pathBox.setStyleName(StringDecoder.decode(""));
		pathBox.setName(StringDecoder.decode(""));
		browseButton.setStyleName(StringDecoder.decode(""));
		browseButton.setTitle(StringDecoder.decode(""));
		
		loadSeparator(); // Load the standard separator char for this system	
		RootPanel.get("").add(pathBox);
		RootPanel.get(StringDecoder.decode("")).add(
				browseButton);
		pathBox.setFocus(true);
		searchEnabled = hasHiddenValue(); // Check the hidden field
		browseButton.setTitle(StringDecoder.decode(""));

		// Create a new browse dialog when button is clicked
		browseButton.addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				event.preventDefault();
				// A new dialog and tree are built on every click, so each browse starts from
				// freshly loaded roots.
				createDialog(pathBox.getText()).showRelativeTo(browseButton);
			}
		});
	}

	
	/**
	 * Pull all children for the selected node.
	 */
	private void loadChildren()
	{
		if (selectedItem == null)
		{
			Window.alert(StringDecoder.decode(""));
			return;
		}

		showStatus(StringDecoder.decode(""));
		
		// Load children for this item
		final String path = getItemPath(selectedItem);
		fileService.listFiles(path, new AsyncCallback<String[]>()
		{
			@Override
			public void onSuccess(String[] items)
			{
				if (items == null)
				{
					Window.alert(StringDecoder
							.decode(""));
					showStatus("");
					return;
				}
				for (int i = 0, length = items.length; i < length; i++)
				{
					addTreeItem(selectedItem, items[i], false);
				}
				
				searchChildren(path, currentPath);

				showStatus("");
			}

			@Override
			public void onFailure(Throwable caught)
			{
				showError(caught.getMessage());
			}
		});
	}

	// General Purpose error handler
	private void showError(String message) {
		System.out.println(message);
		Window.alert(message);
		
	}
	
	/**
	 * Assembles a modal dialog with the tree in a scroll panel above the OK and Cancel buttons;
	 * building the tree replaces the tree field and starts loading roots into it.
	 */
	private DialogBox createDialog(String title)
	{
		final DialogBox dialogBox = new DialogBox(false, true);
		DockPanel dockPanel = new DockPanel();
		ScrollPanel scrollPanel = new ScrollPanel();
		FlowPanel flowPanel = new FlowPanel();

		Button ok = new Button(StringDecoder.decode(""));
		Button cancel = new Button(StringDecoder.decode(""));

		tree = createTree();

		// Apply styles to the dialog box and its children
		dialogBox.setStyleName(StringDecoder.decode(""));
		scrollPanel.setStyleName(StringDecoder.decode(""));
		ok.setStyleName(StringDecoder.decode(""));
		cancel.setStyleName(StringDecoder.decode(""));
		flowPanel.setStyleName(StringDecoder.decode(""));

		scrollPanel.add(tree);
		flowPanel.add(ok);
		flowPanel.add(cancel);

		dockPanel.add(scrollPanel, DockPanel.NORTH);
		dockPanel.add(flowPanel, DockPanel.SOUTH);

		dialogBox.setText(StringDecoder.decode(""));
		dialogBox.setWidget(dockPanel);
		ok.addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				if (selectedItem == null) {
					Window.alert(StringDecoder.decode(""));
					return;
				}
					
				// The path is rebuilt from the node's ancestors rather than read from a stored
				// value.
				pathBox.setText (getItemPath(selectedItem));
				dialogBox.hide();
			}
		});

		cancel.addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				dialogBox.hide();
			}
		});

		return dialogBox;
	}

	
	// Loads the root items on the dialog box
	private void loadRoots()
	{
		showStatus(StringDecoder.decode(""));
		
		fileService.listRoots(new AsyncCallback<String[]>()
		{
			@Override
			public void onSuccess(String[] roots)
			{
				if (roots != null) {
					for (int i = 0, count = roots.length; i < count; i++) {
						addTreeItem(null, roots[i], false);
					}
				}
				
				showStatus("");
			}

			@Override
			public void onFailure(Throwable caught)
			{
				showError(caught.getMessage());
			}
		});
	}

	
	private Tree createTree()
	{
		// The field is assigned before loadRoots so that roots, added through addTreeItem with a
		// null parent, land in this new tree.
		tree = new Tree() ;
		tree.addStyleName(StringDecoder.decode(""));
		tree.addSelectionHandler(new SelectionHandler<TreeItem>()
		{
			@Override
			public void onSelection(SelectionEvent<TreeItem> event)
			{
				// Selecting the node that is already selected does nothing; any other node becomes
				// selectedItem and may start a load.
				if ((TreeItem) event.getSelectedItem() != selectedItem) {
					selectedItem = (TreeItem) event.getSelectedItem();
					
					// Only pull children for items whose directory flag is not set
					if (selectedItem instanceof FileTreeItem) {
						if (!((FileTreeItem) selectedItem).getDirectory()) {
							loadChildren();
							return;
						}
					}
					else {
						loadChildren();
					}
				}
					
			}
		});

		loadRoots();
		return tree;
	}

	/**
	 * When enabled, asks the server to search under path excluding excludeMask and appends each
	 * result under selectedItem as a directory-flagged item; a null reply alerts the user and
	 * hides the status popup.
	 */
	private void searchChildren(String path, String excludeMask)
	{
		// If the file search is not enabled, then do not perform any action
		if (!searchEnabled )
		{
			return;
		}
		fileService.searchFiles(path, excludeMask, new AsyncCallback<String[]>()
		{
			@Override
			public void onFailure(Throwable caught)
			{
				showError(caught.getMessage());
			}

			@Override
			public void onSuccess(String[] dirs)
			{
				if (dirs == null)
				{
					Window.alert(StringDecoder.decode(""));
					showStatus("");
					return;
				}
		
				for (int i = 0, length = dirs.length; i < length; i++)
					{
						addTreeItem(selectedItem, dirs[i], true);
					}

				showStatus("");
			}
		});

	}

	/**
	 * Recursively joins labels from the root down, inserting the separator only when the prefix
	 * does not already end with it; with separator "/", a root labelled "/" and children "home"
	 * then "docs" give "/home", then "/home/docs".
	 */
	private String getItemPath(TreeItem item)
	{
		if (item.getParentItem() == null) // For the root items
			{
			return item.getText();
			}
		else
		{
			String prefix = getItemPath(item.getParentItem());
			if (prefix.endsWith(separator))
			{
				return prefix + item.getText();
			}
			else
			{
				return prefix + separator + item.getText();
			}
		}
	}

	private void loadSeparator() // Loads in the system dependent separator char
	{
		// A null reply leaves the separator unchanged; failures are reported through showError.
		fileService.getCurrentDirectory(new AsyncCallback<String>()
		{
			@Override
			public void onFailure(Throwable caught)
			{
				showError(caught.getMessage());
			}

			@Override
			public void onSuccess(String result)
			{
				if (result != null)
				{
					separator = result;
				}

			}
		});

	}
	
	
}
