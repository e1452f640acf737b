package com.velronia.codes;

import java.awt.Image;
import java.beans.SimpleBeanInfo;

import unnamed.StringDecoder;

/**
 * <p>Bean information that supplies an icon image.</p>
 * 
 *
 */
public class NodeBeanInfo extends SimpleBeanInfo {

	/**
	 * <p>Returns the icon image. The same image is returned regardless of the requested kind.</p>
	 */
	public Image getIcon(int iconKind) {
		return loadImage(StringDecoder.decode(""));
	}
}
