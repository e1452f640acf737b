package org.moxieapps.gwt.uploader.client;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.user.client.ui.Composite;

import org.moxieapps.gwt.uploader.client.events.FileDialogCompleteEvent;
import org.moxieapps.gwt.uploader.client.events.FileDialogCompleteHandler;
import org.moxieapps.gwt.uploader.client.events.FileQueueErrorEvent;
import org.moxieapps.gwt.uploader.client.events.FileQueueErrorHandler;
import org.moxieapps.gwt.uploader.client.events.UploadCompleteEvent;
import org.moxieapps.gwt.uploader.client.events.UploadCompleteHandler;
import org.moxieapps.gwt.uploader.client.events.UploadErrorEvent;
import org.moxieapps.gwt.uploader.client.events.UploadErrorHandler;
import org.moxieapps.gwt.uploader.client.events.UploadStartEvent;
import org.moxieapps.gwt.uploader.client.events.UploadStartHandler;

/**
 * Stand-in layer for the upload widget of org.moxieapps.gwt.uploader, which Maven Central does not serve: it keeps
 * the members the project calls and hands each one on to the served fork, org.wisepersist:gwt-uploader.
 */
public class Uploader extends Composite {

	/**
	 * The constants of both enums reach the fork only by name, through valueOf in setButtonCursor
	 * and setButtonAction. valueOf throws IllegalArgumentException for a name that the fork's enum
	 * lacks, so any name added or changed here must also exist in the fork. The moxieapps widget
	 * uses its own enums directly.
	 */
	public enum Cursor { ARROW, HAND }

	public enum ButtonAction { SELECT_FILE, SELECT_FILES, START_UPLOAD }

	private final org.wisepersist.gwt.uploader.client.Uploader uploader = new org.wisepersist.gwt.uploader.client.Uploader();

	public Uploader() {
		initWidget(uploader);
	}

	public Uploader setUploadURL(String url) {
		uploader.setUploadURL(url);
		return this;
	}

	public Uploader setButtonImageURL(String url) {
		uploader.setButtonImageURL(url);
		return this;
	}

	public Uploader setButtonWidth(int width) {
		uploader.setButtonWidth(width);
		return this;
	}

	public Uploader setButtonHeight(int height) {
		uploader.setButtonHeight(height);
		return this;
	}

	public Uploader setButtonCursor(Cursor cursor) {
		uploader.setButtonCursor(org.wisepersist.gwt.uploader.client.Uploader.Cursor.valueOf(cursor.name()));
		return this;
	}

	public Uploader setButtonAction(ButtonAction action) {
		uploader.setButtonAction(org.wisepersist.gwt.uploader.client.Uploader.ButtonAction.valueOf(action.name()));
		return this;
	}

	public Uploader setUploadStartHandler(final UploadStartHandler handler) {
		uploader.setUploadStartHandler(e -> handler.onUploadStart(new UploadStartEvent(e)));
		return this;
	}

	public Uploader setUploadCompleteHandler(final UploadCompleteHandler handler) {
		uploader.setUploadCompleteHandler(e -> handler.onUploadComplete(new UploadCompleteEvent(e)));
		return this;
	}

	public Uploader setFileQueueErrorHandler(final FileQueueErrorHandler handler) {
		uploader.setFileQueueErrorHandler(e -> handler.onFileQueueError(new FileQueueErrorEvent(e)));
		return this;
	}

	public Uploader setUploadErrorHandler(final UploadErrorHandler handler) {
		uploader.setUploadErrorHandler(e -> handler.onUploadError(new UploadErrorEvent(e)));
		return this;
	}

	public Uploader setFileDialogCompleteHandler(final FileDialogCompleteHandler handler) {
		uploader.setFileDialogCompleteHandler(e -> handler.onFileDialogComplete(new FileDialogCompleteEvent(e)));
		return this;
	}

	public void startUpload() {
		uploader.startUpload();
	}

	public Stats getStats() {
		return uploader.getStats().cast();
	}

	public void addFilesToQueue(JsArray<File> files) {
		uploader.addFilesToQueue(files);
	}

	public static JsArray<File> getDroppedFiles(NativeEvent event) {
		return org.wisepersist.gwt.uploader.client.Uploader.getDroppedFiles(event).cast();
	}
}
