/*
 * Copies the value of the chosen preset entry, not its shown name, into the link dialog's URL box
 * whenever the preset list's selection changes. LinkOkListener later reads that same box, so the
 * copied value is what gets posted.
 */
package com.velronia.sradef.client;

import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

class LinkPresetListener implements ChangeListener {
  private final TextBox textBox;
  final RichTextToolbar.ToolbarListener owner;
  private final ListBox presetList;

  LinkPresetListener(RichTextToolbar.ToolbarListener toolbarlistener, TextBox textbox, ListBox listbox) {
    owner = toolbarlistener;
    textBox = textbox;
    presetList = listbox;
  }

  @Override
  public void onChange(Widget sender) {
    textBox.setText(presetList.getValue(presetList.getSelectedIndex()));
  }
}
