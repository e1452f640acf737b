/*
 * Method names resolve to localized values through GWT's Constants binding. EditorWidget obtains
 * this interface with GWT.create and uses the results as button tooltips and as list item labels.
 */
package com.velronia.sradef.client;

import com.google.gwt.i18n.client.Constants;

/**
 * Localized labels and tooltips used by the editor toolbar.
 */
public interface EditorStrings extends Constants{

  String hrule();

  String fontFamily1();

  String spareLabel();

  String fontFamily2();

  String fontFamily4();

  /**
   * First item of the size list; at index 0 it is never mapped to a size, since onChange reads
   * fontSizes at the selected index minus one.
   */
  String fontSizePrompt();

  String leftIndent();

  String superscript();

  String link();

  String sizeSmall();

  String removeFormat();

  String underline();

  String sizeXxSmall();

  String subscript();

  String sizeMedium();

  String orderedList();

  String removeLink();

  String insertLink();

  String headingNone();

  String sizeXxLarge();

  String justifyLeft();

  String fontFamily3();

  String headingNormal();

  String bold();

  String sizeXSmall();

  String fontFamily5();

  String sizeLarge();

  String sizeXLarge();

  String fontFamily6();

  String strikethrough();

  String justifyRight();

  String italic();

  String unorderedList();

  String justifyCenter();

  String rightIndent();

}
