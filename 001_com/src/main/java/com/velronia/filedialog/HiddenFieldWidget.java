/*
 * Hidden widget wrapping an existing page element so the dialog can read its value.
 */
package com.velronia.filedialog;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Hidden;

public class HiddenFieldWidget extends Hidden {

	public HiddenFieldWidget(Element element){
		super(element);
	}
	
	public void attachElement(Element element){
		this.setElement(element);
	}
}
