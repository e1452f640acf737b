/*
 * A simple dialog showing a title, HTML text and a single caller-labelled button that hides it.
 * The text and button are stacked vertically, with the button centred in its cell.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class SynMessageBox extends DialogBox{
	
	public SynMessageBox( String title, String text, String buttonText ){
		super();
		
		setText(title);
		Button button = new Button(buttonText );
		button.addClickHandler( new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) {
				hide();
			}
		});
		button.setStyleName( StringDecoder.decode(""));
		VerticalPanel topPanel = new VerticalPanel( );
		// HTML, not Label, so markup in text is rendered rather than shown literally.
		HTML label = new HTML( text);
		label.setStyleName( StringDecoder.decode(""));
		topPanel.add( label );
		topPanel.add( button );
		topPanel.setCellHorizontalAlignment( button, HasHorizontalAlignment.ALIGN_CENTER );
		setWidget( topPanel );
		
	}
}
