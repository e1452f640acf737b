/*
 * Declares one image per toolbar button. GWT.create in RichTextToolbar generates the
 * implementation, and createPushButton and createToggleButton call createImage on each returned
 * prototype.
 */
package com.velronia.sradef.client;

import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.ImageBundle;

/**
 * Editor toolbar images.
 */
public interface ToolbarImages extends ImageBundle {

  /**
   * Each accessor is used once in the RichTextToolbar constructor, paired there with a title from
   * ToolbarStrings.
   */
  AbstractImagePrototype boldImage();

  AbstractImagePrototype italicImage();

  AbstractImagePrototype underlineImage();

  AbstractImagePrototype subscriptImage();

  AbstractImagePrototype superscriptImage();

  AbstractImagePrototype justifyLeftImage();

  AbstractImagePrototype justifyCenterImage();

  AbstractImagePrototype justifyRightImage();

  AbstractImagePrototype strikethroughImage();

  AbstractImagePrototype rightIndentImage();

  AbstractImagePrototype leftIndentImage();

  AbstractImagePrototype hrImage();

  AbstractImagePrototype orderedListImage();

  AbstractImagePrototype unorderedListImage();

  AbstractImagePrototype insertLinkImage();

  AbstractImagePrototype createLinkImage();

  AbstractImagePrototype removeLinkImage();

  AbstractImagePrototype removeFormatImage();
}
