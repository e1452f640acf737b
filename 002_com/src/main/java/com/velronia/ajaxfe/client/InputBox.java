/*
 * A modal one-line prompt with a caption, an HTML message, a text box with an optional starting
 * value, and OK and Cancel buttons. The caller's id goes back with every handler callback, so one
 * InputBoxHandler can tell several prompts apart. OK and Enter both go through submitInput, which
 * refuses empty input with an alert and otherwise reports the text and hides. Cancel reports the
 * id and hides.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class InputBox extends DialogBox{
	private InputBoxHandler inputHandler;
	private DockPanel layoutPanel;
	
	private HTML messageHtml;
	private TextBox inputField;
	
	public InputBox ( InputBoxHandler handler, int id, String caption, String message, String predefinedValue ){
		super( false, true );
		this.inputHandler = handler;
		setText ( caption );
		buildUi ( message, id, predefinedValue );
		setWidget ( layoutPanel  );
	}
	
	private void buildUi ( String message, final int id, final String predefinedValue ){
		layoutPanel = new DockPanel();

		// The message is rendered as HTML, so any markup in it takes effect.
		messageHtml = new HTML( message );
		inputField = new TextBox();

		Button okButton = new Button( StringDecoder.decode( "" ) );
		Button cancelButton = new Button( StringDecoder.decode( "" ) );
		
		okButton.addClickHandler( new ClickHandler (){
			public void onClick( ClickEvent evet ) {
				submitInput( id );
			}});
		
		cancelButton.addClickHandler( new ClickHandler(){
			public void onClick( ClickEvent event ) {
				inputHandler.inputBoxCancelClicked( id ); 
				hide();
			}});
		
		// Enter is detected on key-up and submits exactly like OK, including the empty-input
		// check.
		inputField.addKeyUpHandler( new KeyUpHandler() {
			public void onKeyUp( KeyUpEvent event ){
				if ( event.getNativeKeyCode() == KeyCodes.KEY_ENTER ) {
					submitInput( id );
				}
			}});

		// A null predefinedValue leaves the box empty.
		if ( predefinedValue != null ) inputField.setText( predefinedValue );
		
		VerticalPanel vertical = new VerticalPanel();
		vertical.setStyleName(StringDecoder.decode( "" ));
		this.messageHtml.setStyleName( StringDecoder.decode( "" ));
		this.inputField.setStyleName( StringDecoder.decode( "" ));
		okButton.setStyleName(StringDecoder.decode( "" ));
		cancelButton.setStyleName(StringDecoder.decode( "" ));
		
		vertical.add ( messageHtml );
		vertical.add( inputField );

		FlowPanel flow = new FlowPanel();
		flow.add( okButton );
		flow.add( cancelButton );
		
		layoutPanel.add( vertical, DockPanel.NORTH );
		layoutPanel.add( flow, DockPanel.SOUTH);
	}
	
	private void submitInput( int id ){
		// Only zero-length text is rejected, so whitespace passes. After the alert the dialog
		// stays open for another try.
		if ( this.inputField.getText().length() == 0 ) {
			Window.alert( StringDecoder.decode( "" ));
			return;
		}
		// The handler is called before the dialog hides. A handler that throws leaves the dialog
		// open.
		this.inputHandler.inputBoxOkClicked( id, this.inputField.getText() );
		this.hide();
	}
}
