/*
 * A modal dialog for putting an image into a rich text editor. Opening it inserts a placeholder
 * image into the editor. The user then types a URL or picks one from a list, which also previews
 * it. OK posts the chosen URL, the placeholder URL and the editor's HTML as a form body, and the
 * editor's content is replaced with the HTML the server returns. The editor and post URL come from
 * open, so open must run before OK is pressed.
 */
package com.velronia.sradef.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RichTextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * The constructor passes false then true to DialogBox, so the dialog does not auto-hide and is
 * modal.
 */
public class ImageDialog extends DialogBox {

	private RichTextArea editor;
	private String postUrl;
	private ArrayList<ClientSettings> images;
    private Image imageView;
    /**
     * The same URL is inserted by open and sent in the upload, so the server receives the exact
     * placeholder that now sits in the editor HTML.
     */
    private static final String placeholderUrl = ("http://media.example/images/imageHolder.gif");

    public void open(RichTextArea editor, String postUrl) {
		this.editor = editor;
		this.postUrl = postUrl;
		// The placeholder goes in when the dialog opens, before any choice is made, so closing the
		// dialog without uploading leaves it in the editor.
		editor.getExtendedFormatter().insertImage(placeholderUrl);
        this.center();
        this.setAnimationEnabled(true);
        this.show();
	}

	/**
	 * Lays out a grid: a title spanning two columns, then one row each for the URL box, the image
	 * list, the OK button and the preview. The list, the box and the preview are tied together
	 * through the change handler.
	 */
	public Widget buildContent() {

		FlexTable table = new FlexTable();
		final FlexTable table1 = table;
		table.setCellSpacing(6);
		FlexTable.FlexCellFormatter fcf = table.getFlexCellFormatter();
		Button okBtn = new Button("");
		Button addBtn = new Button(StringDecoder.decode(""));
		final TextBox urlBox = new TextBox();
		final ListBox imageList = new ListBox(false);
        imageView = new Image();
        
        table.setHTML(0, 0, StringDecoder.decode(""));
        fcf.setColSpan(0, 0, 2);
        fcf.setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);

		// The first entry has an empty value, so choosing it clears the URL box and a later OK
		// skips the upload.
		imageList.addItem(StringDecoder.decode(""), "");
		String label;
		ClientSettings entry;
		// Each entry's token serves as both the visible label and the URL value; the list must be
		// set before buildContent runs, which the constructor does.
		for (int p = 0; p < images.size(); p++) {
			label = images.get(p).getToken();
			entry = images.get(p);
			imageList.addItem(label, entry.getToken());
		}

		imageList.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {

				String url = imageList.getValue(imageList.getSelectedIndex());
				urlBox.setText(url);
                imageView.setUrl(url);
			}
		});

		okBtn.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				
				// send the chosen image to the server
				String url = urlBox.getText();
				// An empty or missing URL sends nothing, but the dialog still closes.
				if (url != null && url.length() > 0) {
					uploadImage( url);
				}
				ImageDialog.this.hide();
			}
		});

		// This button only hides the dialog and sends nothing.
		addBtn.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {

				ImageDialog.this.hide();
			}
		});
		
		urlBox.setWidth(StringDecoder.decode(""));
		table1.setHTML(1, 0, StringDecoder.decode(""));
		table1.setWidget(1, 1, urlBox);
		
		table1.setHTML(2, 0, StringDecoder.decode(""));
		table1.setWidget(2, 1, imageList);
		
		table1.setText(3, 0, "");
		table1.setWidget(3, 1, okBtn);

		table1.setHTML(4, 0, StringDecoder.decode(""));
		table1.setWidget(4, 1, imageView);

		DecoratorPanel panel = new DecoratorPanel();
		panel.setWidget(table);
		return panel;
	}

	public ImageDialog( ArrayList<ClientSettings> images) {

		// The images are assigned before buildContent, because the list is filled from them.
		super(false, true);
		this.images = images;
		this.setText(StringDecoder.decode(""));
		this.setWidget(this.buildContent());
	}

	/**
	 * Post the chosen image URL together with the editor content and put the
	 * returned HTML into the editor.
	 *
	 * @param imageUrl
	 *            URL of the chosen image.
	 */
	private void uploadImage(String imageUrl) {

		String nvpData = "";
		String url = postUrl;
		
		String htmlContent = editor.getHTML();

		// Pairs are encoded in insertion order, so the server receives the chosen URL, then the
		// placeholder, then the editor HTML.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new NameValuePair(StringDecoder.decode(""), imageUrl));
		nvp.add(new NameValuePair(StringDecoder.decode(""), placeholderUrl));
		nvp.add(new NameValuePair(StringDecoder.decode(""), htmlContent));

		nvpData = FormEncoder.encodeParams(nvp);

		RequestBuilder b = new RequestBuilder(RequestBuilder.POST, URL
				.encode(url + StringDecoder.decode("")));
		try {
			b.setHeader("Content-type",
					"application/x-www-form-urlencoded");

			// The request is asynchronous: the dialog is already hidden when the callback replaces
			// the editor content.
			b.sendRequest(nvpData, new RequestCallback() {

				public void onResponseReceived(
						final Request request, final Response response) {

					try {

						// Any status other than 200 leaves the editor as it was and shows no
						// message.
						if (200 != response.getStatusCode()) {
							return;
						}

						editor.setHTML(response.getText());

					} catch (Exception e) {

						// Only exceptions thrown while handling a response reach this alert;
						// transport failures go to onError.
						Window.alert(StringDecoder.decode("") + e.getMessage());
						return;
					}
				}

				@Override
				public void onError(Request request,
						Throwable ex) {
					Window.alert(ex.getMessage());
					return;
				}
			});

		} catch (RequestException e) {
			Window.alert(e.getMessage());
		}
	}
}
