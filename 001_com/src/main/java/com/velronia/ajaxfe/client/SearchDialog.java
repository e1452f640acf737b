/*
 * Search form dialog laid out in an 8-by-2 grid, with a read-only folder path, a name query, a
 * date range and an optional content query. Pressing search gathers the field values, puts the
 * dialog in a busy state and hands the values to the ChunkListener. setBusy and showAlert let
 * other code restore the cursor or pop a browser alert afterwards.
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

public class SearchDialog extends DialogBox {
	/**
	 * Grid row indices from top to bottom; the grid has 8 rows, so ROW_STATUS = 7 is the last.
	 */
	private static final int ROW_STATUS = 7;
	private static final int ROW_BUTTONS = 6;
	private static final int ROW_CONTENT =5;
	private static final int ROW_END_DATE = 4;
	private static final int ROW_START_DATE = 3;
	private static final int ROW_QUERY = 2;
	private static final int ROW_PATH = 1;
	private static final int ROW_IMAGE = 0;
	private Button cancelButton = new Button(unnamed.D.k(""));
	private Button searchButton = new Button(unnamed.D.k(""));
	private TextBox contentBox = new TextBox();
	private TextBox pathBox = new TextBox();
	private TextBox nameBox = new TextBox();
	private DateBox startDateBox = new DateBox();
	private DateBox endDateBox = new DateBox();
	/**
	 * The constructor replaces this default before buildForm runs.
	 */
	private boolean showContent = true;
	private String path;
	private int days;
	private Grid grid;
	private ChunkListener handler;
	private Label statusLabel = new Label();

	public SearchDialog(ChunkListener handler, String path, boolean showContent, int days) {
		super();
		this.handler = handler;
		this.showContent = showContent;
		this.path = path;
		this.days = days;
		setText(unnamed.D.k(""));
		// buildForm reads showContent, path and days, so those fields must be set first.
		buildForm();
		setWidget(grid);
	}

	private void buildForm() {
		grid = new Grid(8, 2);
		grid.setStyleName(unnamed.D.k(""));
		searchButton.setStyleName(unnamed.D.k(""));
		cancelButton.setStyleName(unnamed.D.k(""));

		searchButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				// An empty date box yields 0, which is passed on as the millisecond time.
				long startTime = startDateBox.getValue() == null ? 0 : startDateBox.getValue().getTime();
				long endTime = endDateBox.getValue() == null ? 0 : endDateBox.getValue().getTime();
				statusLabel.setText(unnamed.D.k(""));
				// Both buttons stay disabled once a search starts; setBusy changes only the
				// cursor, and no code in this class enables them again.
				searchButton.setEnabled(false);
				cancelButton.setEnabled(false);
				setBusy(true);
				// When showContent is false the content box is never put in the grid, so its text
				// here is empty.
				handler.onChunk(nameBox.getText(), contentBox.getText(), startTime, endTime);
			}
		});
		cancelButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				hide();
			}
		});

		HTML html = new HTML();
		html.setHTML(unnamed.D.k(""));

		Image icon = new Image();
		icon.setUrl(unnamed.D.k(""));
		icon.setTitle(unnamed.D.k(""));
		icon.addStyleName(unnamed.D.k(""));

		String p = path;
		// Maps null to an empty string before it reaches setText; an empty path stays empty.
		if (path == null || path.isEmpty()) {
			p = "";
		}
		// The path is only displayed; search does not pass it to the handler.
		pathBox.setText(p);
		pathBox.setReadOnly(true);

		pathBox.addStyleName(unnamed.D.k(""));

		grid.setWidget(ROW_PATH, 0, new Label(unnamed.D.k("")));
		grid.setWidget(ROW_PATH, 1, pathBox);
		grid.setWidget(ROW_IMAGE, 0, icon);
		grid.setWidget(ROW_IMAGE, 1, html);

		grid.setWidget(ROW_QUERY, 0, new Label(unnamed.D.k("")));
		grid.setWidget(ROW_QUERY, 1, nameBox);

		// 24L makes the product a long, so large day counts don't overflow int; days = 7 puts the
		// start 604,800,000 ms before now.
		Date d = new Date(System.currentTimeMillis() - (days * 24L * 60 * 60 * 1000));
		startDateBox.setValue(d);
		endDateBox.setValue(new Date());

		grid.setWidget(ROW_START_DATE, 0, new Label(unnamed.D.k("")));
		grid.setWidget(ROW_START_DATE, 1, startDateBox);
		grid.setWidget(ROW_END_DATE, 0, new Label(unnamed.D.k("")));
		grid.setWidget(ROW_END_DATE, 1, endDateBox);
		if (showContent) {
			grid.setWidget(ROW_CONTENT, 0, new Label(unnamed.D.k("")));
			grid.setWidget(ROW_CONTENT, 1, contentBox);
		}
		grid.setWidget(ROW_BUTTONS, 0, searchButton);
		grid.setWidget(ROW_BUTTONS, 1, cancelButton);

		// Column 0 of the status row stays empty.
		grid.setWidget(ROW_STATUS, 1, statusLabel);
		statusLabel.setText(unnamed.D.k(""));
	}

	public void setBusy(boolean busy) {
		if (busy) {
			grid.getElement().getStyle().setCursor(Style.Cursor.WAIT);
		} else {
			grid.getElement().getStyle().setCursor(Style.Cursor.DEFAULT);
		}

	}

	public void showAlert(String s) {
		Window.alert(s);
	}
}
