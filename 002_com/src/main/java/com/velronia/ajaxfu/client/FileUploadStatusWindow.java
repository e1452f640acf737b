/*
 * A modal upload-progress popup that does not auto-hide. It lays out caption labels and value
 * labels in a grid, with a progress bar image and an abort button below them. Callers push display
 * text through the setters, and the abort button hands the shown file name to the
 * UploadAbortHandler given at construction. setFileSizeText counts matching size texts and hides
 * the window at five. setRunning resets that count, and hide clears the running flag.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

import unnamed.StringDecoder;

public class FileUploadStatusWindow extends PopupPanel {
	private Label fileNameLabel = new Label(StringDecoder.decode("")); 
	private Label sizeLabel = new Label(); 
	private Label transferredLabel = new Label();  
	private Label percentLabel  = new Label();  
	private Label speedLabel =  new Label();  
	private Label remainingLabel =  new Label();  
	private Label elapsedLabel =  new Label();  
	private Image progressImage = new Image(StringDecoder.decode(""));
	/**
	 * Receives the file name when abort is clicked; it is set only in the constructor.
	 */
	private UploadAbortHandler abortHandler = null;
	/**
	 * Cleared by hide, so it also turns false when the invalid-count path hides the window.
	 */
	private boolean running = false;
	private Button abortButton = new Button("");
	/**
	 * Counts matching size texts since the last setRunning; hide does not reset it.
	 */
	private int invalidCount = 0;
	/**
	 * Each size text equal, ignoring case, to the decoded marker adds one to invalidCount, and
	 * null never counts. On the fifth such call the popup hides, and every later matching call
	 * hides it again until setRunning resets the count.
	 */
	public void setFileSizeText(String s) {
		
		sizeLabel.setText(s);
		if (s != null && s.equalsIgnoreCase(StringDecoder.decode(""))) {
			++invalidCount;
		}
		if (invalidCount >= 5) {
			hide();
		}

	}
	
	/**
	 * Starting or stopping a run clears the invalid count and blanks the abort button caption.
	 */
	public void setRunning(boolean running) {
		this.invalidCount = 0;
		abortButton.setText("");
		this.running = running;
	}

	public FileUploadStatusWindow(UploadAbortHandler handler) {
		this.abortHandler = handler;
		this.addStyleName(StringDecoder.decode(""));
		
		progressImage.addStyleName(StringDecoder.decode(""));
		setAutoHideEnabled(false);
		setModal(true);
	    Label l = new Label(StringDecoder.decode(""));
	    Label t = new Label(StringDecoder.decode(""));
	    Label p = new Label(StringDecoder.decode(""));
	    Label s = new Label(StringDecoder.decode(""));
	    Label r = new Label(StringDecoder.decode(""));
	    Label e = new Label(StringDecoder.decode(""));
	    Label c = new Label(StringDecoder.decode(""));
	    l.addStyleName(StringDecoder.decode(""));
	    t.addStyleName(StringDecoder.decode(""));
	    p.addStyleName(StringDecoder.decode(""));
	    c.addStyleName(StringDecoder.decode(""));
	    s.addStyleName(StringDecoder.decode(""));
	    r.addStyleName(StringDecoder.decode(""));
	    e.addStyleName(StringDecoder.decode(""));
	    // Rows 0 to 6 pair a caption in column 1 with a value label in column 2, row 7 holds the
	    // progress image and row 8 the abort button; column 0 holds only the icon in row 0.
	    Grid grid = new Grid(9, 3);
		grid.setWidget(0, 0, new Image(StringDecoder.decode("")));
		grid.setWidget(0,1, l);grid.setWidget(1,1, t);grid.setWidget(2,1, p);grid.setWidget(3,1, s);
		grid.setWidget(4,1, r);grid.setWidget(5,1, e);grid.setWidget(6,1, c);
		
		grid.setWidget(0,2, fileNameLabel);
		grid.setWidget(1,2, sizeLabel);
		grid.setWidget(2,2, transferredLabel);
		grid.setWidget(3,2, speedLabel);
		grid.setWidget(4,2, remainingLabel);
		grid.setWidget(5,2, elapsedLabel);
		grid.setWidget(6,2, percentLabel);
		grid.setWidget(7,2, progressImage);
		grid.setWidget(8,2, abortButton);
		percentLabel.setWidth(StringDecoder.decode(""));
		this.setWidget(grid);
		
		abortButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Abort fires only while a file name is shown, so the handler never receives an
				// empty name.
				if (fileNameLabel != null && fileNameLabel.getText().length() > 0) {
					abortButton.setText(StringDecoder.decode(""));
			    	// Call the handler immediately
					FileUploadStatusWindow.this.abortHandler.abortUploads(fileNameLabel.getText());
				}
			}
		});

		abortButton.setStyleName(StringDecoder.decode(""));

	}

	/**
	 * Returns the number of matching size texts since the last setRunning.
	 */
	public int getTotalInvalids() {
		return invalidCount;
	}
	

	public void setTransferredText(String s) {
		transferredLabel.setText(s);

	}

	/**
	 * p sets the bar width at two pixels per unit with a fixed 12 pixel height, so 50 gives 100
	 * pixels and 100 gives 200; a blank or null speed, remaining or elapsed text clears its label
	 * instead of leaving the old value.
	 */
	public void setPercentCompleteText(String s, int p, String speed,
			String remaining, String timeElapsed) {
		progressImage.setPixelSize(p * 2, 12);

		if (speed != null && speed.trim().length() != 0) {
			speedLabel.setText(speed);
		}else speedLabel.setText("");
		if (remaining != null && remaining.trim().length() != 0) {
			remainingLabel.setText(remaining);
		}else remainingLabel.setText("");
		if (timeElapsed!= null && timeElapsed.trim().length() != 0) {
			elapsedLabel.setText(timeElapsed);
		}else elapsedLabel.setText("");
		percentLabel.setText(s);

	}

	@Override
	public void hide() {

		super.hide();
		running = false;
	}
	
	public boolean isRunning() {
		return this.running;
	}

	public void setFileNameText(String s) {
		fileNameLabel.setText(s);

	}

}
