/*
 * Builds a form dialog for creating or editing a public link and hands what the user entered to a
 * PublicLinkDialogHandler. The constructor calls buildLayout, which creates an 11-by-2 grid, wires
 * the OK and Cancel buttons, fills the choice and expiry lists and pre-fills text boxes from
 * static fields. Only then does the constructor set the subject and install the grid. OK checks
 * the password when one is required, passes every value to the handler, copies four values into
 * the static fields and hides the dialog. Because those fields are static, one dialog's input
 * pre-fills the next dialog opened in the same session.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;

import unnamed.StringDecoder;

public class PublicLinkDialog extends DialogBox {
	
	// Grid row indices
	private static final int ROW_HEADER = 0;
	private static final int ROW_CHOICE = 1;
	private static final int ROW_EXPIRY = 2;
	private static final int ROW_NOTIFY = 3;
	private static final int ROW_END_USER = 4;
	private static final int ROW_EMAIL = 5;
	private static final int ROW_CC = 6;
	private static final int ROW_PASSWORD = 7;
	private static final int ROW_SUBJECT = 8;
	private static final int ROW_BODY = 9;
	private static final int ROW_BUTTONS = 10;
	
	private Grid layoutGrid;
	ListBox choiceList = new ListBox();
	ListBox expiryList = new ListBox();
	TextBox endUserEmailBox = new TextBox();
	TextBox endUserNameBox = new TextBox();
	TextBox ccEmailBox = new TextBox();
	TextBox subjectBox = new TextBox();
	CheckBox notifyCheckBox = new CheckBox(StringDecoder.decode(""));
	TextArea messageArea = new TextArea();
	Button okButton = new Button(StringDecoder.decode(""));
	Button cancelButton = new Button(StringDecoder.decode(""));
	PasswordTextBox passwordBox = new PasswordTextBox();
	/**
	 * When true, OK refuses to close the dialog while the password box is empty.
	 */
	boolean requiresPassword;

	/**
	 * These are shared by all instances. The OK handler writes them after reporting to the
	 * handler, and buildLayout reads them to pre-fill the next dialog; a null value means nothing
	 * has been stored yet.
	 */
	public static String vEndUserEmail, vEndUserName, vCCEmail, vSubject;
	
	/**
	 * It is called on OK without a null check, so it must be non-null by the time OK is clicked.
	 */
	PublicLinkDialogHandler handler = null;

	/**
	 * isNew chooses the title, the header text and the icon. expiryIn is the index to select in
	 * the expiry list, and notify is the initial checkbox state. subject is applied after the
	 * layout is built.
	 */
	public PublicLinkDialog(final PublicLinkDialogHandler handler, final boolean isNew, String subject, int expiryIn, boolean notify, final boolean requiresPassword ){
		
		this.handler = handler;
		this.requiresPassword = requiresPassword;
		if( isNew ){
			setText( StringDecoder.decode(""));
		}else{
			setText( StringDecoder.decode(""));
		}
		// This must run before setWidget, because layoutGrid is created inside buildLayout;
		// calling setWidget first would install null.
		buildLayout( isNew, expiryIn, notify );
		
		// This runs after buildLayout has applied a remembered vSubject, so a subject passed by
		// the caller always overrides the stored one.
		subjectBox.setText( subject );
		setWidget( layoutGrid );
	}
	
	
	private void buildLayout( final boolean isNew, int expiryIn, boolean notify ){

		// Row by row: 0 is the image and header, 1 choice, 2 expiry, 3 notify, 4 name, 5 email, 6
		// CC, 7 password, 8 subject, 9 message, 10 the OK and Cancel buttons. Column 0 holds the
		// labels.
		layoutGrid = new Grid( 11, 2);
		layoutGrid.setStyleName( StringDecoder.decode(""));
		okButton.setStyleName( StringDecoder.decode(""));
		cancelButton.setStyleName( StringDecoder.decode(""));
		okButton.addClickHandler( new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) {

				if( endUserEmailBox.getText() == null || endUserEmailBox.getText().length() == 0 ){
					endUserEmailBox.setText( "");
				}
				if( endUserNameBox.getText() == null || endUserNameBox.getText().length() == 0 ){
					endUserNameBox.setText( "");
				}
				// Only the length is checked. On failure the method returns after the alert, so
				// the handler is not called, the static fields keep their values and the dialog
				// stays open.
				if( requiresPassword ){
					if( passwordBox.getText().length() == 0 ){
						Window.alert(StringDecoder.decode("")); 
						return;
					}
				}
				
				// The expiry is the integer parsed from the selected item's value. The choice
				// becomes true only for index 0 (the first item) and false otherwise. The notify
				// flag is the checkbox's current value.
				handler.publicLinkDialogClosed(
						isNew,
						Integer.parseInt( expiryList.getValue(expiryList.getSelectedIndex()) ), 
						choiceList.getSelectedIndex() == 0?true:false, 
						endUserNameBox.getText(), 
						endUserEmailBox.getText(),
						ccEmailBox.getText(),
						subjectBox.getText(),
						messageArea.getText(),
						passwordBox.getText(),
						notifyCheckBox.getValue());
				// These are saved only after the handler has been notified, so the next dialog
				// shows what was just sent. hide() runs last.
				vEndUserEmail = endUserEmailBox.getText();
				vEndUserName = endUserNameBox.getText();
				vCCEmail = ccEmailBox.getText();
				vSubject = subjectBox.getText();
				hide();
			}
		});

		// Cancel only hides the dialog: it does not call the handler or change the static fields,
		// so earlier remembered values survive.
		cancelButton.addClickHandler( new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) {
				hide();
			}
		});
		
		messageArea.setVisibleLines(3);
		messageArea.setWidth( StringDecoder.decode(""));
		subjectBox.setWidth( StringDecoder.decode(""));
		HTML header = new HTML();
		String str = StringDecoder.decode("");
		String suffix = StringDecoder.decode("");
		if( isNew ){
			header.setHTML( str + StringDecoder.decode("") + suffix );
		}else{ 
			header.setHTML( str + StringDecoder.decode("") + suffix );
		}
		Image image = new Image();
		if( isNew ){
			image.setUrl( StringDecoder.decode(""));
			image.setTitle( StringDecoder.decode(""));
		}else{
			image.setUrl( StringDecoder.decode("") );
			image.setTitle( StringDecoder.decode(""));
		}
		image.addStyleName( StringDecoder.decode(""));
		
		layoutGrid.setWidget( 0, 0, image);
		layoutGrid.setWidget( 0, 1, header);
		layoutGrid.setWidget( 1, 0, new Label( StringDecoder.decode("") ));
		// There are two entries; their order matters because index 0 is what the OK handler
		// reports as true.
		choiceList.addItem( StringDecoder.decode(""));
		choiceList.addItem( StringDecoder.decode(""));
		
		expiryList.addItem(StringDecoder.decode(""),"");
		expiryList.addItem(StringDecoder.decode(""),StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""),StringDecoder.decode(""));
	    expiryList.addItem(StringDecoder.decode(""),StringDecoder.decode(""));
	    expiryList.addItem(StringDecoder.decode(""),StringDecoder.decode(""));
	    expiryList.addItem(StringDecoder.decode(""),StringDecoder.decode(""));
	    expiryList.addItem(StringDecoder.decode(""),StringDecoder.decode(""));
	    expiryList.addItem(StringDecoder.decode(""),StringDecoder.decode(""));
	    expiryList.addItem(StringDecoder.decode(""),StringDecoder.decode(""));
	    expiryList.addItem(StringDecoder.decode(""),StringDecoder.decode(""));
	    
	    // The 13 items above occupy indices 0 to 12, so expiryIn should fall within that range.
	    expiryList.setSelectedIndex( expiryIn );
		
		layoutGrid.setWidget( 1, 1, choiceList);
		
		layoutGrid.setWidget( 2, 0, new Label( StringDecoder.decode("") ));
		layoutGrid.setWidget( 2, 1, expiryList);
		
		layoutGrid.setWidget( 3, 0, new Label( StringDecoder.decode("") ));
		layoutGrid.setWidget( 3, 1, notifyCheckBox);
		
		layoutGrid.setWidget( 4, 0, new Label( StringDecoder.decode("") ));
		layoutGrid.setWidget( 4, 1, endUserNameBox);
		
		layoutGrid.setWidget( 5, 0, new Label( StringDecoder.decode("") ));
		layoutGrid.setWidget( 5, 1, endUserEmailBox);

		layoutGrid.setWidget( 6, 0, new Label( StringDecoder.decode("") ));
		layoutGrid.setWidget( 6, 1, ccEmailBox);

		layoutGrid.setWidget( 7, 0, new Label( StringDecoder.decode("") ));
		layoutGrid.setWidget( 7, 1, passwordBox);

		layoutGrid.setWidget( 8, 0, new Label( StringDecoder.decode("")) );
		layoutGrid.setWidget( 8, 1, subjectBox);

		layoutGrid.setWidget( 9, 0, new Label( StringDecoder.decode("")) );
		layoutGrid.setWidget( 9, 1, messageArea);
		
		layoutGrid.setWidget( 10, 0, okButton);
		layoutGrid.setWidget( 10, 1, cancelButton);
		
		
		choiceList.setTitle( StringDecoder.decode("")
		);
		expiryList.setTitle( StringDecoder.decode(""));
		endUserNameBox.setTitle( StringDecoder.decode("") 
				);
		endUserEmailBox.setTitle( StringDecoder.decode("") 
			);
		ccEmailBox.setTitle( StringDecoder.decode("") 
			);
		subjectBox.setTitle( StringDecoder.decode("") 
			);
		messageArea.setTitle( StringDecoder.decode("") 
			);
		notifyCheckBox.setTitle( StringDecoder.decode("") 
			);
		passwordBox.setTitle( StringDecoder.decode("") 
			);

		// Each box is overwritten only when a value has been stored, so a first dialog keeps its
		// boxes empty.
		if( vEndUserEmail != null ){
			endUserEmailBox.setText(vEndUserEmail);
		}
		if( vEndUserName != null ){
			endUserNameBox.setText(vEndUserName);
		}
		if( vCCEmail != null ){
			ccEmailBox.setText(vCCEmail);
		}

		if( vSubject != null ){
			subjectBox.setText(vSubject);
		}

		// Passing false sets the checkbox without firing a value-change event.
		notifyCheckBox.setValue( notify, false);
	}
}
