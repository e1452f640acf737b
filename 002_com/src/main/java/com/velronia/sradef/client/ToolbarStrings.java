/*
 * Supplies the hover titles and list labels used by RichTextToolbar. As a GWT Constants interface,
 * its implementation comes from GWT.create, and each method returns the value found under its own
 * name for the current locale.
 */
package com.velronia.sradef.client;

import com.google.gwt.i18n.client.Constants;

/**
 * Localizable strings for {@link RichTextToolbar}.
 */
public interface ToolbarStrings extends Constants {

  String boldTitle();

  String italicTitle();

  String underlineTitle();

  String subscriptTitle();

  String superscriptTitle();

  String justifyLeftTitle();

  String justifyCenterTitle();

  String justifyRightTitle();

  String strikethroughTitle();

  String indentTitle();

  String outdentTitle();

  String hrTitle();

  String orderedListTitle();

  String unorderedListTitle();

  String insertLinkTitle();

  String createLinkTitle();
 
  String removeLinkTitle();

  String removeFormatTitle();

  /**
   * The six color labels name the items that createColorList adds to both color lists, in this
   * order.
   */
  String firstColorLabel();

  String secondColorLabel();

  String thirdColorLabel();

  String fourthColorLabel();

  String fifthColorLabel();

  String sixthColorLabel();

  String fontSizesLabel();

  /**
   * These seven labels follow fontSizesLabel in the size list, and they must stay in the order of
   * the fontSizes array.
   */
  String fontSizeXXSmallLabel();

  String fontSizeXSmallLabel();

  String fontSizeSmallLabel();

  String fontSizeMediumLabel();

  String fontSizeLargeLabel();

  String fontSizeXLargeLabel();

  String fontSizeXXLargeLabel();

  String fontsLabel();

  String fontNormalLabel();

  String spareLabel();
}
