/*
 * GWT client module that fetches an UploadRequest from the service on load and, depending on its
 * isOverwrite flag, shows either a multi-file uploader with drag and drop or a single-file form.
 * Both paths send the selected file names and comment text through submitFiles. The uploader then
 * sends the files itself, while the form submits only after that service call succeeds.
 * showProgress opens a centred popup and polls getUploadInfo once per second, hiding it when the
 * service returns null. The config field is shared by every handler and is read when each event
 * fires, so it must hold the server's result before buildWidget runs.
 */
package com.velronia.fileupload;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.FormElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragDropEventBase;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragLeaveHandler;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

import org.moxieapps.gwt.uploader.client.Uploader;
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

import unnamed.StringDecoder;

/**
 * Entry point of the upload module.
 */
public class UploadEntryPoint implements EntryPoint, ResultListener {

	protected static final String	EMPTY_TEXT					= "";

	/**
	 * Created in the constructor and used for every server call: configuration, file names, upload
	 * info and onResult.
	 */
	final FileUploadServiceAsync		service;
	private List<String>						fileNames;			// names of files whose upload has started
	private Uploader								uploader;
	private FormPanel								formPanel;
	/**
	 * Starts as a default UploadRequest from the constructor and is replaced by the server's
	 * response before any widget is built.
	 */
	UploadRequest									config;

	/**
	 * Created lazily by showProgress and reused afterwards, so later hide calls act on the same
	 * dialog.
	 */
	UploadDialog									popup;
	private Label dropLabel;																						// drop target for drag and drop uploads

	/**
	 * Requests configuration information from the server
	 */
	private void loadConfig() {
		// Only used by buildFormWidget when config is null; the form action is set when the
		// response arrives.
		service.getUploadRequest(new AsyncCallback<UploadRequest>() {
			@Override
			public void onSuccess(UploadRequest result) {
				config = result;
				formPanel.setAction(config.getFullPath());
			}

			@Override
			public void onFailure(Throwable caught) {
				if (caught instanceof UploadException) {
					showMessage(EMPTY_TEXT, caught.getMessage());
				} else {
					showMessage(EMPTY_TEXT, caught.getMessage());
				}
			}
		});
	}

