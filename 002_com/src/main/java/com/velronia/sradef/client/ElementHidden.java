/*
 * Wraps an existing DOM element as a GWT Hidden widget so the page's own hidden inputs can be read
 * as fields; replaceElement points the same widget at a different element.
 */
package com.velronia.sradef.client;

import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Hidden;

public class ElementHidden extends Hidden {
	
	public ElementHidden( Element e ){
		super( e );		
	}
	
	public void replaceElement( Element e ){
		this.setElement( e );
	}
}
