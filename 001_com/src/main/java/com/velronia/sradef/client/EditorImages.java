package com.velronia.sradef.client;

import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.ImageBundle;

/**
 * This interface provides access to all of the images required by the
 * EditorWidget toolbar.
 */
public interface EditorImages extends ImageBundle {

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype boldIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype centerIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype italicIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype rightJustifyIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype orderedListIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype removeFormatIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype unorderedListIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype leftIndentIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype leftJustifyIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype removeLinkIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype insertLinkIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype linkIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype hruleIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype strikethroughIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype subscriptIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype superscriptIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype rightIndentIcon();

  /**
   * @return a prototype of this image
   */
  AbstractImagePrototype underlineIcon();
}
