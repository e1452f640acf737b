/*
 * Notice dialog with a title, an HTML message and one button, labelled by the caller, that hides
 * the dialog.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.VerticalPanel;

public class MessageDialog extends DialogBox {

	public MessageDialog(String title, String message, String dismiss) {
		this.setText(title);	
		Button b = new Button(dismiss);
		b.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent e) {
				MessageDialog.this.hide();
			}
		});
		b.setStyleName(unnamed.D.k(""));
		VerticalPanel layout = new VerticalPanel();
		// The message is set as HTML, so any markup inside it is rendered.
		HTML html = new HTML(message);
		html.setStyleName( unnamed.D.k(""));
		layout.add(html);
		layout.add(b);
		layout.setCellHorizontalAlignment(b, HasHorizontalAlignment.ALIGN_CENTER);
		
		// The constructor only builds the content; the caller still has to show or center the
		// dialog.
		this.setWidget(layout);
	}

}
