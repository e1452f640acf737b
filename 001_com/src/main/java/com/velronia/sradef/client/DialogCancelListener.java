/*
 * Cancel handler for the link dialog: it puts back the editor HTML captured before the dialog
 * applied its link, then hides the dialog, reaching the editor through the toolbar listener's
 * outer widget.
 */
package com.velronia.sradef.client;

import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Widget;

class DialogCancelListener implements ClickListener{
  
  DialogCancelListener(EditorWidget.ToolbarListener outer, String html, DialogBox dialog) {
    this.toolbar = outer;
    this.html = html;
    this.dialog = dialog;
  }

  public void onClick(Widget sender) {
    toolbar.outer.editor.setHTML(html);
    dialog.hide();
    
  }
  final EditorWidget.ToolbarListener toolbar;
  private final String html;
  private final DialogBox dialog;
}
