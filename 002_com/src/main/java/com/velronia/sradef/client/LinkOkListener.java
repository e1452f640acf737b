/*
 * Handles the link dialog's OK button. When the URL box passes the guard, it posts three form
 * fields to a path under the toolbar's serverUrl: the trimmed URL, a value for the new-window
 * check box, and the editor's current HTML, which already holds the link applied when the dialog
 * opened. On a 200 reply it replaces the editor content with the response body. When the guard
 * fails, it restores the HTML captured before the link was made. In both cases the dialog is
 * hidden at once, before any reply can arrive.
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

import unnamed.LookupStrings;

class LinkOkListener implements ClickListener {
  final RichTextToolbar.ToolbarListener owner;
  private final DialogBox dialog;
  private final CheckBox checkBox;
  private final String originalHtml;
  private final TextBox textBox;

  @Override
  public void onClick(Widget sender) {
    String contentAfterEdition = "";
    if(textBox.getText().trim() != "")
    {
        contentAfterEdition = owner.toolbar.editor.getHTML();
        RequestBuilder bld = new RequestBuilder(RequestBuilder.POST, URL.encode(owner.toolbar.serverUrl+ LookupStrings.decode("")));

        try
        {
            bld.setHeader("", "");
            List<NameValue> list = new ArrayList<NameValue>();
            list.add(new NameValue(LookupStrings.decode(""), textBox.getText().trim()));
            list.add(new NameValue(LookupStrings.decode(""), checkBox.isChecked() ? LookupStrings.decode("") : ""));
            list.add(new NameValue(LookupStrings.decode(""), contentAfterEdition));
            String encodedData = FormEncoder.encode(list);
            bld.sendRequest(encodedData, new RequestCallback() {
                @Override
                public void onError(Request request, Throwable exception)
                {
                }
                @Override
                public void onResponseReceived(Request request, Response response)
                {
                    String text = "";
                    try
                    {
                        // Other status codes leave the editor holding the locally linked HTML that
                        // was sent.
                        if (200 == response.getStatusCode())
                        {
                            text = response.getText();
                            owner.toolbar.editor.setHTML(text);
                        }
                    }
                    catch (Exception ex1)
                    {
                        // Failures while reading the reply or setting the HTML are shown in an
                        // alert with the exception message.
                        Window.alert(LookupStrings.decode("") +
                                ex1.getMessage());
                    }
                }
            });
        }
        catch(RequestException requestException)
        {
            // This is thrown when the request cannot be sent; the editor then keeps the linked
            // HTML and the dialog still closes below.
            requestException.printStackTrace();
        }

    }
    else
    {
        // remove the <a> tag
        owner.toolbar.editor.setHTML(originalHtml);
    }
    dialog.hide();
  }

    LinkOkListener(RichTextToolbar.ToolbarListener toolbarlistener, TextBox textbox,
          CheckBox checkbox, String original, DialogBox dialogbox)
    {
        owner = toolbarlistener;
        textBox = textbox;
        checkBox = checkbox;
        originalHtml = original;
        dialog = dialogbox;
    }
}
