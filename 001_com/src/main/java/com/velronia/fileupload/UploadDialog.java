/*
 * Modal popup that shows a status, a message, a path, file details, a progress bar and an action
 * button in a 9-by-3 grid, and hands the result text to a ResultListener when the button is
 * clicked. Callers push updates through showMessage, setDetails, setPath and setResultText.
 * setFinished marks completion and resets the message counter, while hide clears the finished
 * flag. One particular message arriving five times closes the dialog on its own.
 */
package com.velronia.fileupload;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

import unnamed.StringDecoder;

public class UploadDialog extends PopupPanel
{	
	private Label resultLabel;
	private Label messageLabel;
	private Label pathLabel;
	private Label typeLabel;
	private Label sizeLabel;
	private Label dateLabel;
	private Label nameLabel;
	private Image progressImage;
	/**
	 * Set only through setFinished and cleared by hide, so a dialog that has been closed reports
	 * false.
	 */
	private boolean finished;
	private Button actionButton;	
	private ResultListener handler = null;
	/**
	 * Counts arrivals of one specific message; it is reset only by setFinished, so counts carry
	 * across showMessage calls until then.
	 */
	private int attempts = 0;
	
		
	public void showMessage(String msg) {
		messageLabel.setText(msg);
		
		// Count how often one particular message arrives; once it has
		// arrived 5 times, close the dialog
		if (msg != null && msg.equalsIgnoreCase(StringDecoder.decode(""))) {
			attempts++;
		}
		// The test is >= rather than ==, so once the count reaches five, every later call hides
		// the dialog again. For example, the fifth match makes attempts 5 and closes it.
		if (attempts >= 5) {
			this.hide();
		}
	}
	
	public boolean isFinished() {
		return finished;
	}
	

	public void setPath(String path) {
		pathLabel.setText(path);	
	}
	
	public void setFinished(boolean done) {
		// Resetting the counter here gives the next run a fresh count of five before showMessage
		// closes the dialog.
		attempts = 0;
		actionButton.setText("");
		finished = done;
	}
	@Override
	public void hide() {
		super.hide();
		finished = false;
	}
	public UploadDialog(final ResultListener handler) {
	    super();
	    
	    resultLabel = new Label(StringDecoder.decode(""));
	    messageLabel = new Label();
	    pathLabel = new Label();
	    nameLabel = new Label();
	    typeLabel = new Label();
	    sizeLabel = new Label();
	    dateLabel = new Label();
	    progressImage = new Image(StringDecoder.decode("")); 
	    finished = false;
	    actionButton = new Button("");
	    
	    this.handler = handler;
	    
	    this.addStyleName(StringDecoder.decode(""));
	    progressImage.addStyleName(StringDecoder.decode(""));
	    
	    // With auto-hide off and modal on, clicks outside neither close the popup nor reach other
	    // widgets; it stays open until hide is called.
	    setAutoHideEnabled(false);
	    setModal(true);
	    
	    Label statusLabel = new Label(StringDecoder.decode(""));
	    Label messaLabel = new Label(StringDecoder.decode(""));
	    Label paLabel = new Label(StringDecoder.decode(""));
	    Label tpeLabel = new Label(StringDecoder.decode(""));
	    Label fileSizeLabel = new Label(StringDecoder.decode(""));
	    Label fileDateLabel = new Label(StringDecoder.decode(""));
	    Label filenameLabel = new Label(StringDecoder.decode(""));
	    
	    statusLabel.addStyleName(StringDecoder.decode(""));
	    messaLabel.addStyleName(StringDecoder.decode(""));
	    paLabel.addStyleName(StringDecoder.decode(""));
	    filenameLabel.addStyleName(StringDecoder.decode(""));
	    tpeLabel.addStyleName(StringDecoder.decode(""));
	    fileSizeLabel.addStyleName(StringDecoder.decode(""));
	    fileDateLabel.addStyleName(StringDecoder.decode(""));
	    
	    // Column 1 holds captions in rows 0 to 6 beside their values in column 2. Row 7 holds the
	    // progress image and row 8 the button, and column 0 is used only for the image in row 0.
	    Grid grid = new Grid(9,3);
	    grid.setWidget(0, 0, new Image(StringDecoder.decode("")));
	    
	    grid.setWidget(0, 1, statusLabel);
	    grid.setWidget(1, 1, messaLabel);
	    grid.setWidget(2, 1, paLabel);
	    grid.setWidget(3, 1, tpeLabel);
	    grid.setWidget(4, 1, fileSizeLabel);
	    grid.setWidget(5, 1, fileDateLabel);
	    grid.setWidget(6, 1, filenameLabel);
	    
	    grid.setWidget(0, 2, resultLabel);
	    grid.setWidget(1, 2, messageLabel);
	    grid.setWidget(2, 2, pathLabel);
	    grid.setWidget(3, 2, typeLabel);
	    grid.setWidget(4, 2, sizeLabel);
	    grid.setWidget(5, 2, dateLabel);
	    grid.setWidget(6, 2, nameLabel);
	    grid.setWidget(7, 2, progressImage);
	    grid.setWidget(8, 2, actionButton);
	    
	    nameLabel.setWidth(StringDecoder.decode(""));

	    setWidget(grid);
	    
	    actionButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// The listener is called only once result text has been set through setResultText;
				// before that, clicks do nothing.
				if (resultLabel != null && resultLabel.getText().length() > 0) {
					UploadDialog.this.actionButton.setText(StringDecoder.decode(""));
					handler.onResult(resultLabel.getText());
				}			
			}
	    });

	    actionButton.setStyleName(StringDecoder.decode(""));
	}
	public void setDetails(String path, int percent, String type, String size, String date) {
		// Width is twice the percent at a fixed height of 12, e.g. 50 gives 100 px and 100 gives
		// 200 px.
		progressImage.setPixelSize(percent*2, 12); //To get the images width to be wider
		
		// A null or whitespace-only value gets a fixed text instead, so null never reaches the
		// label; size and date below follow the same rule.
		if (type != null && type.trim().length() != 0) {
		    typeLabel.setText(type);
		} else {
		    typeLabel.setText("");
		}
		if (size != null && size.trim().length() != 0) {
		    sizeLabel.setText(size); 
		} else {
		    sizeLabel.setText(""); 
		}
		if (date != null && date.trim().length() != 0) {
		    dateLabel.setText(date);
		} else {
		    dateLabel.setText(""); 
		}
		// The path goes to the name label without the blank check; pathLabel is filled only by
		// setPath.
		nameLabel.setText(path);
	}	
	public void setResultText(String text) {
		resultLabel.setText(text);
	}
	public int getAttempts() {
		return attempts;
	}

}
