/*
 * Lets a GWT Hidden widget wrap an input element that already exists in the page.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Hidden;

public class ExistingHidden extends Hidden {
	
	public ExistingHidden(Element element) {
		super(element);
	}	

	public void setExistingElement(Element e) {
		this.setElement(e);
	}
	
}
