/*
 * Cancels the link dialog: it writes back the editor HTML captured before createLink ran, which
 * drops the link applied when the dialog opened. It then hides the dialog without contacting the
 * server.
 */
package com.velronia.sradef.client;

import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Widget;

class LinkCancelListener implements ClickListener {
  private final String originalHtml;
  private final DialogBox dialog;
  final RichTextToolbar.ToolbarListener owner;

  @Override
  public void onClick(Widget sender) {
    owner.toolbar.editor.setHTML(originalHtml);
    dialog.hide();
  }

    LinkCancelListener(RichTextToolbar.ToolbarListener toolbarlistener, String original, DialogBox dialogbox)
    {
        owner = toolbarlistener;
        originalHtml = original;
        dialog = dialogbox;
    }
}
