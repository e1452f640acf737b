/*
 * Modal dialog that lists the message of each pending status (state 0) in a FileOptions and lets
 * the user accept or reject them as a batch. Accept sets those statuses to state 2 in place and
 * then calls the listener's onAccept. Reject passes the options to onReject unchanged.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

public class SelectionDialog extends DialogBox {

	private ItemActionListener listener;
	private DockPanel layout;
	private Label titleLabel;
	private HTML itemList;

	/**
	 * Changes the options object itself, so onAccept and any other holder of it see the new
	 * states; statuses in other states stay as they are.
	 */
	protected void acceptPending(FileOptions options) {
		StatusCodes[] fileStatuses = options.getStatuses();
		for (int i = 0; i < fileStatuses.length; i++) {
			if (fileStatuses[i].getState() == 0) {
				fileStatuses[i].setState(2);
			}
		}
	}

	public SelectionDialog(ItemActionListener listener, String title, final FileOptions options) {
		// Not auto-hiding and modal.
		super(false, true);
		this.listener = listener;
		setText(unnamed.D.k(""));
		
		buildLayout(title, options);

		setWidget(layout);
	}

	private void buildLayout(String title, final FileOptions options) {
		layout = new DockPanel();
		// The caller's title becomes a label inside the dialog, while the caption bar gets fixed
		// text.
		titleLabel = new Label(title);
		Button accept = new Button(unnamed.D.k(""));
		Button cancel = new Button("");
		accept.setStyleName(unnamed.D.k(""));
		cancel.setStyleName(unnamed.D.k(""));
		VerticalPanel dialog = new VerticalPanel();
		this.addStyleName(unnamed.D.k(""));
		layout.setStyleName(unnamed.D.k(""));

		accept.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				acceptPending(options);
				listener.onAccept(options);
				SelectionDialog.this.hide();
			}
		});

		cancel.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				listener.onReject(options);
				SelectionDialog.this.hide();
			}
		});
		
		// Must run before itemList is styled and added below, because it creates that widget.
		buildItemList(options);
		ScrollPanel scrollPanel = new ScrollPanel();
		scrollPanel.setStyleName(unnamed.D.k(""));

		dialog.setStyleName(unnamed.D.k(""));
		this.titleLabel.setStyleName(unnamed.D.k(""));
		this.itemList.setStyleName(unnamed.D.k(""));
		scrollPanel.add(this.itemList);
		dialog.add(this.titleLabel);
		dialog.add(scrollPanel);

		FlowPanel fp = new FlowPanel();
		fp.add(accept);
		fp.add(cancel);
		accept.setTitle(unnamed.D.k(""));
		cancel.setTitle(unnamed.D.k(""));
		layout.add(dialog, DockPanel.NORTH);
		layout.add(fp, DockPanel.SOUTH);

	}

	private void buildItemList(FileOptions options) {
		itemList = new HTML(); 
		StringBuffer sb = new StringBuffer();
		sb.append( unnamed.D.k(""));
		// Lists only state-0 entries, the same ones acceptPending changes.
		for (int i = 0; i < options.getStatuses().length; i++) {
			if (options.getStatuses()[i].getState() == 0) {
				// Each message is HTML-escaped, and String.valueOf turns a null message into the
				// text "null".
				sb.append( unnamed.D.k("")).append(SafeHtmlUtils.htmlEscape(String.valueOf(options.getStatuses()[i].getMessage()))).append(unnamed.D.k(""));
			}
		}
		sb.append(unnamed.D.k(""));
		itemList.setHTML(sb.toString());
	}
}
