/*
 * A modal progress popup showing a status, an error line, several detail lines, a title and a bar
 * image, plus a cancel button. Callers fill it through setStatus, setLines, setLine3 and addError,
 * and call reset before reuse. Closing it with hide marks it closed and hands any pending message
 * to the StatusListener. The cancel button passes the current status text to that same listener.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

public class ProgressPopup extends PopupPanel     {	

	private StatusListener callback = null;
	private Label statusLabel;
	/**
	 * Only reset and hide change this; showing the popup does not.
	 */
	private boolean open;
	/**
	 * Counts only errors that match one fixed text; reset clears it.
	 */
	private int errorCount;
	private String pendingMessage;	
	private Image image;
	private Label line1;		
	private Label line2, line4, line3, line5;
	private Label titleLabel;
	private Button cancelButton;
		
	public void setStatus(String line1) { statusLabel.setText(line1);}

	public boolean isOpen() { return open; }

	public int getErrorCount() { return errorCount; }

	@Override
	public void hide() { 
					
		super.hide();
		
		open = false;
	
		// A message set with setPendingMessage is delivered only here, after the popup has closed.
		// It is cleared right after, so a second hide does not send it again. Null or empty
		// messages are dropped.
		if (pendingMessage != null && pendingMessage.length() > 0) { 
			callback.onStatusDetail(unnamed.D.k(""), pendingMessage); 							
		}		
		pendingMessage = null;
	}


	public void setPendingMessage( final String value ) { 
		pendingMessage = value; 		
	}
		
	/**
	 * This does not show the popup. The value is just recorded as the open state, and the cancel
	 * caption is blanked until the next cancel click.
	 */
	public void reset(boolean value) {
		errorCount=0; 
		cancelButton.setText("");  
		open = value;
	}
	
	public void setLine3( final String value ) {line3.setText(value); }
    
	public void setLines(String mainLabel, int transferStyle, String line1, String line5, String line4) {
		int sz = 12;
		
		// The bar is 12 pixels high and twice transferStyle wide; for example, a transferStyle of
		// 50 gives 100 by 12.
		image.setPixelSize(transferStyle*2, sz);
		// Null or blank text clears the line rather than keeping its previous content. The same
		// holds for line5 and line4 below.
		if (line1 == null || line1.trim().length() == 0) { this.line1.setText(""); 		
		} else { 	this.line1.setText(line1); }
		
		if (line5 == null || line5.trim().length() == 0) { this.line5.setText(""); 
		} else { this.line5.setText(line5); }
		
		if (line4 == null || line4.trim().length() == 0) { this.line4.setText(""); 
		} else { this.line4.setText(line4); }
		
		titleLabel.setText(mainLabel);
		
	}
		
	public String getPendingMessage() { return pendingMessage; }

	
	public void addError(String s) { 
		// Every error is shown, but only those equal to one fixed text, ignoring case, raise the
		// count.
		line2.setText(s);
		if (s != null && s.equalsIgnoreCase(unnamed.D.k(""))) { errorCount++;}
				
		// Once five are counted the popup hides. Each further matching error hides it again until
		// reset clears the count.
		if (errorCount >= 5) hide(); 

	}
		
	public ProgressPopup(StatusListener cb){ 
		super();
		
		callback = cb;
		addStyleName(unnamed.D.k(""));
		
		statusLabel = new Label(unnamed.D.k(""));	
		line2 = new Label();
		line3 = new Label(); 
		titleLabel = new Label();
		line1 = new Label();
		line5 = new Label();
		line4= new Label();
		
		image = new Image(unnamed.D.k(""));		
		image.addStyleName(unnamed.D.k(""));
		open = false;
		cancelButton = new Button("");
		pendingMessage = null;
		
		// With auto-hide off and modal on, outside clicks neither close the popup nor reach the
		// page, so only hide() closes it.
		setAutoHideEnabled(false);
		setModal(true);
		
		Label labearnedBy = new Label(unnamed.D.k(""));
		Label labeItem = new Label(unnamed.D.k(""));
		Label labePoints = new Label(unnamed.D.k(""));
		Label labeImage = new Label(unnamed.D.k(""));
		Label labeStatus = new Label(unnamed.D.k(""));
		Label labeCount = new Label(unnamed.D.k(""));
		Label emptyLabel = new Label(unnamed.D.k(""));

		labearnedBy.addStyleName(unnamed.D.k(""));
		labeItem.addStyleName(unnamed.D.k(""));
		labePoints.addStyleName(unnamed.D.k(""));
		emptyLabel.addStyleName(unnamed.D.k(""));
		labeImage.addStyleName(unnamed.D.k(""));
		labeStatus.addStyleName(unnamed.D.k(""));
		labeCount.addStyleName(unnamed.D.k(""));
		
		// Column 0 holds one image at row 0. Column 1 holds captions in rows 0 to 6. Column 2
		// holds the value labels in rows 0 to 6, the bar in row 7 and the cancel button in row 8.
		Grid grid = new Grid(9, 3);
		grid.setWidget(0, 0, new com.google.gwt.user.client.ui.Image(unnamed.D.k("")));
		grid.setWidget(0, 1, labearnedBy);
		grid.setWidget(1, 1, labeItem);
		grid.setWidget(2, 1, labePoints);
		grid.setWidget(3, 1, labeImage);
		grid.setWidget(4, 1, labeStatus);
		grid.setWidget(5, 1, labeCount);
		grid.setWidget(6, 1, emptyLabel);
		
		grid.setWidget(0, 2, statusLabel);
		grid.setWidget(1, 2, line2);
		
		grid.setWidget(2, 2, line3);
		grid.setWidget(3, 2, line1);
		grid.setWidget(4, 2, line5);
		grid.setWidget(5, 2, line4);
		grid.setWidget(6, 2, titleLabel);
		grid.setWidget(7, 2, image);
		grid.setWidget(8, 2 ,cancelButton);
		titleLabel.setWidth(unnamed.D.k(""));
		setWidget(grid);
		
		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
							
				// With no status text the click does nothing; otherwise the caption changes and
				// the status text goes to onStatus.
				if (statusLabel != null && statusLabel.getText().length() > 0) {						
					cancelButton.setText(unnamed.D.k(""));
					callback.onStatus(statusLabel.getText());
				}
			}
		});		
		
		cancelButton.setStyleName(unnamed.D.k(""));		
	}   
}
