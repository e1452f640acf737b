/*
 * Copies the value of the selected template entry into the link dialog's URL box each time the
 * selection changes, so picking a template fills in its link; the toolbar listener is only stored.
 */
package com.velronia.sradef.client;

import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

class SelectionTextListener implements ChangeListener {

  public void onChange(Widget sender) {
    urlBox.setText(templateBox.getValue(templateBox.getSelectedIndex()));
    
  }
  
  SelectionTextListener(RichTextToolbar.ToolbarListener toolbarListener, TextBox urlField, ListBox templateBox) {
    this.toolbar = toolbarListener;
    this.urlBox = urlField;
    this.templateBox = templateBox;
  }
  
  final RichTextToolbar.ToolbarListener toolbar;
  private final TextBox urlBox;
  private final ListBox templateBox;
}
