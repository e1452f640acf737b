/*
 * Runs the web file manager in the browser: it builds a toolbar, a folder tree and a file table,
 * loads the configuration and then the mounting points through the asynchronous "fileman" service.
 * The fields mountingPoint and folder name the current location, files holds the last listing, and
 * selected holds zero-based indexes into files that every file action reads. Choosing a tree item
 * or double-clicking a folder sets the location and calls listFolder, which replaces files and
 * clears the selection. Dialogs answer through the handler methods, keyed by the ID constants, and
 * most actions end in refresh(), which shows the server's text and lists the folder again.
 */
package com.velronia.ajaxfe.client;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;

/**
 * The web file manager: a tree of the mounting points and their folders, the file list of the chosen folder and the
 * actions on its files, each through the "fileman" service and the dialogs of this package.
 */
public class AjaxFileExplorer implements EntryPoint, InputBoxHandler, PromptBoxHandler, FileReplaceDialogHandler,
		PublicLinkDialogHandler, SearchDialogHandler, ListControlMouseListener, VersionDialogHandler, UploadAbortHandler {

	/**
	 * Keys that tell a dialog callback which action opened it; inputBoxOkClicked switches on them,
	 * so they must stay distinct. ID_DELETE and ID_DOWNLOAD open a QuestionBox but are answered in
	 * the same switch.
	 */
	private static final int ID_NEW_FOLDER = 1;
	private static final int ID_RENAME = 2;
	private static final int ID_DELETE = 3;
	private static final int ID_ZIP = 4;
	private static final int ID_DOWNLOAD = 5;
	private static final int ID_NOTE = 6;

	/**
	 * GWT.create builds the client proxy; every call returns at once and its callback runs later,
	 * so code after a call runs before the answer arrives.
	 */
	private final FileManServiceAsync service = (FileManServiceAsync) GWT.create(FileManService.class);

	/**
	 * Holds defaults until getConfigParameters answers with a non-null holder.
	 */
	private ConfigParamHolder config = new ConfigParamHolder();
	private String mountingPoint = "";
	/**
	 * Path inside the mounting point; "" is the mount's root, and mountingPoint + folder is the
	 * path shown in pathLabel.
	 */
	private String folder = "";
	/**
	 * Sent with getFiles and abortUploads.
	 */
	private String dragAndDropSessionId = "";
	/**
	 * Entry i of files is shown in table row i + 1, because row 0 is the header.
	 */
	private FileHolder[] files = new FileHolder[0];
	/**
	 * A TreeSet keeps the indexes sorted, so firstSelected() gives the lowest row and
	 * selectedNames() lists names in table order.
	 */
	private final TreeSet<Integer> selected = new TreeSet<Integer>();

	/**
	 * Set only after cutOrCopy succeeds; paste sends just the target, so the source folder is kept
	 * here only for the status text.
	 */
	private boolean clipboardFull;
	private String clipboardMountingPoint;
	private String clipboardFolder;
	/**
	 * Kept between downloadPreReqQuestion and downloadPreReqAnswer, since the answer call must
	 * send the question back.
	 */
	private String downloadQuestion;
	private String publicLinkSubject = "";

	private final Tree folderTree = new Tree();
	private final ListControl fileList = new ListControl();
	private final Label statusLabel = new Label();
	private final Label pathLabel = new Label();
	/**
	 * A new SearchDialog is made on each Search click; searchFiles reports to the latest one.
	 */
	private SearchDialog searchDialog;
	/**
	 * Both are made on the first watchUploads call and reused after.
	 */
	private FileUploadStatusWindow uploadWindow;
	private Timer uploadTimer;

	public void onModuleLoad() {
		FlowPanel toolbar = new FlowPanel();
		toolbar.add( button( "Refresh", new ClickHandler() { public void onClick( ClickEvent e ) { listFolder(); } } ) );
		toolbar.add( button( "Up", new ClickHandler() { public void onClick( ClickEvent e ) { folderUp(); } } ) );
		toolbar.add( button( "New folder", new ClickHandler() { public void onClick( ClickEvent e ) {
			new InputBox( AjaxFileExplorer.this, ID_NEW_FOLDER, "New folder", "Name of the new folder", "" ).center(); } } ) );
		toolbar.add( button( "Rename", new ClickHandler() { public void onClick( ClickEvent e ) {
			// oneSelected shows a message and returns false unless exactly one row is selected, so
			// no dialog opens.
			if ( oneSelected() ) new InputBox( AjaxFileExplorer.this, ID_RENAME, "Rename", "New name", firstSelected().getName() ).center(); } } ) );
		toolbar.add( button( "Copy", new ClickHandler() { public void onClick( ClickEvent e ) { cutOrCopy( true ); } } ) );
		toolbar.add( button( "Cut", new ClickHandler() { public void onClick( ClickEvent e ) { cutOrCopy( false ); } } ) );
		toolbar.add( button( "Paste", new ClickHandler() { public void onClick( ClickEvent e ) { paste( new PasteOptions() ); } } ) );
		toolbar.add( button( "Delete", new ClickHandler() { public void onClick( ClickEvent e ) {
			// join escapes the names as HTML before they reach the question box.
			if ( anySelected() ) new QuestionBox( AjaxFileExplorer.this, ID_DELETE, "Delete", join( selectedNames() ) ).center(); } } ) );
		toolbar.add( button( "Zip", new ClickHandler() { public void onClick( ClickEvent e ) {
			if ( anySelected() ) new InputBox( AjaxFileExplorer.this, ID_ZIP, "Zip", "Name of the archive", "" ).center(); } } ) );
		toolbar.add( button( "Unzip", new ClickHandler() { public void onClick( ClickEvent e ) { unzip(); } } ) );
		toolbar.add( button( "Download", new ClickHandler() { public void onClick( ClickEvent e ) { download(); } } ) );
		toolbar.add( button( "Search", new ClickHandler() { public void onClick( ClickEvent e ) {
			// The search starts at the path that is open now.
			searchDialog = new SearchDialog( AjaxFileExplorer.this, mountingPoint + folder, config.isAllowSearchingContents(),
					config.getNumDaysToGoBackForSearch() );
			searchDialog.center(); } } ) );
		toolbar.add( button( "Public link", new ClickHandler() { public void onClick( ClickEvent e ) {
			if ( anySelected() ) new PublicLinkDialog( AjaxFileExplorer.this, true, publicLinkSubject, config.getPubLinkExpIndex(),
					config.isNotifyCreator(), config.isMandatoryPasswordForPBLinks() ).center(); } } ) );
		toolbar.add( button( "Note", new ClickHandler() { public void onClick( ClickEvent e ) { editNote(); } } ) );
		toolbar.add( button( "Versions", new ClickHandler() { public void onClick( ClickEvent e ) { showVersions(); } } ) );
		toolbar.add( button( "Lock", new ClickHandler() { public void onClick( ClickEvent e ) { lockOrRelease(); } } ) );
		toolbar.add( button( "Upload status", new ClickHandler() { public void onClick( ClickEvent e ) { watchUploads(); } } ) );

		fileList.setMouseClickListener( this );
		fileList.setStyleName( "fileList" );
		// Selecting an item lists its folder; opening one loads its sub folders only then.
		folderTree.addSelectionHandler( new SelectionHandler<TreeItem>() {
			public void onSelection( SelectionEvent<TreeItem> event ) { openTreeItem( event.getSelectedItem() ); } } );
		folderTree.addOpenHandler( new OpenHandler<TreeItem>() {
			public void onOpen( OpenEvent<TreeItem> event ) { loadSubFolders( event.getTarget() ); } } );

		DockPanel dock = new DockPanel();
		dock.add( toolbar, DockPanel.NORTH );
		dock.add( pathLabel, DockPanel.NORTH );
		dock.add( statusLabel, DockPanel.SOUTH );
		dock.add( new ScrollPanel( folderTree ), DockPanel.WEST );
		dock.add( new ScrollPanel( fileList ), DockPanel.CENTER );
		RootPanel.get().add( dock );

		// The mounting points load only after the configuration arrives, so a failed configuration
		// call leaves the tree empty.
		service.getConfigParameters( new AsyncCallback<ConfigParamHolder>() {
			public void onFailure( Throwable caught ) { showError( caught ); }
			public void onSuccess( ConfigParamHolder result ) {
				// A null answer keeps the defaults; the title and subject change only when the
				// configuration gives them.
				if ( result != null ) config = result;
				if ( config.getWindowTitle() != null ) Window.setTitle( config.getWindowTitle() );
				if ( config.getDefaultSubjectDownload() != null ) publicLinkSubject = config.getDefaultSubjectDownload();
				loadMountingPoints();
			}
		});
	}

	private Button button( String text, ClickHandler handler ) {
		Button b = new Button( text, handler );
		b.setStyleName( "toolButton" );
		return b;
	}

	/**
	 * Rebuilds the tree roots, one per mounting point, each holding its path in a
	 * RootNodeUserObject that mountingPointOf reads back.
	 */
	private void loadMountingPoints() {
		service.getMountingPoints( new AsyncCallback<MountingPoint[]>() {
			public void onFailure( Throwable caught ) { showError( caught ); }
			public void onSuccess( MountingPoint[] result ) {
				folderTree.clear();
				if ( result == null ) return;
				for ( MountingPoint mp : result ) {
					RootNodeUserObject node = new RootNodeUserObject();
					node.nodeName = mp.getPath();
					TreeItem item = folderItem( mp.getFriendlyName(), node );
					folderTree.addItem( item );
				}
				// setSelectedItem fires the selection handler, so the first mount is listed at
				// once.
				if ( folderTree.getItemCount() > 0 ) folderTree.setSelectedItem( folderTree.getItem( 0 ) );
			}
		});
	}

	/**
	 * Only the name is escaped; the image HTML is trusted as the image bundle gives it.
	 */
	private TreeItem folderItem( String name, Object userObject ) {
		TreeItem item = new TreeItem( new HTML( AbstractImagePrototype.create( FEImages.theInstance.folder() ).getHTML() + " "
				+ com.google.gwt.safehtml.shared.SafeHtmlUtils.htmlEscape( name ) ) );
		item.setUserObject( userObject );
		// The empty child makes the item openable; it has no user object, so openTreeItem and
		// loadSubFolders ignore it.
		item.addItem( new TreeItem() );	// placeholder, replaced by the sub folders when the item is opened
		return item;
	}

	/**
	 * Climbs to the root item; every root must carry a RootNodeUserObject, including the
	 * search-result roots, or the cast fails.
	 */
	private String mountingPointOf( TreeItem item ) {
		while ( item.getParentItem() != null ) item = item.getParentItem();
		return ( (RootNodeUserObject) item.getUserObject() ).nodeName;
	}

	private void openTreeItem( TreeItem item ) {
		// Ignores the placeholder children, whose user object is null.
		if ( item == null || item.getUserObject() == null ) return;
		mountingPoint = mountingPointOf( item );
		if ( item.getUserObject() instanceof RootNodeUserObject ) {
			RootNodeUserObject node = (RootNodeUserObject) item.getUserObject();
			// A search-result root (NT_CUSTOM) lists the path its search started from; a mount
			// root lists its top level.
			folder = node.nodeType == RootNodeUserObject.NT_CUSTOM ? node.searchStartingPath : "";
		} else {
			folder = ( (FolderHolder) item.getUserObject() ).getPath();
		}
		listFolder();
	}

	private void loadSubFolders( final TreeItem item ) {
		if ( !( item.getUserObject() instanceof FolderHolder || item.getUserObject() instanceof RootNodeUserObject ) ) return;
		// A root lists its top-level folders with path "".
		String path = item.getUserObject() instanceof FolderHolder ? ( (FolderHolder) item.getUserObject() ).getPath() : "";
		service.getFolders( mountingPointOf( item ), path, new AsyncCallback<FolderHolder[]>() {
			public void onFailure( Throwable caught ) { showError( caught ); }
			public void onSuccess( FolderHolder[] result ) {
				// Drops the placeholder or earlier children, so each opening reloads the sub
				// folders.
				item.removeItems();
				if ( result == null ) return;
				for ( FolderHolder f : result ) item.addItem( folderItem( f.getName(), f ) );
			}
		});
	}

	/**
	 * Sends the listing and the quota call at once; their answers may come in either order, and a
	 * failed quota call is ignored.
	 */
	private void listFolder() {
		// Set first so a quota text from an earlier folder does not stay on screen.
		pathLabel.setText( mountingPoint + folder );
		service.getFiles( mountingPoint, folder, dragAndDropSessionId, new AsyncCallback<FileHolder[]>() {
			public void onFailure( Throwable caught ) { showError( caught ); }
			public void onSuccess( FileHolder[] result ) {
				showFiles( result == null ? new FileHolder[0] : result );
				// Read after showFiles has set files to the new list.
				statusLabel.setText( files.length + " items" );
			}
		});
		service.getQuotaValue( mountingPoint, new AsyncCallback<String>() {
			public void onFailure( Throwable caught ) { }
			public void onSuccess( String quota ) { if ( quota != null ) pathLabel.setText( mountingPoint + folder + "  " + quota ); }
		});
	}

	/**
	 * The selection is cleared because its indexes point into the old list.
	 */
	private void showFiles( FileHolder[] list ) {
		files = list;
		selected.clear();
		fileList.removeAllRows();
		fileList.setText( 0, 0, "Name" );
		fileList.setText( 0, 1, "Size" );
		fileList.setText( 0, 2, "Modified" );
		fileList.setText( 0, 3, "Type" );
		fileList.getRowFormatter().setStyleName( 0, "fileListHeader" );
		for ( int i = 0; i < list.length; i++ ) {
			FileHolder f = list[i];
			// Tests the locked bit of the flags, the same test lockOrRelease uses to choose lock
			// or release.
			boolean locked = ( f.getFlags() & FileHolder.FLAG_LOCKED_FILE ) != 0;
			fileList.setText( i + 1, 0, ( f.isDirectory() ? "[" + f.getName() + "]" : f.getName() ) + ( locked ? " (locked)" : "" ) );
			fileList.setText( i + 1, 1, f.isDirectory() ? "" : f.getSize() );
			fileList.setText( i + 1, 2, f.getModifiedDate() );
			fileList.setText( i + 1, 3, f.getFileType() );
		}
	}

	private String pathOf( FolderHolder f ) {
		// The server's path wins; without it the name is joined to the current folder, so folder
		// "/docs" and name "a" give "/docs/a", and root "" gives "/a".
		return f.getPath() != null && f.getPath().length() > 0 ? f.getPath() : folder + "/" + f.getName();
	}

	private void folderUp() {
		int at = folder.lastIndexOf( '/' );
		// "/docs/a" has its last '/' at 5 and becomes "/docs"; "/docs" has it at 0 and becomes "",
		// the root.
		folder = at > 0 ? folder.substring( 0, at ) : "";
		listFolder();
	}

	public void onClick( ListControl sender, Event event ) {
		// Subtracts the header row, so a click on the header gives -1 and is ignored.
		int row = sender.getSelectedRowFrom( event ) - 1;
		if ( row < 0 || row >= files.length ) return;
		// Without Ctrl or Shift the old highlights are removed first; Shift acts like Ctrl here
		// and toggles one row, not a range.
		if ( !event.getCtrlKey() && !event.getShiftKey() ) {
			for ( int r : selected ) sender.getRowFormatter().removeStyleName( r + 1, "selectedRow" );
			selected.clear();
		}
		if ( selected.remove( row ) ) {
			sender.getRowFormatter().removeStyleName( row + 1, "selectedRow" );
		} else {
			selected.add( row );
			sender.getRowFormatter().addStyleName( row + 1, "selectedRow" );
		}
	}

	public void onDoubleClick( ListControl sender, Event event ) {
		int row = sender.getSelectedRowFrom( event ) - 1;
		if ( row < 0 || row >= files.length ) return;
		// A folder row opens the folder; a file row becomes the only selection and is downloaded.
		if ( files[row].isDirectory() ) {
			folder = pathOf( files[row] );
			listFolder();
		} else {
			selected.clear();
			selected.add( row );
			download();
		}
	}

	public void onRightClick( ListControl sender, Event event ) {
		int row = sender.getSelectedRowFrom( event ) - 1;
		// Changes the selection only for an unselected row, so right-clicking inside a multiple
		// selection keeps it.
		if ( row >= 0 && row < files.length && !selected.contains( row ) ) onClick( sender, event );
	}

	private boolean anySelected() {
		// Shows the hint as a side effect, so callers just return on false.
		if ( selected.isEmpty() ) showMessage( "Files", "Select one or more files first." );
		return !selected.isEmpty();
	}

	private boolean oneSelected() {
		if ( selected.size() != 1 ) showMessage( "Files", "Select one file first." );
		return selected.size() == 1;
	}

	private FileHolder firstSelected() {
		// The caller must make sure the set is not empty; first() throws on an empty TreeSet.
		return files[selected.first()];
	}

	private String[] selectedNames() {
		List<String> names = new ArrayList<String>();
		for ( int r : selected ) names.add( files[r].getName() );
		return names.toArray( new String[names.size()] );
	}

	private static String join( String[] names ) {
		StringBuilder sb = new StringBuilder();
		for ( String n : names ) sb.append( sb.length() == 0 ? "" : ", " ).append( n );
		return com.google.gwt.safehtml.shared.SafeHtmlUtils.htmlEscape( sb.toString() );
	}

	/** Shows the answer of an action and lists the folder again. */
	private AsyncCallback<String> refresh() {
		return new AsyncCallback<String>() {
			public void onFailure( Throwable caught ) { showError( caught ); }
			public void onSuccess( String result ) {
				if ( result != null && result.length() > 0 ) statusLabel.setText( result );
				listFolder();
			}
		};
	}

	/**
	 * Rename, delete and zip read the selection when OK is pressed, not when the dialog opened.
	 */
	public void inputBoxOkClicked( int id, String text ) {
		switch ( id ) {
		case ID_NEW_FOLDER:
			service.newFolder( mountingPoint, folder, text, refresh() );
			break;
		case ID_RENAME:
			service.rename( mountingPoint, folder, firstSelected().getName(), text, refresh() );
			break;
		case ID_DELETE:
			service.deleteFile( mountingPoint, folder, selectedNames(), refresh() );
			break;
		case ID_ZIP:
			service.zipFiles( mountingPoint, folder, text, selectedNames(), refresh() );
			break;
		case ID_DOWNLOAD:
			// OK on the download question answers with choice 1.
			answerDownload( 1 );
			break;
		}
	}

	public void inputBoxCancelClicked( int id ) {
		// Cancel on the download question answers 0; other cancels do nothing.
		if ( id == ID_DOWNLOAD ) answerDownload( 0 );
	}

	private void cutOrCopy( final boolean forCopy ) {
		if ( !anySelected() ) return;
		service.cutOrCopy( forCopy, mountingPoint, folder, selectedNames(), new AsyncCallback<String>() {
			public void onFailure( Throwable caught ) { showError( caught ); }
			public void onSuccess( String result ) {
				clipboardFull = true;
				clipboardMountingPoint = mountingPoint;
				clipboardFolder = folder;
				// Counts the selection at the time the answer arrives.
				statusLabel.setText( selected.size() + ( forCopy ? " copied" : " cut" ) );
			}
		});
	}

	private void paste( PasteOptions options ) {
		if ( !clipboardFull ) {
			showMessage( "Paste", "Copy or cut files first." );
			return;
		}
		statusLabel.setText( "from " + clipboardMountingPoint + clipboardFolder );
		service.paste( mountingPoint, folder, options, new AsyncCallback<PasteOptions>() {
			public void onFailure( Throwable caught ) { showError( caught ); }
			public void onSuccess( PasteOptions result ) {
				// When the server must ask about existing files, the dialog gets the returned
				// options and listing waits until its handler calls paste again.
				if ( result != null && result.getFileState() == PasteOptions.STAT_ASK_USER ) {
					new FileReplaceDialog( AjaxFileExplorer.this, result.getMessageFromServer(), result ).center();
					return;
				}
				if ( result != null && result.getMessageFromServer() != null ) statusLabel.setText( result.getMessageFromServer() );
				listFolder();
			}
		});
	}

	public void pasteActionReplaceAllFiles( PasteOptions options ) {
		paste( options );
	}

	public void pasteActionAbortExistingFiles( PasteOptions options ) {
		// Only files still in their initial state are set to be skipped; choices already made are
		// kept before the options go back.
		for ( PasteOptionsForOneFile f : options.getFiles() ) {
			if ( f.getAction() == PasteOptionsForOneFile.ACTION_INITIAL_STATE ) f.setAction( PasteOptionsForOneFile.ACTION_IGNORE );
		}
		paste( options );
	}

	private void unzip() {
		if ( oneSelected() ) service.unzipFiles( mountingPoint, folder, firstSelected().getName(), refresh() );
	}

	private void download() {
		if ( !anySelected() ) return;
		// Downloads take two steps: the server returns a question, then the answer call returns
		// the URL.
		service.downloadPreReqQuestion( mountingPoint, folder, selectedNames(), new AsyncCallback<String>() {
			public void onFailure( Throwable caught ) { showError( caught ); }
			public void onSuccess( String question ) {
				downloadQuestion = question;
				// The question is shown only when the configuration asks for it and the server
				// sent one; otherwise choice 0 is sent at once.
				if ( config.isQuestionBeforeDownload() && question != null && question.length() > 0 ) {
					new QuestionBox( AjaxFileExplorer.this, ID_DOWNLOAD, "Download", question ).center();
				} else {
					answerDownload( 0 );
				}
			}
		});
	}

	private void answerDownload( int choice ) {
		service.downloadPreReqAnswer( downloadQuestion, choice, new AsyncCallback<String>() {
			public void onFailure( Throwable caught ) { showError( caught ); }
			// An empty or null URL opens nothing.
			public void onSuccess( String url ) { if ( url != null && url.length() > 0 ) Window.open( url, "_blank", "" ); }
		});
	}

	public void searchFiles( String fileName, String extra, long startTime, long endTime ) {
		service.searchFiles( mountingPoint, folder, fileName, extra, startTime, endTime, new AsyncCallback<SpecialFileHolder>() {
			public void onFailure( Throwable caught ) {
				searchDialog.showHourGlass( false );
				searchDialog.displayMessage( caught.getMessage() );
			}
			public void onSuccess( SpecialFileHolder result ) {
				searchDialog.showHourGlass( false );
				searchDialog.hide();
				if ( result == null ) return;
				RootNodeUserObject node = new RootNodeUserObject();
				// The results become a new tree root marked NT_CUSTOM; selecting it later lists
				// the path the search started from.
				node.nodeType = RootNodeUserObject.NT_CUSTOM;
				node.nodeName = mountingPoint;
				node.searchStartingPath = result.getNodeName();
				TreeItem item = new TreeItem( new HTML( AbstractImagePrototype.create( FEImages.theInstance.searchResults() ).getHTML()
						+ " " + com.google.gwt.safehtml.shared.SafeHtmlUtils.htmlEscape( result.getNodeText() == null ? "" : result.getNodeText() ) ) );
				item.setUserObject( node );
				folderTree.addItem( item );
				// The results are shown without changing mountingPoint or folder.
				showFiles( result.getFileHolders() == null ? new FileHolder[0] : result.getFileHolders() );
				statusLabel.setText( result.getResultCount() + " found" );
			}
		});
	}

	public void publicLinkDialogClosed( boolean isNew, int expiresIn, boolean emailLink, String endUserName,
			String endUserEmail, String ccEmail, String subject, String message, String password, boolean notify ) {
		publicLinkSubject = subject;
		// A cc address is added after a comma, so "a@x" and "b@y" give "a@x,b@y".
		String recipients = ccEmail == null || ccEmail.length() == 0 ? endUserEmail : endUserEmail + "," + ccEmail;
		// A non-empty password marks the link as protected; password must not be null.
		service.generatePublicLinkWithMeta( mountingPoint, folder, selectedNames(), emailLink, expiresIn, password.length() > 0,
				password, subject, message, recipients, endUserName, endUserEmail, notify, new AsyncCallback<PublicLinkMeta>() {
			public void onFailure( Throwable caught ) { showError( caught ); }
			public void onSuccess( PublicLinkMeta meta ) { if ( meta != null ) new PublicLinkConfDialog( meta ).center(); }
		});
	}

	private void editNote() {
		if ( !oneSelected() ) return;
		service.fetchFileNote( mountingPoint, folder, firstSelected().getName(), false, new AsyncCallback<FileNoteHolder>() {
			public void onFailure( Throwable caught ) { showError( caught ); }
			public void onSuccess( FileNoteHolder note ) {
				// firstSelected is read again when the note arrives, so the name is that of the
				// row selected then.
				PromptBox box = new PromptBox( AjaxFileExplorer.this, true, ID_NOTE, "Note", firstSelected().getName(),
						note == null ? "" : note.getNote(), false );
				box.center();
				box.assignFocus();
			}
		});
	}

	public void handlerAnswerAfterPrompt( String answer, boolean answerFlag, int promptId ) {
		// Saves only for the note prompt and only when it was confirmed.
		if ( promptId == ID_NOTE && answerFlag ) service.setFileNote( mountingPoint, folder, firstSelected().getName(), answer, refresh() );
	}

	private void showVersions() {
		if ( !oneSelected() ) return;
		service.fetchFileVersions( mountingPoint, folder, firstSelected().getName(), new AsyncCallback<FileVersionHolder>() {
			public void onFailure( Throwable caught ) { showError( caught ); }
			public void onSuccess( FileVersionHolder versions ) {
				if ( versions == null ) return;
				FileVersionDialog dialog = new FileVersionDialog( versions, AjaxFileExplorer.this, service, mountingPoint, folder );
				dialog.center();
				dialog.setAppropriateFocus();
			}
		});
	}

	public void downloadVersionedFile( String fileName, int versionNumber, String password ) {
		// Each value is URL-encoded as a query parameter; the version number is an int and needs
		// none.
		Window.open( config.getDownloadUrl() + "?folder=" + URL.encodeQueryString( mountingPoint + folder ) + "&file="
				+ URL.encodeQueryString( fileName ) + "&version=" + versionNumber + "&password=" + URL.encodeQueryString( password ),
				"_blank", "" );
	}

	private void lockOrRelease() {
		if ( !oneSelected() ) return;
		// Locks when the locked bit is clear and releases when it is set.
		boolean lock = ( firstSelected().getFlags() & FileHolder.FLAG_LOCKED_FILE ) == 0;
		service.lockOrRelease( lock, mountingPoint, folder, firstSelected().getName(), new AsyncCallback<LockFileStatus>() {
			public void onFailure( Throwable caught ) { showError( caught ); }
			public void onSuccess( LockFileStatus status ) {
				if ( status != null && status.getMessage() != null ) statusLabel.setText( status.getMessage() );
				listFolder();
			}
		});
	}

	private void watchUploads() {
		if ( uploadWindow == null ) uploadWindow = new FileUploadStatusWindow( this );
		uploadWindow.setRunning( true );
		uploadWindow.center();
		if ( uploadTimer == null ) {
			uploadTimer = new Timer() {
				public void run() { pollUploadStatus(); }
			};
		}
		// scheduleRepeating cancels any earlier schedule of the same Timer, so repeated clicks
		// never poll twice a second.
		uploadTimer.scheduleRepeating( 1000 );
		// Polls once at once so the window fills without waiting a full second.
		pollUploadStatus();
	}

	private void pollUploadStatus() {
		service.getUploadingFileStatus( new AsyncCallback<UploadingFileStatus>() {
			public void onFailure( Throwable caught ) {
				uploadTimer.cancel();
				uploadWindow.setErrorMsg( caught.getMessage() );
				uploadWindow.hide();
			}
			public void onSuccess( UploadingFileStatus status ) {
				// A window that was stopped or closed ends the polling.
				if ( !uploadWindow.isRunning() ) {
					uploadTimer.cancel();
					return;
				}
				// No upload in progress: the size text is cleared and polling goes on.
				if ( status == null ) {
					uploadWindow.setFileSizeText( "" );
					return;
				}
				uploadWindow.setFileNameText( status.getFileName() );
				uploadWindow.setFileSizeText( status.getApproximateSize() );
				uploadWindow.setTransferredText( status.getTransferredSoFar() );
				uploadWindow.setPercentCompleteText( status.getSpeed(), (int) status.getPercentDone(), status.getPercentDoneString(),
						status.getTimeElapsed(), status.getTimeRemaining() );
				if ( status.getErrorMsg() != null && status.getErrorMsg().length() > 0 ) {
					uploadWindow.setErrorMsg( status.getErrorMsg() );
					uploadWindow.hide();
				}
				// Checked again after the update, so a window stopped by this update also stops
				// the timer.
				if ( !uploadWindow.isRunning() ) uploadTimer.cancel();
			}
		});
	}

	public void abortUploads( String uploadID ) {
		// Aborts for the current location and session; the window hides only when the server
		// confirms.
		service.abortUploads( mountingPoint, folder, dragAndDropSessionId, new AsyncCallback<Void>() {
			public void onFailure( Throwable caught ) { showError( caught ); }
			public void onSuccess( Void result ) { uploadWindow.hide(); }
		});
	}

	public void showMessage( String title, String message ) {
		new SynMessageBox( title, message, "OK" ).center();
	}

	private void showError( Throwable caught ) {
		statusLabel.setText( caught.getMessage() );
		// The message is escaped for the dialog, and String.valueOf turns a null message into
		// "null"; setText above shows it as plain text.
		showMessage( "Error", com.google.gwt.safehtml.shared.SafeHtmlUtils.htmlEscape( String.valueOf( caught.getMessage() ) ) );
	}
}
