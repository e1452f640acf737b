/*
 * Shows a search form for a fixed, read-only path and forwards the criteria to a
 * SearchDialogHandler. buildLayout fills an 8-by-2 grid: header, path, name, start and end dates,
 * an optional extra field, the buttons and a status label. The start date defaults to daysBack
 * days before now and the end date to now. Search clears the status, disables both buttons, shows
 * a wait cursor and calls searchFiles with the dates as milliseconds. showHourGlass sets the
 * grid's cursor, and displayMessage shows a browser alert.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.datepicker.client.DateBox;

import java.util.Date;

import unnamed.StringDecoder;

public class SearchDialog extends DialogBox {

	// Grid row indices
	private static final int ROW_HEADER = 0;
	private static final int ROW_PATH = 1;
	private static final int ROW_NAME = 2;
	private static final int ROW_START_DATE = 3;
	private static final int ROW_END_DATE = 4;
	private static final int ROW_EXTRA = 5;
	private static final int ROW_BUTTONS = 6;
	private static final int ROW_STATUS = 7;

	private Button searchButton = new Button(StringDecoder.decode(""));
	private Button closeButton = new Button(StringDecoder.decode(""));

	private TextBox extraBox = new TextBox();
	
	private TextBox pathBox = new TextBox();
	private String path;
	
	private Grid layoutGrid;
	private TextBox nameBox = new TextBox();
	private DateBox startDateBox = new DateBox();
	private DateBox endDateBox = new DateBox();
	/**
	 * Set from the glacier argument. When false, row 5 stays empty, but extraBox's text is still
	 * passed to searchFiles.
	 */
	private boolean showExtraField = true;
	/**
	 * The number of days before now used for the default start date.
	 */
	private int daysBack ;
	private Label statusLabel = new Label(); 
	private SearchDialogHandler handler = null;
	
	
	public SearchDialog( SearchDialogHandler handler, String path, boolean glacier, int daysBack){
		this.handler = handler;
		this.showExtraField = glacier;
		this.path = path;
		this.daysBack = daysBack;
		setText( StringDecoder.decode(""));
		buildLayout();
		setWidget(layoutGrid);
	}
	
	private void buildLayout(){
		
		layoutGrid = new Grid(8, 2);
		layoutGrid.setStyleName( StringDecoder.decode(""));
		searchButton.setStyleName( StringDecoder.decode(""));
		closeButton.setStyleName( StringDecoder.decode(""));
		searchButton.addClickHandler( new ClickHandler(){

			@Override
			public void onClick(ClickEvent event) {
				
				// A date box with no value is sent as 0 milliseconds instead of a date.
				long sdTime = 0, edTime = 0;
				if( startDateBox.getValue() != null ) sdTime = startDateBox.getValue().getTime();
				if( endDateBox.getValue() != null ) edTime = endDateBox.getValue().getTime();
				statusLabel.setText( StringDecoder.decode(""));
				// Both buttons are disabled before the handler is called, so a second search or a
				// close cannot start while this one is pending. Nothing in this class enables them
				// again.
				searchButton.setEnabled( false );
				closeButton.setEnabled( false );
				showHourGlass( true );
				handler.searchFiles( nameBox.getText(), extraBox.getText(), sdTime, edTime);
			}
		});

		closeButton.addClickHandler( new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) {
				hide();
			}
		});
		
		HTML html = new HTML();
		html.setHTML( StringDecoder.decode(""));
		Image image = new Image( );

		image.setUrl( StringDecoder.decode(""));
		
		image.setTitle( StringDecoder.decode(""));
		image.addStyleName( StringDecoder.decode(""));

		String pathText = path;
		// A null or empty path both show an empty box.
		if( path == null || path.isEmpty() ){
			pathText = "";
		}
		pathBox.setText( pathText );
		pathBox.setReadOnly( true );
		
		pathBox.addStyleName( StringDecoder.decode(""));
		layoutGrid.setWidget( 1, 0, new Label( StringDecoder.decode("")) ); 
		layoutGrid.setWidget( 1, 1, pathBox );

		layoutGrid.setWidget( 0, 0, image);
		layoutGrid.setWidget( 0, 1, html);
		layoutGrid.setWidget( 2, 0, new Label( StringDecoder.decode("")) );
		layoutGrid.setWidget( 2, 1, nameBox);
		
		long nowTime = System.currentTimeMillis();
		// The 24L makes the product long. Done in int, 30 days would be 24*3600*1000*30 =
		// 2,592,000,000, which exceeds the int maximum of 2,147,483,647 and would wrap. For
		// daysBack 7 the offset is 604,800,000 ms.
		Date nowDate = new Date( nowTime - ( 24L * 3600 * 1000 * daysBack ) );
		
		startDateBox.setValue( nowDate );
		endDateBox.setValue( new Date() );
		
		layoutGrid.setWidget( 3, 0, new Label( StringDecoder.decode("")) );
		layoutGrid.setWidget( 3, 1, startDateBox );
		layoutGrid.setWidget( 4, 0, new Label( StringDecoder.decode("")) );
		layoutGrid.setWidget( 4, 1, endDateBox );
		
		// Only the label and box are skipped; the row itself still exists because the grid was
		// created with 8 rows.
		if( showExtraField ){
			layoutGrid.setWidget( 5, 0, new Label( StringDecoder.decode("")) );
			layoutGrid.setWidget( 5, 1, extraBox );
		}
		
		layoutGrid.setWidget( 6, 0, searchButton );
		layoutGrid.setWidget( 6, 1, closeButton  );
		
		layoutGrid.setWidget( 7, 1, statusLabel  );
		statusLabel.setText( StringDecoder.decode(""));

	}

	/**
	 * Only the grid element's cursor changes, so the wait cursor shows while the pointer is over
	 * the form. Passing false restores the default cursor.
	 */
	public void showHourGlass( boolean show ){
		if( show ){
			layoutGrid.getElement().getStyle().setCursor( Style.Cursor.WAIT );
			return;
		}
		layoutGrid.getElement().getStyle().setCursor( Style.Cursor.DEFAULT );
	}
	
	public void displayMessage(String msg) {
		Window.alert( msg );
	}
}