	/**
	 * UI that supports simultaneous uploading of multiple files
	 * 
	 * @return  a widget that can be used to upload files
	 */
	private Widget buildUploaderWidget() {

		VerticalPanel retVal = new VerticalPanel();

		final TextArea textArea = new TextArea();
		// The drop label's text and style come from different config values, depending on whether
		// the browser supports drag and drop events.
		if (DragDropEventBase.isSupported()) {
			dropLabel = new Label(config.getContentType());
			dropLabel.setStyleName(config.getFolder());
		} else {
			dropLabel = new Label(config.getOwner());
			dropLabel.setStyleName(StringDecoder.decode(""));
		}

		// The upload URL matches the form action, and the 61 by 22 button opens the file selection
		// dialog instead of starting uploads.
		uploader.setUploadURL(config.getFullPath()).setButtonImageURL(GWT.getModuleBaseURL() + StringDecoder.decode("")).setButtonWidth(61).setButtonHeight(22)
				.setButtonCursor(Uploader.Cursor.HAND).setButtonAction(Uploader.ButtonAction.SELECT_FILES);
		uploader.setUploadStartHandler(new UploadStartHandler() {
			// Runs once per file; it reports only that file's name with the current comment. It
			// passes submit=false because the uploader sends the file itself, and returning true
			// lets the upload proceed.
			public boolean onUploadStart(UploadStartEvent uploadStartEvent) {

				final List<String> files = new ArrayList<String>();
				files.add(uploadStartEvent.getFile().getName());
				submitFiles(files, textArea.getText(), false);
				fileNames.add(uploadStartEvent.getFile().getName());

				showProgress();
				return true;
			}
		});

		uploader.setUploadCompleteHandler(new UploadCompleteHandler() {
			public boolean onUploadComplete(UploadCompleteEvent uploadCompleteEvent) {
				final List<String> files = new ArrayList<String>();
				files.add(uploadCompleteEvent.getFile().getName());
				// Each completion starts the next queued file, forming a chain. For example, with
				// three files, the dialog handler starts the first, the first two completions
				// start the next, and the third sees zero files queued, so it hides the popup and
				// opens the configured URL.
				uploader.startUpload();
				if (uploader.getStats().getFilesQueued() == 0) {
					popup.hide();
					if (config.getUrl() != null && config.getUrl().length() > 0) {
						Window.open(config.getUrl(), StringDecoder.decode(""), "");
					}
				}
				return true;
			}
		});

		uploader.setFileQueueErrorHandler(new FileQueueErrorHandler() {
			public boolean onFileQueueError(FileQueueErrorEvent fileQueueErrorEvent) {
				Window.alert(StringDecoder.decode("") + fileQueueErrorEvent.getFile().getName() + StringDecoder.decode("") + fileQueueErrorEvent.getErrorCode().toString()
						+ StringDecoder.decode("") + fileQueueErrorEvent.getMessage());
				return true;
			}
		});
		uploader.setUploadErrorHandler(new UploadErrorHandler() {
			public boolean onUploadError(UploadErrorEvent uploadErrorEvent) {
				Window.alert(StringDecoder.decode("") + uploadErrorEvent.getFile().getName() + StringDecoder.decode("")
						+ uploadErrorEvent.getErrorCode().toString() + StringDecoder.decode("") + uploadErrorEvent.getMessage());
				return true;
			}
		});

		uploader.setFileDialogCompleteHandler(new FileDialogCompleteHandler() {
			public boolean onFileDialogComplete(FileDialogCompleteEvent fileDialogCompleteEvent) {
				// Starts only when files are queued and nothing is uploading, so a second
				// selection during an upload joins the running chain instead of starting a
				// parallel one.
				if (fileDialogCompleteEvent.getTotalFilesInQueue() > 0
						&& uploader.getStats().getUploadsInProgress() <= 0) {
					uploader.startUpload();
				}
				return true;
			}
		});
		dropLabel.addDropHandler(new DropHandler() {
			@Override
			public void onDrop(DropEvent event) {
				// preventDefault stops the browser from handling the drop itself, so the files
				// only reach the uploader's queue.
				event.preventDefault();
				uploader.addFilesToQueue(Uploader.getDroppedFiles(event.getNativeEvent()));
				// Drop, drag over and drag leave all use the same folder-based style name, so the
				// hover style is cleared whichever way the drag ends.
				dropLabel.removeStyleName(config.getFolder() + StringDecoder.decode(""));
			}
		});
		dropLabel.addDragOverHandler(new DragOverHandler() {
			@Override
			public void onDragOver(DragOverEvent event) {
				dropLabel.addStyleName(config.getFolder() + StringDecoder.decode(""));
			}
		});
		dropLabel.addDragLeaveHandler(new DragLeaveHandler() {
			@Override
			public void onDragLeave(DragLeaveEvent event) {
				dropLabel.removeStyleName(config.getFolder() + StringDecoder.decode(""));
			}
		});

		/* show the comment field only if it is enabled */
		if (config.isEnabled()) {
			textArea.setCharacterWidth(40);
			textArea.setVisibleLines(3);
			retVal.setSpacing(5);

			retVal.add(new HTML(config.getDescription()));
			retVal.add(textArea);
		}

		// The drop label and uploader are always added below the optional description and comment
		// field.
		retVal.add(dropLabel);
		retVal.add(uploader);
		return retVal;
	}

	/**
	 * Builds either the multi-file uploader or the single-file form, depending on the configuration
	 * @return widget
	 */
	private Widget buildWidget() {
		// isOverwrite picks the multi-file uploader; otherwise the single-file form is used.
		if (config.isOverwrite()) {
			return buildUploaderWidget();
		} else {
			return buildFormWidget();
		}
	}

