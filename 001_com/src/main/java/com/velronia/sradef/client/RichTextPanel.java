/*
 * Wraps a rich text area and a toolbar in one vertical panel that can be used as a single widget.
 * Its HTML is read and written through getHtml and setHtml. The toolbar is given a target URL
 * taken from a page element found by id.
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

public class RichTextPanel extends Composite  {

	private RichTextArea editor;
	
	  public String getHtml() {
		  return editor.getHTML();
	  }

	  public void setHtml(String html) {
		  editor.setHTML(html);
	  }

	  /**
	   * Creates the editor field, so the constructor must call this before getHtml or setHtml can
	   * work.
	   */
	  private Widget createWidget() {
		  EditorWidget toolbar = null;
		  // Stays empty when the element is missing or has no value, and the toolbar gets the
		  // empty string.
		  String target = "";
		  final Element mainTextArea = DOM.getElementById(StringDecoder.decode(""));
		  if (mainTextArea != null) {
			  HiddenInput targetUrl = new HiddenInput(mainTextArea);
			  if (targetUrl.getValue() != null) {
				  target = targetUrl.getValue();
			  }    
		  }
		  editor = new RichTextArea();
		  toolbar = new EditorWidget(editor, target);
		  
		  VerticalPanel panel = new VerticalPanel();
		  panel.add(toolbar);
		  panel.add(editor);
		  editor.setStyleName(StringDecoder.decode(""));
		  
		  panel.setWidth(StringDecoder.decode(""));
	 
		  // Keeps the editor at the top of its cell, under the toolbar, when the panel is taller
		  // than its content.
		  panel.setCellVerticalAlignment(editor, HasVerticalAlignment.ALIGN_TOP);
		  return panel;
	  }
	  public RichTextPanel() {
		  Widget widget = createWidget();
		  widget.setHeight(StringDecoder.decode(""));
		  // The height is set before initWidget, which the Composite needs exactly once before the
		  // panel is used.
		  initWidget(widget);
	  }

		public void init() {
		}

	}
