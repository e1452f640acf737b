/*
 * Read-only modal dialog that shows the details of one RecordInfo and lets the user copy or open
 * its link. It builds a FlexTable of label/value rows, where the selected, hidden and expanded
 * flags each pick one of two texts, and a description row appears only for unselected records. The
 * link text sits in a read-only text box that the copy button selects and copies through the
 * browser's copy command, while the open button passes the same text to Window.open. The dialog
 * has no other state: everything is read from lInfo once, in the constructor.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class PublicLinkConfDialog extends DialogBox {

	public PublicLinkConfDialog(final RecordInfo lInfo) {
			
		// The first argument disables auto-hide and the second makes the dialog modal, so it
		// closes only through closeButton.
		super(false, true); // No auto hide, modal
		setText(lInfo.isSelected() ? StringDecoder.decode("") : StringDecoder.decode(""));
		addStyleName(StringDecoder.decode(""));
		Button closeButton = new Button(StringDecoder.decode(""));
		closeButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event)  {
				hide();
			}
		});
		closeButton.setStyleName(StringDecoder.decode(""));
		
		VerticalPanel hpanel = new VerticalPanel();
		FlexTable infoTable = new FlexTable();
		// finalFlexTable is the same table as infoTable, kept as a final reference for use below.
		final FlexTable finalFlexTable = infoTable;
		// The formatter right-aligns the label column of each data row; row 0 and the final note
		// row are left unaligned.
		FlexTable.FlexCellFormatter f = infoTable.getFlexCellFormatter(); // To align labels to right
		infoTable.setCellSpacing(5);
		infoTable.setCellPadding(5);
		// Rows run 0 header, 1 selected, 2 hidden, 3 expanded, 4 date; an unselected record adds
		// its description at 5, which pushes the link row from 5 to 6 and the note row from 6 to
		// 7.
		int iRow = 0;
		infoTable.setHTML(iRow, 0, StringDecoder.decode(""));
		infoTable.setText(iRow++, 1, StringDecoder.decode(""));
		
		
		infoTable.setHTML(iRow, 0, StringDecoder.decode(""));
		finalFlexTable.setText(iRow, 1, lInfo.isSelected() ? StringDecoder.decode("") : StringDecoder.decode(""));
		f.setHorizontalAlignment(iRow++, 0, HasHorizontalAlignment.ALIGN_RIGHT);

		infoTable.setHTML(iRow, 0, StringDecoder.decode(""));
		infoTable.setText(iRow, 1, lInfo.isHidden() ? StringDecoder.decode("") : StringDecoder.decode(""));
		f.setHorizontalAlignment(iRow++, 0, HasHorizontalAlignment.ALIGN_RIGHT);
		
		infoTable.setHTML(iRow, 0, StringDecoder.decode(""));
		infoTable.setText(iRow, 1, lInfo.isExpanded() ? StringDecoder.decode("") : StringDecoder.decode(""));
		f.setHorizontalAlignment(iRow++, 0, HasHorizontalAlignment.ALIGN_RIGHT);

		infoTable.setHTML(iRow, 0, StringDecoder.decode(""));
		infoTable.setText(iRow, 1, lInfo.getFormattedDate());
		// iRow is not incremented here; the next row's increment happens either inside the
		// description branch or at the step after it.
		f.setHorizontalAlignment(iRow, 0, HasHorizontalAlignment.ALIGN_RIGHT);
		
		if (!lInfo.isSelected()) {
			iRow++;
			infoTable.setHTML(iRow, 0, StringDecoder.decode(""));
			infoTable.setText(iRow, 1, lInfo.getDescription());
			f.setHorizontalAlignment(iRow, 0, HasHorizontalAlignment.ALIGN_RIGHT);
			
		}
		
		// Moves past the date row, or past the description row when one was added.
		iRow++;
		TextBox urlBox = new TextBox();
		final TextBox finalTextBox = urlBox;
		urlBox.setText(lInfo.getLabel());
		urlBox.setWidth(StringDecoder.decode(""));
		// Read-only, so the user can select and copy the link text but cannot edit it.
		urlBox.setReadOnly(true);
		infoTable.setHTML(iRow, 0, StringDecoder.decode(""));
		infoTable.setWidget(iRow, 1, urlBox);
		f.setHorizontalAlignment(iRow++, 0, HasHorizontalAlignment.ALIGN_RIGHT);
		infoTable.setHTML(iRow, 0, StringDecoder.decode(""));
		infoTable.setText(iRow, 1, StringDecoder.decode(""));
		hpanel.add(finalFlexTable);
		
		final Button copyButton = new Button(StringDecoder.decode(""));
		
		copyButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event)  {
				// Focus and selectAll must run first, because the copy command copies whatever is
				// currently selected in the document.
				finalTextBox.setFocus(true);
				finalTextBox.selectAll();
				copyToClipboard();
			}
		});
		copyButton.setStyleName(StringDecoder.decode(""));
		
		final Button openButton = new Button(StringDecoder.decode(""));
		openButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event)  {
				// Opens the same label text shown in the URL box.
				Window.open(lInfo.getLabel(), StringDecoder.decode(""), "");
			}
		});
		openButton.setStyleName(StringDecoder.decode(""));
		
		HorizontalPanel bPanel = new HorizontalPanel();
		bPanel.add(copyButton);
		bPanel.add(openButton);
		bPanel.add(closeButton);
		bPanel.setSpacing(10);
		
		copyButton.setTitle(StringDecoder.decode(""));
		openButton.setTitle(StringDecoder.decode(""));
		closeButton.setTitle(StringDecoder.decode(""));
		
		
		DockPanel panel = new DockPanel();
		panel.setSpacing(10);
		
		HTML titleHtml = new HTML();
		// setText is used instead of setHTML, so any markup in the title is shown literally rather
		// than rendered.
		titleHtml.setText(lInfo.getTitle());
		panel.add(titleHtml, DockPanel.NORTH);
		panel.add(hpanel, DockPanel.CENTER);
		panel.add(bPanel, DockPanel.SOUTH);
		
		setWidget(panel);
	}
	
	/**
	 * JSNI method that issues the document's copy command on the current selection.
	 */
	private static native boolean copyToClipboard() /*-{
		$doc.execCommand('copy');
	}-*/; 
	
}