	/**
	 * Sends the file names and the comment to the service and optionally submits the form afterwards
	 * 
	 * @param files		names of the selected files
	 * @param comment	the comment text
	 * @param submit	whether the form is submitted once the service call succeeds
	 */
	protected void submitFiles(List<String> files, String comment, final boolean submit) {
		// On failure nothing happens, so with submit=true the form is never submitted unless this
		// call succeeds.
		service.deleteFiles(files, comment, new AsyncCallback<Void>() {

			public void onFailure(Throwable caught) {
			}

			public void onSuccess(Void result) {
				if (submit) {
					try {
						formPanel.submit();
					} catch (Exception e) {
						Window.alert(StringDecoder.decode(""));
						popup.hide();
					}
				}
			}
		});
	}

	/**
	 * Initializes the application on startup
	 */
	private void initUi() {

		service.getUploadRequest(new AsyncCallback<UploadRequest>() {
			public void onFailure(Throwable caught) {
				if (caught instanceof UploadException) {
					showMessage(EMPTY_TEXT, caught.getMessage());
				} else {
					showMessage(EMPTY_TEXT, caught.getMessage());
				}
			}

			@Override
			public void onSuccess(UploadRequest result) {
				// config must be assigned before buildWidget, because both builders read it
				// synchronously.
				UploadEntryPoint.this.config = result;
				Widget widget = buildWidget();
				RootPanel.get(StringDecoder.decode("")).add(widget);
			}
		});

	}

	@Override
	public void onResult(String path) {
		// Sends the given path with two fixed arguments; neither outcome changes the UI.
		service.uploadFile(StringDecoder.decode(""), StringDecoder.decode(""), path, new AsyncCallback<Void>() {
			public void onFailure(Throwable caught) {
			}

			public void onSuccess(Void result) {
			}
		});
	}

	/**
	 * Displays a message
	 * 
	 * @param prefix	Prefix text message; ignored when null or blank
	 * @param msg		The message
	 */
	private void showMessage(String prefix, String msg) {
		// A null or whitespace-only prefix falls back to showing the message alone.
		if (prefix != null && prefix.trim().length() != 0) {
			Window.alert(prefix + StringDecoder.decode("") + msg);
		} else {
			Window.alert(msg);
		}
	}

	/**
	 * The constructor
	 */
	public UploadEntryPoint() {
		// GWT deferred binding produces the service proxy, which is cast to the async interface
		// used by all calls.
		service = (FileUploadServiceAsync) GWT.create(SessionPolicy.class);
		popup = null;
		config = new UploadRequest();
		fileNames = new ArrayList<String>();
		uploader = new Uploader();
	}

