/*
 * Modal dialog showing the result held in a PublicLinkMeta. The constructor fills a two-column
 * label/value table. Its rows hold fixed text, values chosen by the meta's success, password and
 * notify flags, and the expiry string. An error row is added only on failure, followed by the URL
 * in a read-only box and a final fixed row. Below sit buttons to copy the URL, open it in a new
 * window, or close. The meta's message is shown on top. Copying relies on the browser copying the
 * current selection.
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

public class PublicLinkConfDialog extends DialogBox{

	public PublicLinkConfDialog(final PublicLinkMeta meta){

		// Not auto-hidden, modal.
		super(false, true);	
		this.setText(meta.isSuccess()?StringDecoder.decode(""):StringDecoder.decode(""));
		this.addStyleName(StringDecoder.decode(""));

		//
		// Close button
		//
		Button close = new Button(StringDecoder.decode(""));
		close.addClickHandler(new ClickHandler(){ public void onClick(ClickEvent event) {
			hide();
		} 
		});
		close.setStyleName(StringDecoder.decode(""));

		VerticalPanel vp = new VerticalPanel();

		FlexTable theTable =new FlexTable();
		// Both names refer to the same table and are used interchangeably.
		final FlexTable flexTable =theTable;
		FlexTable.FlexCellFormatter formatter = theTable.getFlexCellFormatter();

		theTable.setCellSpacing(5);
		theTable.setCellPadding(5); 
		// i is the running row index. Trace: rows 0 to 4 hold the fixed row, success, password,
		// notify and expiry. On failure the error row is row 5, so the URL lands on row 6. On
		// success the URL is on row 5.
		int i = 0;

		theTable.setHTML(i, 0, StringDecoder.decode(""));
		flexTable.setText(i++, 1, StringDecoder.decode(""));

		flexTable.setHTML(i, 0, StringDecoder.decode(""));
		theTable.setText(i, 1, meta.isSuccess()?StringDecoder.decode(""):StringDecoder.decode(""));
		formatter.setHorizontalAlignment(i++, 0, HasHorizontalAlignment.ALIGN_RIGHT);

		flexTable.setHTML(i, 0, StringDecoder.decode(""));
		theTable.setText(i, 1, meta.isPassword()?StringDecoder.decode(""):StringDecoder.decode(""));
		formatter.setHorizontalAlignment(i++, 0, HasHorizontalAlignment.ALIGN_RIGHT);

		flexTable.setHTML(i, 0, StringDecoder.decode(""));
		theTable.setText(i, 1, meta.isNotify()?StringDecoder.decode(""):StringDecoder.decode(""));
		formatter.setHorizontalAlignment(i++, 0, HasHorizontalAlignment.ALIGN_RIGHT);

		flexTable.setHTML(i, 0, StringDecoder.decode(""));
		theTable.setText(i, 1, meta.getExpiresOnStr());
		// No increment here: the optional error row and the URL row each advance i themselves
		// before writing.
		formatter.setHorizontalAlignment(i, 0, HasHorizontalAlignment.ALIGN_RIGHT);

		if (!meta.isSuccess()) {
			i++;
			flexTable.setHTML(i, 0, StringDecoder.decode(""));
			theTable.setText(i, 1, meta.getErrorMessage());
			formatter.setHorizontalAlignment(i, 0, HasHorizontalAlignment.ALIGN_RIGHT);
		}

		i++;
		final TextBox tb = new TextBox(); 
		tb.setText(meta.getUrl());
		tb.setWidth(StringDecoder.decode(""));
		tb.setReadOnly(true); // do not allow user to edit it
		// Saves the URL row because i is incremented before that row's alignment is set.
		int locRowForTB = i;
		flexTable.setHTML(i, 0, StringDecoder.decode(""));
		flexTable.setWidget(i, 1,tb);
		i++;
		formatter.setHorizontalAlignment(locRowForTB, 0, HasHorizontalAlignment.ALIGN_RIGHT);

		flexTable.setHTML(i, 0, StringDecoder.decode(""));
		flexTable.setText(i, 1, StringDecoder.decode(""));
		

		vp.add(theTable);


		//
		// Copy the URL to the clipboard
		//
		Button copy = new Button(StringDecoder.decode(""));
		// Focus and selectAll must come first, because the native copy command copies whatever is
		// currently selected. The returned boolean is ignored, so the dialog gives no feedback on
		// whether copying worked.
		copy.addClickHandler(new ClickHandler(){ public void onClick(ClickEvent event) {
			tb.setFocus(true);
			tb.selectAll();
			copyToClipboard();
		} 
		});
		
		copy.setStyleName(StringDecoder.decode(""));

		//
		// Open the link
		//
		Button goToLink = new Button(StringDecoder.decode(""));
		goToLink.addClickHandler(new ClickHandler(){ public void onClick(ClickEvent event) {
			
			// Opens the meta's URL in a window whose name comes from a decoded string, with an
			// empty feature list.
			Window.open(meta.getUrl(), StringDecoder.decode(""), ""); 
			 
		} 
		});
		goToLink.setStyleName(StringDecoder.decode(""));
		//
		// Panel to arrange three buttons in a row
		//
		HorizontalPanel hPanel = new HorizontalPanel();
		hPanel.add(copy);
		hPanel.add(goToLink);
		hPanel.add(close);
		hPanel.setSpacing(10);
		
		// Tool tips
		copy.setTitle(StringDecoder.decode(""));
		goToLink.setTitle(StringDecoder.decode(""));
		close.setTitle(StringDecoder.decode(""));
 
		//
		// Dock everything together
		//
		DockPanel dp = new DockPanel();;
		dp.setSpacing(10);
		// The message is rendered as HTML markup rather than as plain text.
		HTML h = new HTML( meta.getMessage());
		dp.add( h , DockPanel.NORTH);
		dp.add(vp,DockPanel.CENTER);
		dp.add(hPanel,DockPanel.SOUTH);		
		this.setWidget ( dp );

	}




	/****************************
	 * C L I P B O A R D    C O D E
	 ******************************
	 */


	/**
	 * Copies the current selection to the clipboard.
	 */
	private static native boolean copyToClipboard() /*-{
		if($doc) {
			try {
		        var success = $doc.execCommand('copy');
		        return success;
		    } catch(e) {
		        return false;
		    }  
		} else {         
		    return false;
		}   
	}-*/;

}
