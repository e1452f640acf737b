/*
 * Dialog that shows a message above a drop-down list of choices, with OK and Cancel buttons under
 * it. The constructor stores the handler, sets the caption, builds the layout and then installs
 * the dock panel as its widget. OK passes okId and the selected item's text to the handler. Cancel
 * calls the handler's cancel callback, also with okId. Both buttons then hide the dialog.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class ChoiceBox extends DialogBox {

	private DockPanel dockPanel;
	private HTML messageHtml;
	
	private ListBox listBox;
	
	private InputBoxHandler handler;
	
	/**
	 * The selection is read when the button is clicked. With an empty choice list nothing is
	 * selected, so the handler may receive null text.
	 */
	private void notifyOk( int id){
		String text = listBox.getSelectedItemText();
		handler.inputBoxOkClicked( id, text);
		this.hide();
	}
		
	/**
	 * Build the layout based on the parameters for the dialog box
	 * 
	 * @param title Message shown above the list of choices
	 * @param choiceList Items the user can choose from
	 * @param okId Id passed into the input handler callback functions 
	 * @param cancelId ID for the Cancel button
	 */
	private void buildLayout( final String title, String[] choiceList,  final int okId, final int cancelId) {
		
		dockPanel = new DockPanel();
		messageHtml = new HTML( title);
		listBox = new ListBox();
		
		Button okb = new Button(StringDecoder.decode(""));
		Button cancel = new Button(StringDecoder.decode(""));
		
		// Items are added in array order. A null choiceList throws NullPointerException here.
		for( String choice: choiceList){
			listBox.addItem( choice);
		}

		okb.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
	        	notifyOk( okId);
			}
		});
		cancel.addClickHandler( new ClickHandler() {			
			@Override
			public void onClick(ClickEvent event) {
				// Both buttons pass okId, so the handler can tell them apart only by which
				// callback fires.
				handler.inputBoxCancelClicked(okId);
				hide();
			}
		});
		
		VerticalPanel promptPanel = new VerticalPanel();
		promptPanel.setStyleName(StringDecoder.decode(""));		
		
		messageHtml.setStyleName(StringDecoder.decode(""));
		listBox.setStyleName(StringDecoder.decode(""));
		okb.setStyleName(StringDecoder.decode(""));
		cancel.setStyleName(StringDecoder.decode(""));
		promptPanel.add( messageHtml);		
		promptPanel.add( listBox);
		
		FlowPanel fp = new FlowPanel();
		fp.add(okb);
		fp.add(cancel);
		
		dockPanel.add( promptPanel, DockPanel.NORTH);
		dockPanel.add( fp, DockPanel.SOUTH);
		
	}
	
	public ChoiceBox(final InputBoxHandler handler, final int okId, String dialogTitle, String title, String[] choiceList, int cancelId){
		
		// The arguments are autoHide false and modal true. Clicks outside the dialog neither close
		// it nor reach other widgets.
		super( false, true);
		
    	this.handler = handler;    	
    	
    	setText( dialogTitle);    	
    	
		buildLayout( title, choiceList, okId, cancelId);
		
		// buildLayout creates dockPanel, so it must run first; otherwise setWidget would receive
		// null.
		setWidget( dockPanel);
		
    }
	
}