	/**
	 * Displays a progress monitor
	 */
	protected void showProgress() {
		if (popup == null) {
			popup = new UploadDialog(this);
		}

		// The finished flag is set true so the timer keeps running; it cancels itself on a tick
		// where the popup reports it is not finished.
		popup.setFinished(true);
		popup.setResultText(StringDecoder.decode(""));
		popup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
			public void setPosition(int offsetWidth, int offsetHeight) {
				// Centres the popup; with a 1000-pixel-wide window and a 400-pixel popup, left is
				// (1000 - 400) / 2 = 300.
				int left = (Window.getClientWidth() - offsetWidth) / 2;
				int top = (Window.getClientHeight() - offsetHeight) / 2;
				popup.setPopupPosition(left, top);
			}
		});

		final Timer t = new Timer() {
			@Override
			public void run() {
				service.getUploadInfo(new AsyncCallback<UploadInfo>() {

					public void onSuccess(UploadInfo result) {
						// A null result is treated as the end of the upload: the popup closes and
						// the configured URL opens if set.
						if (result == null) {
							popup.hide();
							if (config.getUrl() != null && config.getUrl().length() > 0) {
								Window.open(config.getUrl(), StringDecoder.decode(""), "");
							}
							return;
						}

						final String type = result.getType();
						popup.setResultText(result.getMimeType());
						popup.showMessage(type);
						popup.setPath(result.getError());
						popup.setDetails(result.getName(), (int) result.getSize(), result.getUrl(),
								result.getMessage(), result.getPath());
					}

					// Handles failures on file upload
					public void onFailure(Throwable caught) {
						// On a polling failure the popup closes and the comment URL from config
						// opens, if it is non-empty.
						popup.hide();
						if (config.getComment() != null && config.getComment().length() > 0) {
							Window.open(config.getComment(), StringDecoder.decode(""), "");
						}
					}
				});

				// This check runs right after the request is sent, not after its response, so it
				// reads the popup's state from earlier ticks.
				if (!popup.isFinished()) {
					this.cancel();
				}
			}
		};
		// One poll per second until the timer cancels itself.
		t.scheduleRepeating(1000);
	}

	/**
	 * Builds a form that uploads a single file at a time
	 * @return the form panel
	 */
	private Widget buildFormWidget() {

		final VerticalPanel retVal = new VerticalPanel();
		formPanel = new FormPanel();
		formPanel.setEncoding(EMPTY_TEXT);
		formPanel.setMethod(StringDecoder.decode(""));
		/* ignore accept-charset error in browser such as IE */
		try {
			FormElement formElem = FormElement.as(formPanel.getElement());
			formElem.setAcceptCharset(EMPTY_TEXT);
		} catch (Throwable th) {
		}

		final FileUpload file = new FileUpload();
		final TextArea textArea = new TextArea();
		// Passes submit=true, so the form posts only after the service accepts the name and
		// comment.
		Button submitBtn = new Button(StringDecoder.decode(""), new ClickHandler() {
			public void onClick(ClickEvent event) {
				
				final List<String> files = new ArrayList<String>();
				files.add(file.getFilename());
				
				submitFiles(files, textArea.getText(), true);
			}
		});
		submitBtn.setTitle(StringDecoder.decode(""));
		file.setName(StringDecoder.decode(""));
		file.setStyleName(StringDecoder.decode(""));
		submitBtn.setStyleName(StringDecoder.decode(""));
		retVal.add(new HTML(StringDecoder.decode("")));
		retVal.add(file);
		retVal.add(new HTML(StringDecoder.decode("")));
		retVal.add(submitBtn);
		retVal.add(new HTML(StringDecoder.decode("")));

		textArea.setCharacterWidth(40);
		textArea.setVisibleLines(5);

		retVal.add(textArea);

		formPanel.addSubmitHandler(new FormPanel.SubmitHandler() {
			public void onSubmit(FormPanel.SubmitEvent event) {
				// This event is fired just before the form is submitted. We can
				// take this opportunity to perform validation.
				if (file.getFilename().length() == 0) {
					// An empty filename cancels the submission, so no progress popup or polling
					// starts.
					Window.alert(StringDecoder.decode(""));
					event.cancel();
				} else {
					// Polling begins as the form is about to post.
					showProgress();
				}
			}
		});

		formPanel.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
			public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
				// Hide the progress popup and open the configured URL once the form submission completes.
				popup.hide();
				if (config.getUrl() != null && config.getUrl().length() > 0) {
					Window.open(config.getUrl(), StringDecoder.decode(""), "");
				}
			}
		});

		formPanel.setWidget(retVal);
		// A null config fetches the action asynchronously; otherwise the current config's full
		// path is used immediately.
		if (config == null) {
			loadConfig();
		} else {
			formPanel.setAction(config.getFullPath());
		}
		return formPanel;
	}

	/**
	 * GWT calls this once when the module loads; the UI is built only after the configuration
	 * request returns.
	 */
	public void onModuleLoad() {
		initUi();
	}

}
