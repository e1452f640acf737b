/*
 * A modal dialog that lists the stored versions of one file from a FileVersionHolder. It shows a
 * table of version, modified date and size, a list box for choosing a version, and a password
 * field when the file is encrypted. Download goes through confirmDownload. It checks that a
 * password is filled in, turns the selection into a version number, and for encrypted files asks
 * the server to verify the password. Only then does it pass file name, version and password to the
 * VersionDialogHandler and close. userId and sessionId are used only for that server call.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import unnamed.StringDecoder;

public class FileVersionDialog extends DialogBox {

	private FileVersionHolder versionHolder;
	private PasswordTextBox passwordBox;
	private VersionDialogHandler dialogHandler;
	private DockPanel layoutPanel;
	private FileManServiceAsync fileManService;
	private String userId;
	private String sessionId;
	private ListControl versionTable;
	private ListBox versionList;

	private int versionColumn = 0;
	private int modifiedColumn = 1;
	private int sizeColumn = 2;

	public FileVersionDialog( FileVersionHolder versionHolder, VersionDialogHandler dialogHandler,
			FileManServiceAsync fileManService, String userId, String sessionId ) {
		// The arguments turn auto-hide off and make the dialog modal.
		super( false, true );
		this.dialogHandler = dialogHandler;
		this.versionHolder = versionHolder;
		this.userId = userId;
		this.sessionId = sessionId;
		this.fileManService = fileManService;
		setText( StringDecoder.decode( "" ) + versionHolder.getFileName() );
		buildUi();
		setWidget( layoutPanel );
	}


	/**
	 * Only encrypted files get a password box, so this sets focus only in that case. Callers
	 * invoke it after showing the dialog.
	 */
	public void setAppropriateFocus(){
		if ( passwordBox != null ) passwordBox.setFocus( true );
	}

	/**
	 * Must run before setWidget in the constructor because it creates layoutPanel. It also creates
	 * versionList before calling buildVersionTable, which fills that list.
	 */
	private void buildUi(){
		layoutPanel = new DockPanel();
		layoutPanel.setStyleName( StringDecoder.decode( "" ) );

		HTML totalLabel = new HTML( StringDecoder.decode( "" ) + versionHolder.getTotalFiles() );
		totalLabel.setStyleName( StringDecoder.decode( "" ) );

		final Button closeButton = new Button( StringDecoder.decode( "" ) );
		closeButton.setStyleName( StringDecoder.decode( "" ) );
		closeButton.addClickHandler( new ClickHandler() {
			public void onClick(ClickEvent event ) {
				hide();
			}
		});

		final Button downloadButton = new Button( "" );
		downloadButton.setStyleName( StringDecoder.decode( "" ) );
		downloadButton.addClickHandler( new ClickHandler() {
			public void onClick( ClickEvent event ) {
				confirmDownload();
			}
		});

		VerticalPanel mainPanel = new VerticalPanel();
		mainPanel.setStyleName( StringDecoder.decode( "" ) );

		mainPanel.add( totalLabel );

		// The password box exists only for encrypted files, and confirmDownload tests for its
		// presence to decide whether a password is required.
		if ( versionHolder.isEncrypted() ) {
			HorizontalPanel panel = new HorizontalPanel();
			panel.setStyleName( StringDecoder.decode( "" ) );
			panel.add( new HTML( StringDecoder.decode( "" ) ) );
			passwordBox = new PasswordTextBox();
			panel.add( passwordBox );
			mainPanel.add ( panel );
		}

		versionList = new ListBox();
		versionList.setStyleName( StringDecoder.decode( "" ) );
		HorizontalPanel buttonPanel = new HorizontalPanel();
		buttonPanel.setStyleName( StringDecoder.decode( "" ) );
		buttonPanel.add( closeButton );
		buttonPanel.add( downloadButton );
		buttonPanel.add( versionList );
		closeButton.setTitle( StringDecoder.decode( "" ) );
		Widget widget = buildVersionTable();

		ScrollPanel panel = new ScrollPanel();
		panel.setStyleName( StringDecoder.decode( "" ) );
		panel.add ( widget );
		layoutPanel.add( mainPanel, DockPanel.NORTH );
		layoutPanel.add( panel, DockPanel.CENTER );
		layoutPanel.add( buttonPanel, DockPanel.SOUTH );
	}

	private Widget buildVersionTable(){
		versionTable = new ListControl();
		versionTable.getCellFormatter().setWidth( 0, versionColumn, StringDecoder.decode( "" ) );
		versionTable.getCellFormatter().setWidth( 0, modifiedColumn, StringDecoder.decode( "" ) );
		versionTable.getCellFormatter().setWidth( 0, sizeColumn, StringDecoder.decode( "" ) );

		Label versionLabel = new Label( StringDecoder.decode( "" ) );
		versionLabel.setStyleName( StringDecoder.decode( "" ) );
		Label modifiedLabel = new Label( "" );
		modifiedLabel.setStyleName( StringDecoder.decode( "" ) );
		Label sizeLabel = new Label( StringDecoder.decode( "" ) );
		sizeLabel.setStyleName( StringDecoder.decode( "" ) );
		versionTable.setWidget( 0, versionColumn, versionLabel );
		versionTable.setWidget( 0, modifiedColumn, modifiedLabel );
		versionTable.setWidget( 0, sizeColumn, sizeLabel );
		versionTable.setCellPadding( 0 );
		versionTable.setStyleName( StringDecoder.decode( "" ) );
		versionTable.setHeight( StringDecoder.decode( "" ) );

		// bottomLimit pads the table to 16 data rows below the header. With 3 versions, rows 4 to
		// 16 get filler cells. With 16 or more versions, no filler is added.
		int i=0, bottomLimit = 16 - versionHolder.getTotalFiles();

		// Row 0 is the header, so version i goes in row i+1, and list item i mirrors it in
		// getFiles() order. getFiles() must hold at least getTotalFiles() entries.
		for ( i=0; i < versionHolder.getTotalFiles(); i++ ) {
			VersionedFile file = versionHolder.getFiles()[i];
			String text;
			// A version number of Integer.MAX_VALUE is shown with a decoded label instead of
			// digits. confirmDownload turns list index 0, and any label that fails to parse, back
			// into Integer.MAX_VALUE.
			if ( file.getVersionNumber() == Integer.MAX_VALUE ) {
				text = StringDecoder.decode( "" );
			}else {
				text = file.getVersionNumber() + "" ;
			}
			versionList.addItem( text );
			versionTable.setWidget( i+ 1, versionColumn, new Label( text ));
			versionTable.setWidget( i+ 1, modifiedColumn, new Label( file.getLastModified())  );
			versionTable.setWidget( i+ 1, sizeColumn, new Label( file.getSize())  );

		}

		for ( i= versionHolder.getTotalFiles() ; i<bottomLimit; i++ ) {
			versionTable.setWidget( i+1, versionColumn, new HTML( StringDecoder.decode( "" ) ));
			versionTable.setWidget( i+1, modifiedColumn, new HTML( StringDecoder.decode( "" ) )  );
			versionTable.setWidget( i+1, sizeColumn, new HTML( StringDecoder.decode( "" ) )  );
		}

		return versionTable;
	}

	/**
	 * Only hands the request to the handler and closes. The dialog itself fetches nothing.
	 */
	private void downloadSelected( int selectedVersion, String password ){

		this.dialogHandler.downloadVersionedFile( this.versionHolder.getFileName(), selectedVersion, password );
		this.hide();
	}

	private void confirmDownload() {
		// An empty password stops the download before any server call. A password of spaces passes
		// this check.
		if ( this.passwordBox != null ) {
			if (passwordBox.getText().isEmpty() ) {
				this.dialogHandler.showMessage( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
				return;
			}
		}

		int selectedVersion = Integer.MAX_VALUE;
		// Index 0 always means Integer.MAX_VALUE, whatever its label says. Any other item's value,
		// which is the text given to addItem, is parsed. Any exception from the lookup or the
		// parse also falls back to Integer.MAX_VALUE. For example, items "x", "5", "4" with index
		// 2 selected give 4.
		if ( versionList.getSelectedIndex() == 0 ) {
			selectedVersion = Integer.MAX_VALUE;
		}else {
			try {
				selectedVersion = Integer.parseInt( this.versionList.getValue( this.versionList.getSelectedIndex()  ) );
			}catch( Exception ex ) {  // Number format may fail
				selectedVersion = Integer.MAX_VALUE;
			}
		}
		// The callback reads this copy, since an anonymous class can only capture an effectively
		// final local.
		final int chosenVersion = selectedVersion;

		if ( versionHolder.isEncrypted() ) {
			// The download starts only if the server answers true, and the password text is read
			// again when the callback runs. A false answer shows a message, and an RPC failure
			// shows the exception's message.
			this.fileManService.verifyEncryptionPassword( this.userId, this.sessionId, this.versionHolder.getFileName(),
					this.passwordBox.getText(), new AsyncCallback<Boolean>() {

				public void onFailure(Throwable caught) {
					dialogHandler.showMessage(  StringDecoder.decode( "" ), caught.getMessage()  );
				}

				public void onSuccess( Boolean result) {

					if ( result ){
						downloadSelected( chosenVersion, passwordBox.getText() );
					}else {
						dialogHandler.showMessage( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
					}
				}
			});

		}else {
			// Unencrypted files skip server verification and pass the decoded constant as the
			// password.
			downloadSelected( chosenVersion, StringDecoder.decode( "" ) );
		}
	}

}
