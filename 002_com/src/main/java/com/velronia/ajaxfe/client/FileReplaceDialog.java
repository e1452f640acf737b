/*
 * Modal dialog for a paste that meets files still at action 0 in a PasteOptions. It lists those
 * names and offers two buttons. The first sets each of them to action 2 and calls
 * pasteActionReplaceAllFiles. The second passes the options on unchanged to
 * pasteActionAbortExistingFiles. Both buttons then close the dialog. The constructor must run
 * buildLayout before setWidget, because buildLayout creates the panel that gets shown.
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

import unnamed.StringDecoder;

public class FileReplaceDialog extends DialogBox {

	private HTML fileListHtml;
	private Label messageLabel;
	private DockPanel dockPanel;
	
	private FileReplaceDialogHandler replaceHandler;
	
	private void buildFileList(final PasteOptions options) {
		fileListHtml = new HTML();
		// Collects an opening decoded string, one decoded-wrapped entry per listed file and a
		// closing decoded string, then sets the result as HTML in one call.
		StringBuffer txt = new StringBuffer();
		txt.append(StringDecoder.decode(""));
		for (int i = 0; i < options.getFiles().length; i++) {
			// action 0: file not yet decided on
			if (options.getFiles()[i].getAction() == 0) {
				// File names are HTML-escaped before they join the markup, so a name containing <
				// or & shows as text and cannot alter the list.
				txt.append(StringDecoder.decode("")).append(SafeHtmlUtils.htmlEscape(options.getFiles()[i].getFileName())).append(StringDecoder.decode(""));
			}
		}
		txt.append(StringDecoder.decode(""));
		fileListHtml.setHTML(txt.toString());
	}
	
	private void buildLayout(String txt, final PasteOptions options) {
		dockPanel = new DockPanel();
		messageLabel = new Label(txt);

		final Button button3 = new Button(StringDecoder.decode(""));
		final Button button4 =  new Button("");
		button3.setStyleName(StringDecoder.decode(""));
		button4.setStyleName(StringDecoder.decode(""));
		

		final VerticalPanel box = new VerticalPanel();
		addStyleName(StringDecoder.decode(""));
		dockPanel.setStyleName(StringDecoder.decode(""));
				
		button3.addClickHandler(new ClickHandler() {			
			@Override
			public void onClick(ClickEvent event) {
				// Marking runs before the handler call, so any state it changes is already in
				// place when pasteActionReplaceAllFiles runs.
				markAllToReplace(options);
				replaceHandler.pasteActionReplaceAllFiles(options);
				hide();				
			}
		});
		button4.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				// Options reach the handler unmarked, with undecided files still at action 0.
				replaceHandler.pasteActionAbortExistingFiles(options);
				hide();
				
			}
		});
		


		
		// Creates fileListHtml, which must exist before scrollPanel.add below.
		buildFileList(options);
		
		
		ScrollPanel scrollPanel = new ScrollPanel();
		scrollPanel.setStyleName(StringDecoder.decode(""));
		box.setStyleName(StringDecoder.decode(""));
		messageLabel.setStyleName(StringDecoder.decode(""));
		fileListHtml.setStyleName(StringDecoder.decode(""));
		scrollPanel.add(fileListHtml);
		box.add(messageLabel);
		
		box.add(scrollPanel);
		
		final FlowPanel fpanel = new FlowPanel();
		fpanel.add(button3);
		fpanel.add(button4);
		
		button3.setTitle(StringDecoder.decode(""));
		button4.setTitle(StringDecoder.decode(""));
		
		dockPanel.add(box, DockPanel.NORTH);
		dockPanel.add(fpanel, DockPanel.SOUTH);

	}
	
	// marks every undecided file (action 0) for replacement (action 2)
	protected void markAllToReplace(PasteOptions options) {
		// Files already at another action keep it, so choices made elsewhere survive.
		PasteOptionsForOneFile[] files = options.getFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getAction() == 0) {
				files[i].setAction(2);
			}
		}
	}

	public FileReplaceDialog( FileReplaceDialogHandler replaceHandler, String message, final PasteOptions options) {
		// DialogBox(false, true) turns off auto-hide and makes the dialog modal, so the user must
		// pick one of the two buttons.
		super(false, true);
		this.replaceHandler = replaceHandler;
		setText(StringDecoder.decode(""));
		buildLayout(message, options);
		setWidget(dockPanel);
		
	}
}
