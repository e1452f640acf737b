/*
 * Modal text-input dialog that reports the typed answer back to a PromptBoxHandler. The
 * constructor builds the prompt, the input field and OK/Cancel buttons, then sets the title and
 * content. OK or Enter passes the text, the caller's flag and the prompt id to the handler and
 * then closes the dialog. Cancel only closes it, so the handler is not called. assignFocus puts
 * the cursor in the field.
 */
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

public class  PromptBox extends DialogBox {
	private DockPanel dockPanel;
	private TextBox textBox;
	private PromptBoxHandler handler;
	private int promptId;
	private boolean answerFlag;
	
	/**
	 * answerFlag and promptId are not interpreted here. They are only echoed back to the handler,
	 * which lets it tell which prompt produced an answer.
	 */
	public PromptBox(PromptBoxHandler h, boolean answerFlag, int promptId, String title, String prompt, String preset, boolean useMask){
		// DialogBox(autoHide=false, modal=true): clicks outside do not close it, and input
		// elsewhere is blocked.
		super(false, true);
		handler = h;
		this.answerFlag=answerFlag;
		this.promptId=promptId;
		
		// buildUi creates dockPanel, so it must run before setWidget, or setWidget would receive
		// null.
		buildUi(prompt, useMask, preset);		
		setText(title);
	     
		setWidget ( this.dockPanel );
	}

	private void buildUi(String prompt, boolean useMask, String preset){
		this.dockPanel = new DockPanel(); 
		
		HTML thePrompt = new HTML(prompt);
		
		Button okButton = new Button(StringDecoder.decode(""));
		Button cancelButton = new Button(StringDecoder.decode(""));
		
		okButton.addClickHandler(new ClickHandler(){ public void onClick(ClickEvent event) {submitAnswer();} });
		cancelButton.addClickHandler(new ClickHandler(){ public void onClick(ClickEvent event) {hide();} });

		// A masked prompt uses PasswordTextBox to hide typed characters. It is a TextBox subclass,
		// so the rest of the code treats both alike.
		if (useMask){
			textBox=new PasswordTextBox();
		}
		else{
			textBox=new TextBox();
		};

		// A null preset leaves the field empty.
		if (preset!=null) textBox.setText(preset);

		// Submit form if enter key pressed
		textBox.addKeyUpHandler(new KeyUpHandler () { public void onKeyUp(KeyUpEvent event) { if(event.getNativeKeyCode()==KeyCodes.KEY_ENTER) submitAnswer(); } });


		VerticalPanel vPanel = new VerticalPanel();
		vPanel.setStyleName(StringDecoder.decode(""));
		thePrompt.setStyleName(StringDecoder.decode(""));
		textBox.setStyleName(StringDecoder.decode(""));
		okButton.setStyleName(StringDecoder.decode(""));
		cancelButton.setStyleName(StringDecoder.decode(""));

		
		vPanel.add(thePrompt);
		vPanel.add(textBox);
		
		FlowPanel buttonPanel = new FlowPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		
		this.dockPanel.add(vPanel, DockPanel.NORTH);
		this.dockPanel.add(buttonPanel,DockPanel.SOUTH);
		
	}
	
	/**
	 * Passes the raw text, which may be empty, with no validation. The handler runs before hide.
	 */
	private void submitAnswer(){
		this.handler.handlerAnswerAfterPrompt(this.textBox.getText(), this.answerFlag, this.promptId);
		this.hide();
	}
	
	public void assignFocus(){
		this.textBox.setFocus(true);
	}


	

}
