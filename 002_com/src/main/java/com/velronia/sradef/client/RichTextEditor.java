/*
 * A Composite that stacks a RichTextToolbar above a RichTextArea and exposes the area's HTML
 * through getHtml and setHtml. The toolbar is given a post URL read from a hidden page element
 * when that element exists and has a value, and an empty string otherwise.
 */
package com.velronia.sradef.client;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.RichTextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import unnamed.StringDecoder;

public class RichTextEditor extends Composite {

	private RichTextArea editor;
	
	public RichTextEditor(){
		Widget w = buildWidget();
		// The height is applied to the built panel before initWidget wraps it as this composite's
		// widget.
		w.setHeight( StringDecoder.decode(""));
		initWidget( w );		
	}

	public void reset(){
		
	}
	
	public String getHtml(){
		return editor.getHTML();
	}
	
	public void setHtml( String s){
		editor.setHTML( s );
		
	}	

	private Widget buildWidget(){
		ElementHidden jh = null;
		Element e;
		String postUrl = ""; 
		// The URL is read once, before the toolbar is built, since the toolbar takes it in its
		// constructor; later changes to that element are not seen.
		if ( (e = DOM.getElementById( StringDecoder.decode("")) ) != null && (jh = new ElementHidden( e ) ).getValue() != null){
			postUrl = jh.getValue();
		}
		// The area is created here and assigned to the field, so getHtml and setHtml work on the
		// same instance the toolbar controls.
		editor = new RichTextArea();
		RichTextToolbar tb = new RichTextToolbar( editor, postUrl );
		VerticalPanel vp = new VerticalPanel();
		vp.add( tb );
		vp.add( editor );
		editor.setStyleName( StringDecoder.decode(""));
		vp.setWidth( StringDecoder.decode("") );
		vp.setCellVerticalAlignment( editor, HasVerticalAlignment.ALIGN_TOP  );
		
		return vp;
	}
	
}
