/*
 * Page editor with two tabs: a rich text panel at index 0 and a plain text area at index 1. Values
 * written into the page by the server (active tab, page name, page path, target URL) are read
 * through element ids. On load, and on each tab switch, the content is posted to the server and
 * the first text node of a tag in the XML reply fills whichever editor is becoming active. Save
 * copies the active editor's text and the tab index into hidden fields and submits the page form
 * natively.
 */
package com.velronia.sradef.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SourcesTabEvents;
import com.google.gwt.user.client.ui.TabListener;
import com.google.gwt.user.client.ui.TabPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.XMLParser;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class PageEditor implements EntryPoint, TabListener {

  final RichTextPanel			richEditor = new RichTextPanel();
  final TextArea				plainTextArea = new TextArea();
  final Hidden					contentHidden = new Hidden();
  final Hidden					modeHidden = new Hidden();
  final Button					saveButton = new Button();
  final ScrollPanel				scrollPanel =  new ScrollPanel();

  /**
   * Read from hidden page inputs in onModuleLoad and sent with every conversion request.
   */
  String pageName = "";
  String pagePath = "";

  ///////////////////////////////////////////////////////////////
  int selectedTab = 1;
  /**
   * Index 0 is the rich editor and every other index is the plain text area, which is how
   * selectedTab is read everywhere.
   */
  final TabPanel tabs = new TabPanel();

  ///////////////////////////////////////////////////////////////
  @Override
  public void onTabSelected(SourcesTabEvents sender, int tabIndex) {

  }

  ///////////////////////////////////////////////////////////////
  public native static void	submitForm() /*-{ $doc.myForm.submit();}-*/;

  ///////////////////////////////////////////////////////////////
	@Override
	public void onModuleLoad() {

  	contentHidden.setValue(StringDecoder.decode(""));
  	contentHidden.setName(StringDecoder.decode(""));
  	
  	modeHidden.setValue(StringDecoder.decode(""));
  	modeHidden.setName(StringDecoder.decode(""));
  	
  	saveButton.setStyleName(StringDecoder.decode(""));
  	saveButton.setText(StringDecoder.decode(""));

    plainTextArea.setCharacterWidth(120);
    plainTextArea.setVisibleLines(20);
    plainTextArea.setWidth(StringDecoder.decode(""));

    richEditor.setWidth(StringDecoder.decode(""));
    scrollPanel.add(plainTextArea);

    tabs.add(richEditor,StringDecoder.decode(""));
    tabs.add(scrollPanel,StringDecoder.decode(""));
    // Runs before the listener is added, so this default selection posts nothing.
    tabs.selectTab(selectedTab);
    tabs.addTabListener(this);

    // These wrap elements the server page provides; their ids come from decoded strings.
    HiddenInput activeTabNumber = new HiddenInput(DOM.getElementById(StringDecoder.decode(""))); 
    HiddenInput jspPageName = new HiddenInput(DOM.getElementById(StringDecoder.decode("")));
    HiddenInput jspPagePath = new HiddenInput(DOM.getElementById(StringDecoder.decode("")));

	pageName = jspPageName.getValue();
	pagePath = jspPagePath.getValue();
	
	// For example, a stored value of "0" differs from the default 1, so selectTab(0) goes through
	// onBeforeTabSelected, which sets selectedTab to 0 and posts the plain text to be turned into
	// rich content. A value that does not parse keeps tab 1.
	if (activeTabNumber.getValue() != null) {
    	try {
    		int active = Integer.parseInt(activeTabNumber.getValue());
    		if (active != selectedTab) {
    			// selecting the tab goes through onBeforeTabSelected
        		tabs.selectTab(Integer.parseInt(activeTabNumber.getValue()));
    		}
    	} catch (Exception e) {
    		// a value that is not a number keeps the default tab
    	}
	}
	// Runs after any switch above, so the page name and path are posted and the reply fills the
	// editor of the tab now showing.
	submitEdits( selectedTab == 0);

	saveButton.addClickHandler( new ClickHandler() {
		@Override
		public void onClick(ClickEvent event) {

			// Only the visible editor's content is saved; the other one may hold stale text from
			// before the last switch.
			if (selectedTab == 0) {  // rich editor
		    	contentHidden.setValue(richEditor.getHtml());
			} else {
		    	contentHidden.setValue(plainTextArea.getText());
			}
	    	// The tab index is stored as a decimal string, so the next load can reopen that tab
	    	// through the active tab input.
	    	modeHidden.setValue(""+selectedTab);
			submitForm();
		}
    });

    // Each widget is added to a container found by id, so those elements must exist or
    // RootPanel.get fails.
    RootPanel.get(StringDecoder.decode("")).add(tabs);
    RootPanel.get(StringDecoder.decode("")).add(saveButton);
    RootPanel.get(StringDecoder.decode("")).add(contentHidden);
    RootPanel.get(StringDecoder.decode("")).add(modeHidden);

  }
///////////////////////////////////////////////////////////////
	private void submitEdits(boolean richContent) {
		String target = ""; 
        // With no such element, or no value, the target stays empty and the request goes to a URL
        // made of the decoded suffix alone.
        Element mainTextArea = DOM.getElementById(StringDecoder.decode(""));
		if (mainTextArea != null) {
	        HiddenInput targetUrl = new HiddenInput(mainTextArea);
	        if (targetUrl.getValue() != null) {
	        	target = targetUrl.getValue();
	        }    
		}
		String submitUrl = target + StringDecoder.decode("");

        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add( new NameValuePair(StringDecoder.decode(""), pageName));
        nvp.add( new NameValuePair(StringDecoder.decode(""), pagePath));
        // The third field carries a decoded constant when rich output is wanted and an empty
        // string otherwise, which selects the conversion direction.
        nvp.add( new NameValuePair(StringDecoder.decode(""), richContent ? StringDecoder.decode("") : ""));
        
        String postData = FormEncoder.encodeParams(nvp);
        postForm( richContent, submitUrl, postData);
	}
	
///////////////////////////////////////////////////////////////
	private void sendEdits(boolean rich, String queryString) {
		
		// Both editors must be empty to skip the request; content in either one, even the tab
		// being entered, still sends one.
		if(richEditor.getHtml().length() == 0 && plainTextArea.getText().length() == 0) {
     		return;			// nothing to convert
     	}

		String target = ""; 
        Element mainTextArea = DOM.getElementById(StringDecoder.decode(""));
		if (mainTextArea != null) {
	        HiddenInput targetUrl = new HiddenInput(mainTextArea);
	        if (targetUrl.getValue() != null) {
	        	target = targetUrl.getValue();
	        }    
		}
		String submitUrl = target + StringDecoder.decode("");
				
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add( new NameValuePair(StringDecoder.decode(""), pageName));
        // The content of the tab being left is sent in place of the page path that submitEdits
        // sends.
        nvp.add( new NameValuePair(StringDecoder.decode(""), queryString));
        nvp.add( new NameValuePair(StringDecoder.decode(""), rich ? StringDecoder.decode("") : ""));
        
        queryString = FormEncoder.encodeParams(nvp);
        postForm( rich, submitUrl, queryString);
	}

///////////////////////////////////////////////////////////////
	private void postForm( final boolean rich, String destinationUrl, String data) {
		
		try {
		    // The destination URL is used as given, with no further encoding.
		    RequestBuilder b = new RequestBuilder(RequestBuilder.POST, destinationUrl);
		    b.setHeader("", "");
		    b.sendRequest(data, new RequestCallback() {

		    	@Override
					public void onError(Request request, Throwable e) {
		    		Window.alert(StringDecoder.decode("") + e.getMessage());
					}

		    	@Override
					public void onResponseReceived(Request req, Response resp) {
						// Replies with any other status are dropped silently, and the target
						// editor keeps its current content.
						if(200 == resp.getStatusCode()) {

							// Parse the response as XML
							Document doc = XMLParser.parse(resp.getText());
							
							// Take the text of the first element with the tag
							String nodeValue = doc.getElementsByTagName(StringDecoder.decode("")).item(0).getFirstChild().getNodeValue();
							// rich is captured when the request is made, so the reply fills the
							// editor chosen at send time even if the user has switched tabs since.
							if (rich) {
								richEditor.setHtml(nodeValue);							
							} else {
								plainTextArea.setText(nodeValue);							
							}
						}
					}
		    });
		} catch (RequestException e) {
			Window.alert(StringDecoder.decode("") + e.getMessage());
		}
	}
	/////////////////////////////////////////////////////
	@Override
	public boolean  onBeforeTabSelected(SourcesTabEvents sender, int tabIndex) {
		// Reselecting the current tab returns early with no request; every path returns true, so
		// no switch is ever refused.
		if (tabIndex == this.selectedTab) {
			return true;
		}
		// Updated before the request is sent, so Save uses the new tab at once, even while the
		// converted text is still pending.
		this.selectedTab = tabIndex;
		// The tab being left supplies the text: entering rich sends the plain text, and entering
		// plain sends the rich HTML.
		if (selectedTab == 0) {  // rich editor
			sendEdits(true, plainTextArea.getText());
		} else {
			sendEdits(false, richEditor.getHtml());
		}
		return true;
	}
}
