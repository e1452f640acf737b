/*
 * A modal dialog that asks for one line of text. buildUi lays out a message, a text box and
 * OK/Cancel buttons, and it receives the choice code that both buttons report back through
 * ChoiceListener. OK and the Enter key both go through submit, which refuses empty input. Cancel
 * reports the code without any text.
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

public class InputDialog extends DialogBox {

	private TextBox inputBox; 
	private ChoiceListener callback;
	private HTML messageLabel;			
	private DockPanel panel;
		
	private void buildUi(String msg, final int choice, String existingText) {
	
		panel = new DockPanel();
		messageLabel = new HTML(msg);
		inputBox = new TextBox();
		
		Button btnOK = new Button(unnamed.D.k(""));
		Button btnCancel = new Button(unnamed.D.k(""));
		btnOK.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) { submit(choice);}});
		
		btnCancel.addClickHandler(new ClickHandler() {
			// Cancel calls onChoice, not onChoiceText, so the listener can tell a dismissal from
			// an answer. The dialog hides only after the callback returns.
			public void onClick(ClickEvent event) { callback.onChoice(choice); hide();}
		});
		inputBox.addKeyUpHandler(new KeyUpHandler() {
			public void onKeyUp(KeyUpEvent event) { 
				if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) submit(choice);
		}});
		// A null value leaves the box empty; any other value is prefilled for editing.
		if (existingText != null) inputBox.setText(existingText);
		VerticalPanel vp = new VerticalPanel();
		
		vp.setStyleName(unnamed.D.k(""));
		messageLabel.setStyleName(unnamed.D.k(""));
		inputBox.setStyleName(unnamed.D.k(""));
		btnOK.setStyleName(unnamed.D.k(""));
		btnCancel.setStyleName(unnamed.D.k(""));

	
		vp.add(messageLabel);
		vp.add(inputBox);
		FlowPanel fp = new FlowPanel();				
		fp.add(btnOK);
		
		fp.add(btnCancel);		 
		panel.add(vp, DockPanel.NORTH);
		panel.add(fp, DockPanel.SOUTH);
	}
	
	public InputDialog(ChoiceListener callback, final int choice, String title, String msg, String existingText) {
		// The dialog does not hide on outside clicks and is modal, so it closes only through
		// submit or Cancel.
		super(false, true);
		this.callback = callback;
		setText(title);		
		// buildUi creates panel, so it has to run before setWidget(panel).
		buildUi(msg, choice, existingText);
		setWidget(panel);
	}
		
	private void submit(int code) {
		// Empty input shows an alert and keeps the dialog open. Whitespace-only text is still
		// accepted, because only the length is checked.
		if (inputBox.getText().length() == 0) { 
			Window.alert(unnamed.D.k(""));
			return; 
		}		
		callback.onChoiceText(code, inputBox.getText());		
		hide();
	}
}
