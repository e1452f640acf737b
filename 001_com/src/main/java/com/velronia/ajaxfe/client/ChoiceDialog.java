/*
 * Modal confirmation dialog that shows an HTML message above two buttons and reports the outcome
 * to a ChoiceListener, tagged with the choice code given at construction.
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

public class ChoiceDialog extends DialogBox {


	private HTML messageHtml;
	private ChoiceListener listener;
	private DockPanel layout;

	public ChoiceDialog(final ChoiceListener listener, final int choice, String title, String message) {
		// Not auto-hiding and modal, so clicking outside does not dismiss it.
		super(false, true);
		this.listener = listener;
		setText(unnamed.D.k(""));
		// buildLayout assigns layout, so it must run before setWidget.
		buildLayout(message, choice);
		setWidget(layout);
	}

	private void buildLayout(String message, final int choice) {
		layout = new DockPanel();
		messageHtml = new HTML(message);
		Button accept = new Button(unnamed.D.k(""));
		Button cancel = new Button(unnamed.D.k(""));

		// Accept calls onChoiceText with an empty string, and the listener runs before the dialog
		// hides.
		accept.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				
				listener.onChoiceText(choice, "");
				ChoiceDialog.this.hide();
			}
		});

		// Cancel reports only the choice code, through onChoice.
		cancel.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				listener.onChoice(choice);
				ChoiceDialog.this.hide();
			}
		});
		VerticalPanel dialog = new VerticalPanel();
		dialog.setStyleName(unnamed.D.k(""));
		messageHtml.setStyleName(unnamed.D.k(""));
		accept.setStyleName(unnamed.D.k(""));
		cancel.setStyleName(unnamed.D.k(""));
		dialog.add(messageHtml);

		FlowPanel fp = new FlowPanel();
		fp.add(accept);
		fp.add(cancel);

		layout.add(dialog, DockPanel.NORTH);
		layout.add(fp, DockPanel.SOUTH);

	}

}
