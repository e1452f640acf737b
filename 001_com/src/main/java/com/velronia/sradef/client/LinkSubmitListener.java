/*
 * Handles the link dialog's submit button. With a non-blank URL it POSTs the URL, a target choice
 * taken from the new-window check box and the editor's current HTML as a form-encoded body to a
 * path under the widget's sourceUrl. On a 200 reply it replaces the editor content with the
 * response text. With a blank URL it restores the HTML captured when the dialog opened. The dialog
 * is hidden right away in both cases, without waiting for the reply.
 */
package com.velronia.sradef.client;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

class LinkSubmitListener implements ClickListener {

  public void onClick(Widget sender) {

    if (urlBox.getText().trim() != "") {
      // Read after the dialog's createLink call, so the posted HTML already holds that link.
      String htmlContent = toolbar.outer.editor.getHTML();
      RequestBuilder reqBuilder = new RequestBuilder(RequestBuilder.POST, URL
          .encode(toolbar.outer.sourceUrl + StringDecoder.decode("")));
      try {
        reqBuilder.setHeader("Content-type",
            "application/x-www-form-urlencoded");
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair(StringDecoder.decode(""), urlBox.getText().trim()));
        params.add(new NameValuePair(StringDecoder.decode(""), newWindowBox.isChecked() ? StringDecoder.decode("")
            : "self"));
        params.add(new NameValuePair(StringDecoder.decode(""), htmlContent));        
        reqBuilder.sendRequest(FormEncoder.encodeParams(params), new RequestCallback() {
          // Transport errors are ignored, leaving the editor as it was.
          public void onError(Request req, Throwable error) {}

          public void onResponseReceived(Request req, Response res) {
            try {
              // Any other status also leaves the editor unchanged.
              if (200 != res.getStatusCode()) {
                return;
              }
              toolbar.outer.editor.setHTML(res.getText());
            } catch (Exception e) {
              Window.alert(StringDecoder.decode("") + e.getMessage());
            }
          }
        });
      } catch (RequestException e) {
        e.printStackTrace();
      }

    } else {
      toolbar.outer.editor.setHTML(html);
    }
    // Runs whether or not a request was sent, so the dialog closes before any reply arrives.
    dialog.hide();
  }

  LinkSubmitListener(EditorWidget.ToolbarListener outer, TextBox urlBox, CheckBox newWindowBox, String html,
      DialogBox dialog) {
    this.toolbar = outer;
    this.urlBox = urlBox;
    this.newWindowBox = newWindowBox;
    this.html = html;
    this.dialog = dialog;
  }

  final EditorWidget.ToolbarListener toolbar;
  private final TextBox urlBox;
  private final CheckBox newWindowBox;
  private final String html;
  private final DialogBox dialog;
}
