/*
 * A modal yes/no dialog that reports the user's choice to an InputBoxHandler under a
 * caller-supplied id. The constructor creates a non-auto-hiding modal box, and buildLayout places
 * the HTML message above a row of OK and Cancel buttons. OK calls inputBoxOkClicked with the id
 * and empty text; Cancel calls inputBoxCancelClicked with the id. Both then hide the box.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class QuestionBox extends DialogBox{
	private DockPanel dockPanel;
	private InputBoxHandler handler;
	private HTML messageHtml;

	/**
	 * id is final so both click handlers capture the value given at construction, and every click
	 * reports that same id.
	 */
	private void buildLayout(String message, final int id){
		dockPanel = new DockPanel();
		messageHtml = new HTML( message );
		final Button okButton = new Button( StringDecoder.decode(""));
		final Button cancelButton = new Button( StringDecoder.decode(""));
		okButton.addClickHandler( new ClickHandler(){

			@Override
			public void onClick(ClickEvent event) {
				// There is no input field in this box, so empty text is sent. The handler is
				// notified before the box hides.
				handler.inputBoxOkClicked(id, "");
				hide();
			}
		});
		cancelButton.addClickHandler( new ClickHandler(){

			@Override
			public void onClick(ClickEvent event) {
				handler.inputBoxCancelClicked(id);
				hide();
			}
		});
		
		
		VerticalPanel topPanel = new VerticalPanel();
		topPanel.setStyleName( StringDecoder.decode(""));
		messageHtml.setStyleName( StringDecoder.decode(""));
		okButton.setStyleName( StringDecoder.decode(""));
		cancelButton.setStyleName( StringDecoder.decode(""));
		topPanel.add( messageHtml );
		FlowPanel flowPanel = new FlowPanel();
		flowPanel.add( okButton );
		flowPanel.add( cancelButton );
		dockPanel.add( topPanel, DockPanel.NORTH );
		dockPanel.add( flowPanel, DockPanel.SOUTH );
	}
	
	public QuestionBox( InputBoxHandler handler, int id, String title, String message){
		
		// GWT's (autoHide, modal) constructor: clicks outside do not close the box, so it closes
		// only through its two buttons.
		super(false, true);
		this.handler = handler;
		setText( StringDecoder.decode(""));
		// dockPanel is created in buildLayout, so that call must come before setWidget.
		buildLayout( message, id );
		setWidget( dockPanel );
	}

}
