package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class PromptDialog extends DialogBox {
	
	private DockPanel layout;
	private int requestId;
	private ResultCallback handler;
	private boolean secret;
	private TextBox inputBox;
	
	public PromptDialog(ResultCallback listener, boolean hasSecret, int rqId, String title, String message, String defaultValue, boolean isPasswordField) {
		super(false, true);  // No auto hide, modal
		handler = listener;
		secret = hasSecret;
		requestId = rqId;

		buildLayout(message, isPasswordField, defaultValue);
		setText(title);
		setWidget(layout);
	}
	
	private void submit() {
		handler.onResult(inputBox.getText(), secret, requestId);
		hide();
	}

	public void focusInput() {
		inputBox.setFocus(true);
	}
	
	private void buildLayout(String m, boolean isPasswordField, String  defaultValue) {
		// Instantiate the layout.
		layout = new DockPanel();
		
		// Create an HTML version of the message (include any HTML formatting tags)
		HTML message = new HTML(m);
		
		Button okButton = new Button(StringDecoder.decode(""));
		Button cancelButton = new Button(StringDecoder.decode(""));

		// Allow the user to cancel the dialog.
		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				submit();
			}
		});
		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				hide(); 
			}
		});
		
		// Create and populate the input box.
		if (isPasswordField) {
			inputBox = new PasswordTextBox();
		} else {
			inputBox = new TextBox();
		}
		 
		if( defaultValue != null) {
				inputBox.setText(defaultValue);
		}
				
		// To allow the dialog to be submitted on return key-press 
		inputBox.addKeyUpHandler(new KeyUpHandler() {
			@Override
			public void onKeyUp(KeyUpEvent event) {
				if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
					submit();
				}
			}
		});	

		// Create a panel to position the input box.
		VerticalPanel inputPanel = new VerticalPanel();
		inputPanel.setStyleName(StringDecoder.decode(""));
		
		message.setStyleName(StringDecoder.decode(""));
		inputBox.setStyleName(StringDecoder.decode(""));
		okButton.setStyleName(StringDecoder.decode(""));
		cancelButton.setStyleName(StringDecoder.decode(""));
		
		// Add all elements to the panel
		inputPanel.add(message);
		inputPanel.add(inputBox);
			
		FlowPanel buttonPanel = new FlowPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		// Add the panel and buttons to the layout.
		layout.add(inputPanel, DockPanel.NORTH);
		layout.add(buttonPanel, DockPanel.SOUTH);
	}
	
}
