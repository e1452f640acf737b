/*
 * A modal popup that reports one upload's progress. It lays out a grid with a caption column and a
 * value column, a progress bar image whose width follows the percentage, and an abort button.
 * Callers push updates through the setters. The abort button and hide() both call back into the
 * UploadAbortHandler passed to the constructor, so it must be non-null whenever those paths run.
 * setRunning resets the per-run state. hide clears the running flag and shows any stored error
 * message once.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

import unnamed.StringDecoder;

public class FileUploadStatusWindow extends PopupPanel {
	private Label fileNameLabel, percentLabel, fileSizeLabel, statusLabel,
	elapsedLabel;
	private Button abortButton;
	private Label transferredLabel;
	private boolean running;
	private Label messageLabel;
	private Image progressImage;
	private UploadAbortHandler abortHandler = null;
	private String errorMsg;
	/**
	 * Counts file size updates whose text matched the decoded comparison string, ignoring case.
	 * Only setRunning resets it, so the count spans every size update since the last setRunning
	 * call.
	 */
	private int totalInvalids;


	/**
	 * Sets text in file size text box
	 * @param text text to set
	 */
	public void setFileSizeText (String text ) {
		fileSizeLabel.setText(  text );
		// Each matching size text adds one to the count. After five matches the window closes
		// itself through the overridden hide(), which also reports any pending error message.
		if ( text != null && text.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) totalInvalids++;
		if ( totalInvalids >= 5 ) this.hide();
	}

	/**
	 * Returns the error message if any
	 */
	public String getErrorMsg(){
		return errorMsg;
	}

	/**
	 * Sets file name
	 */
	public void setFileNameText(String text ) {
		fileNameLabel.setText( text );
	}

	public int getTotalInvalids(){ return totalInvalids; }

	/**
	 * Sets text in percent complete text box
	 * @param text text to set
	 */
	public void setPercentCompleteText( String msg, int percent,
			String text, String elapsedText, String statusText ) {

		// The bar is twice the percentage wide at a fixed 12 px height, so 0–100 maps to 0–200 px.
		// For example, 37 gives 74 px. The value is not clamped here.
		progressImage.setPixelSize( percent* 2, 12 );

		// Null or whitespace-only text blanks the label instead of keeping the previous value. The
		// elapsed and status labels below follow the same rule, but msg is set as given.
		if ( text != null && text.trim().length() != 0 ) {
			percentLabel.setText(  text );
		}else {
			percentLabel.setText(  "" );
		}

		if ( elapsedText != null && elapsedText.trim().length() != 0 ) {
			elapsedLabel.setText(  elapsedText );
		}else {
			elapsedLabel.setText("");
		}

		if ( statusText != null && statusText.trim().length() != 0 ) {
			statusLabel.setText( statusText );
		}else {
			statusLabel.setText(  "" );
		}

		messageLabel.setText( msg );

	}



	public FileUploadStatusWindow( UploadAbortHandler handler ) {
		fileNameLabel = new Label( StringDecoder.decode( "" ) );
		fileSizeLabel = new Label( );
		transferredLabel = new Label( );
		messageLabel = new Label();
		percentLabel = new Label( );
		elapsedLabel = new Label();
		statusLabel = new Label();
		progressImage = new Image( StringDecoder.decode( "" ) );
		running = false;
		abortButton = new Button ( "" );
		errorMsg = null;

		abortHandler = handler;
		addStyleName( StringDecoder.decode( "" ) );
		progressImage.addStyleName( StringDecoder.decode( "" ) );

		// With auto-hide off and the popup modal, clicks outside neither close the window nor
		// reach widgets behind it while an upload runs.
		setAutoHideEnabled( false );
		setModal( true );

		Label fileNameLabelText = new Label( StringDecoder.decode( "" ) );
		Label fileSizeLabelText = new Label( StringDecoder.decode( "" ) );
		Label transferredLabelText = new Label( StringDecoder.decode( "" ) );
		Label percentLabelText = new Label( StringDecoder.decode( "" ) );
		Label ElapsedLabelText = new Label( StringDecoder.decode( "" ) );
		Label StatusLabelText = new Label( StringDecoder.decode( "" ) );
		Label MessageLabelText = new Label( StringDecoder.decode( "" ) );
		fileNameLabelText.addStyleName( StringDecoder.decode( "" ) );
		fileSizeLabelText.addStyleName( StringDecoder.decode( "" ) );
		transferredLabelText.addStyleName( StringDecoder.decode( "" ) );
		MessageLabelText.addStyleName( StringDecoder.decode( "" ) );
		percentLabelText.addStyleName( StringDecoder.decode( "" ) );
		ElapsedLabelText.addStyleName( StringDecoder.decode( "" ) );
		StatusLabelText.addStyleName( StringDecoder.decode( "" ) );

		// The grid has nine rows and three columns. Column 0 holds only an image in row 0, column
		// 1 holds the captions for rows 0–6, and column 2 holds the matching values, the progress
		// bar in row 7 and the abort button in row 8.
		Grid grid = new Grid ( 9, 3 );
		grid.setWidget( 0, 0, new Image( StringDecoder.decode( "" ) ) );

		grid.setWidget( 0, 1, fileNameLabelText );
		grid.setWidget( 1, 1, fileSizeLabelText );
		grid.setWidget( 2, 1, transferredLabelText );
		grid.setWidget( 3, 1, percentLabelText );
		grid.setWidget( 4, 1, ElapsedLabelText );
		grid.setWidget( 5, 1, StatusLabelText );
		grid.setWidget( 6, 1, MessageLabelText );

		grid.setWidget( 0, 2, fileNameLabel );
		grid.setWidget( 1, 2, fileSizeLabel );
		grid.setWidget( 2, 2, transferredLabel );
		grid.setWidget( 3, 2, percentLabel );
		grid.setWidget( 4, 2, elapsedLabel );
		grid.setWidget( 5, 2, statusLabel );
		grid.setWidget( 6, 2, messageLabel );
		grid.setWidget( 7, 2, progressImage );
		grid.setWidget( 8, 2, abortButton );
		messageLabel.setWidth( StringDecoder.decode( "" ) );

		setWidget( grid );

		abortButton.addClickHandler( new ClickHandler () {
			public void onClick( ClickEvent event  ) {
				// Abort acts only once a file name is displayed. The caption changes first, then
				// the handler receives the name currently shown.
				if ( fileNameLabel != null && fileNameLabel.getText().length() > 0 ) {
					abortButton.setText( StringDecoder.decode( "" ) );
					abortHandler.abortUploads( fileNameLabel.getText() );
				}
			}
		});

		abortButton.setStyleName( StringDecoder.decode( "" ) );
	}


	public void setRunning( boolean yes ) {
		// Starts each run with a zero invalid count and a reset abort caption, so a caption
		// changed by an earlier abort does not carry over.
		totalInvalids = 0;
		abortButton.setText( "" );
		running = yes;
	}

	/**
	 * Sets text in transferred text box
	 * @param text text to set
	 */
	public void setTransferredText( String text ) {
		transferredLabel.setText(  text );
	}


	/**
	 * The message is not shown here. It is held until the next hide(), which displays it once.
	 */
	public void setErrorMsg( String msg ){
		this.errorMsg = msg;
	}

	/**
	 * Calls super.hide() before reporting the error. Clearing errorMsg afterwards stops a second
	 * hide() from showing the same message again.
	 */
	public void hide(){
		super.hide();
		running = false;

		if ( errorMsg != null && errorMsg.length() > 0 ){	// There is some message to show
			abortHandler.showMessage( StringDecoder.decode( "" ), errorMsg );
		}

		errorMsg = null;
	}

	public boolean isRunning() {
		return running;
	}


}
