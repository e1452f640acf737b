/*
 * An entry point for a page editor with two tabs: a rich text editor at index 0 and a plain source
 * text area at index 1. On load it reads the page name, the page id and the last active tab from
 * hidden inputs already in the page, then asks the server for the stored content. Switching tabs
 * posts the other editor's content to the server and fills the newly shown editor from the XML
 * reply, so each tab is filled from the server rather than copied locally. Saving copies the
 * active editor's content and the tab index into hidden fields and submits the page's form through
 * JSNI.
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

	// 0 is the rich text tab, 1 is the source tab
	int activeTab = 1;
	final ScrollPanel scrollPanel;
	final TabPanel tabPanel = new TabPanel();
	/**
	 * Carries the active tab index into the submitted form; it is set just before submitForm runs.
	 */
	final Hidden tabHidden;
	final TextArea sourceArea;
	/**
	 * Carries the active editor's content into the submitted form.
	 */
	final Hidden contentHidden;
	/**
	 * The page name and id are read from hidden page elements in onModuleLoad and sent with every
	 * request.
	 */
	String pageName;
	final RichTextEditor richEditor = new RichTextEditor(); 
	final Button saveButton;
	String pageId;
	
	/**
	 * A JSNI call that submits the form reached as document.main; the hidden fields have to be
	 * filled before it runs.
	 */
	public static native void submitForm()/*-{
		$wnd.document.main.submit();
	}-*/;

	/**
	 * The widgets are created here but configured and attached only in onModuleLoad; the page name
	 * and id stay empty strings until that method reads them.
	 */
	public PageEditor(){
		this.sourceArea = new TextArea();
		this.contentHidden = new Hidden();
		this.tabHidden = new Hidden();
		this.saveButton = new Button();
		this.scrollPanel = new ScrollPanel();
		this.pageName = "";
		this.pageId = "";
	}
	
	@Override
	public void onModuleLoad() {
		
		
	    contentHidden.setValue( StringDecoder.decode("") );
	    contentHidden.setName( StringDecoder.decode("") );
	    
	    tabHidden.setValue( StringDecoder.decode("") );
	    tabHidden.setName( StringDecoder.decode("") );
	    
	    saveButton.setStyleName( StringDecoder.decode("") );
	
	    saveButton.setText( StringDecoder.decode("") );
	    
	    sourceArea.setCharacterWidth( 120 );
	    sourceArea.setVisibleLines( 20 );
		sourceArea.setWidth( StringDecoder.decode("") );
		richEditor.setWidth( StringDecoder.decode("") );
		
		scrollPanel.add( sourceArea );
		tabPanel.add( richEditor, StringDecoder.decode("") );
		tabPanel.add( scrollPanel, StringDecoder.decode("") );
		// The default tab is selected before the listener is attached, so this selection sends no
		// request.
		tabPanel.selectTab( activeTab );
		tabPanel.addTabListener( this );

	    PageEditor e = this;

	    // These hidden elements give the page name, the page id and the last tab, and are looked
	    // up by StringDecoder ids.
	    ElementHidden tabField = new ElementHidden( DOM.getElementById( StringDecoder.decode("") ) );
	    ElementHidden nameField = new ElementHidden( DOM.getElementById( StringDecoder.decode("") ) );
	    ElementHidden idField = new ElementHidden( DOM.getElementById( StringDecoder.decode("") ) );
	    this.pageName = nameField.getValue();
	    this.pageId = idField.getValue();

	    // A saved tab index that differs from the current one reselects that tab. Because the
	    // listener is now attached, this goes through onBeforeTabSelected, which updates activeTab
	    // and calls submitContent. A non-numeric value throws NumberFormatException, which is
	    // caught below and leaves the default tab.
	    if ( tabField.getValue() != null ){
	    	int at = 0;
    		try{
    			if ( ( at = Integer.parseInt( tabField.getValue() ) ) != this.activeTab ){
    				this.tabPanel.selectTab( Integer.parseInt( tabField.getValue() ) );
    			}
    		} catch( Exception ee){
    			// an invalid tab index keeps the default tab
    		}
	    } 
	    // Loads the stored content: with activeTab 0 this passes true and sendRequest fills the
	    // rich editor; otherwise it fills the source area.
	    this.submitCurrent( this.activeTab == 0 ? true : false );

	    saveButton.addClickHandler( new ClickHandler(){
			public void onClick(ClickEvent event) {
				// Only the content of the active editor is saved.
				if ( e.activeTab == 0 ){
					contentHidden.setValue( richEditor.getHtml() );
				} else {
					contentHidden.setValue( sourceArea.getText());
				}
				// The tab index is stored as text (for example, 0 becomes the text 0) so that the
				// next load can parse it back.
				tabHidden.setValue(  e.activeTab + "" );
				submitForm();
			}
	    });
	    
	    
	    // Each widget goes into a page element found by a StringDecoder id, so those elements have
	    // to be in the page.
	    RootPanel.get( StringDecoder.decode("") ).add( tabPanel );
	    RootPanel.get( StringDecoder.decode("") ).add( saveButton );
	    RootPanel.get( StringDecoder.decode("") ).add( contentHidden );
	    RootPanel.get( StringDecoder.decode("") ).add( tabHidden );
			
	}

	// Requests the stored content of the page for the current tab.
	// Unlike submitContent, no content is sent with the request.
	private void submitCurrent( boolean isSource ){
		Element e = null;
		ElementHidden jh = null;
		String postUrl = ""; 

		// The post URL comes from a hidden page element when that element exists and has a
		// non-null value, and starts empty otherwise; a StringDecoder suffix is appended in either
		// case.
		if ( (e = DOM.getElementById( StringDecoder.decode("") ) ) != null && (jh = new ElementHidden( e ) ).getValue() != null){
			postUrl = jh.getValue();
		}
		postUrl += StringDecoder.decode("");
	    
	    List<NameValue> nv = new ArrayList<NameValue>();
	    nv.add(new NameValue( StringDecoder.decode(""), this.pageName ));
	    nv.add(new NameValue( StringDecoder.decode(""), this.pageId));
	    // The third pair carries a StringDecoder flag value only when isSource is true, and an
	    // empty value otherwise.
	    nv.add(new NameValue( StringDecoder.decode(""), ( isSource ? StringDecoder.decode("") : "" ) ));
	    final String body = FormEncoder.encode( nv );
	    // isSource is passed on so that the reply goes to the matching editor.
	    sendRequest( isSource, postUrl, body );
	}

	
	/**
	 * Shared by submitCurrent and submitContent. It POSTs the body, and on a 200 reply parses the
	 * text as XML and takes the node value of the first child of the first element with a
	 * StringDecoder tag name. That value goes into the rich editor when isSource is true, and into
	 * the source area otherwise.
	 */
	private void sendRequest( final boolean isSource, String postUrl, final String body ){
		  
	    final RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, postUrl);

	    try {
	      builder.setHeader("", "" );
	      builder.sendRequest(body, new RequestCallback(){
	        public void onResponseReceived(Request request, Response response) {
	        	
	    		// Non-200 replies are dropped without notice, leaving both editors unchanged.
	    		if ( 200 != response.getStatusCode() ){
	    			return;
	    		}

	    		Document d = XMLParser.parse( response.getText() );
	    		// Only the first matching element, and only its first child node, is read.
	    		String content = d.getElementsByTagName( StringDecoder.decode("") ).item( 0 )
	    			.getFirstChild().getNodeValue();
	    			
	    		if ( isSource ){
	    			richEditor.setHtml( content );	    				
	    		} else {
	    			sourceArea.setText( content );
	    		}
	    		
	        }
	
	        public void onError(Request request, Throwable exception) {
	          Window.alert( StringDecoder.decode("") + exception.getMessage() );
	        }         
	      } );
	    } catch (RequestException e) {
	    	// Both transport failures and a RequestException from sendRequest raise an alert with
	    	// a StringDecoder prefix.
	    	Window.alert( StringDecoder.decode("") + e.getMessage() );
	    }
		
	}

	// submitContent => submit the given content for the tab being switched to.
	// Nothing is sent while both editors are empty.
	private void submitContent( boolean isSource, String content ){

		if ( richEditor.getHtml().length() == 0 && sourceArea.getText().length() == 0){
			return;
		}
		
		Element e;
		ElementHidden jh = null;
		String postUrl = ""; 
		
		// The post URL follows the same rule as in submitCurrent: the value of a hidden element if
		// there is one, then a StringDecoder suffix.
		if ( (e = DOM.getElementById( StringDecoder.decode("") ) ) != null && (jh = new ElementHidden( e ) ).getValue() != null){
			postUrl = jh.getValue();
		}
		postUrl += StringDecoder.decode("");

		// FormEncoder class encodes the values in the List.
		List<NameValue> nv = new ArrayList<NameValue>();
		nv.add(new NameValue( StringDecoder.decode(""), this.pageName ));
		// Unlike submitCurrent, the second pair carries the content instead of the page id.
		nv.add(new NameValue( StringDecoder.decode(""), content ));
		nv.add(new NameValue( StringDecoder.decode(""), ( isSource ? StringDecoder.decode("") : "" ) ));
		final String body = FormEncoder.encode( nv );

	    sendRequest( isSource, postUrl, body  );
	}

	/**
	 * Runs before every tab switch and allows every switch; activeTab is updated before
	 * submitContent so that the new index is already current.
	 */
	@Override
	public boolean onBeforeTabSelected( SourcesTabEvents arg0, int arg1 ) {
		if ( arg1 == this.activeTab ){
			// the tab is already active, nothing to submit
			return true;
		}
		this.activeTab = arg1;
		// Moving to tab 0 sends the source text with isSource true, so the reply fills the rich
		// editor; moving to tab 1 sends the rich HTML with false, so the reply fills the source
		// area.
		if ( this.activeTab == 0 ){
			// switching to the rich text tab
			submitContent( true, sourceArea.getText() );
		} else {
			submitContent( false, richEditor.getHtml() );
		}
		return true;
	}

	@Override
	public void onTabSelected( SourcesTabEvents arg0, int arg1 ) {
	}
	
}
