/*
 * A modal dialog for choosing an image URL, either typed in or picked from a list of ImageItem
 * URLs, with a preview of the chosen image. openFor has to run before the Ok button is used,
 * because it stores the target RichTextArea and the post URL that postImage reads. On Ok with a
 * non-empty URL, postImage sends the URL and the editor's current HTML as a form-encoded POST. On
 * a 200 reply it replaces the editor's HTML with the response text, and request failures are
 * reported through Window.alert.
 */
package com.velronia.sradef.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RichTextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class ImageInsertDialog extends DialogBox {

	/**
	 * The list entries come from this list, which is read once when buildWidget runs in the
	 * constructor, so later changes to it are not shown.
	 */
	private ArrayList<ImageItem> images;
	/**
	 * Both editor and postUrl are set by openFor and read by postImage, so openFor has to be
	 * called first.
	 */
	private RichTextArea editor;
	private String postUrl;
	private final static String EMPTY = "";
	/**
	 * Kept as a field so the list's change handler can update the preview.
	 */
	private Image previewImage;

	
	public ImageInsertDialog(ArrayList<ImageItem> ii){
		// modal: true, autohide: false
		super(false,true);
		
		this.images = ii;
		// The whole widget tree is built up front; the title and label texts come from
		// StringDecoder.
		this.setText(StringDecoder.decode(""));
		this.setWidget(buildWidget());
	}
	
	private void postImage(String url){
		// The editor HTML is captured when Ok is clicked, before the request is sent, so the body
		// holds the content as it was at that moment.
		final String html = editor.getHTML();
		ArrayList<NameValue> nv = new ArrayList<NameValue>(3);
		nv.add(new NameValue( StringDecoder.decode(""), url));
		nv.add(new NameValue( StringDecoder.decode(""), EMPTY));
		nv.add(new NameValue( StringDecoder.decode(""), html));
		// The body has three pairs: the chosen url, an empty value and the captured HTML, all
		// encoded by FormEncoder.
		final String body = FormEncoder.encode( nv );
	    // The endpoint is postUrl plus a StringDecoder suffix, passed as a whole through
	    // URL.encode.
	    final RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, URL.encode( this.postUrl + StringDecoder.decode("") ) );

	    try {
	      builder.setHeader(EMPTY, EMPTY);
	      builder.sendRequest(body, new RequestCallback(){
	        public void onResponseReceived(Request request, Response response) {
	        	
	    		try{
		
	    			// Any status other than 200 is ignored without notice, and the editor keeps
	    			// its content.
	    			if ( 200 != response.getStatusCode() ){
	    				return;
	    			}
		    		// The server's reply becomes the editor's entire content, replacing it rather
		    		// than being inserted at the caret.
		    		editor.setHTML( response.getText() ); 			    			
	    		} catch( Exception e ){
	    			Window.alert( StringDecoder.decode("") + e.getMessage() );
	    		}
	    		
	        }
	
	        public void onError(Request request, Throwable exception) {
	          Window.alert( exception.getMessage() );
	        }         
	      } );
	    } catch (RequestException e) {
	    	// A RequestException thrown while sending is reported with an alert, the same way as a
	    	// transport error in onError.
	    	Window.alert( e.getMessage() );
	    }	
	}	
	
	/**
	 * Lays the dialog out as a FlexTable: row 0 holds a centered heading spanning two columns, and
	 * rows 1 to 4 pair a label cell with the URL box, the list, the Ok button and the preview
	 * image.
	 */
	public Widget buildWidget(){
		FlexTable t = new FlexTable();
		t.setCellSpacing(6);
		final FlexTable.FlexCellFormatter cf = t.getFlexCellFormatter();
	    t.setHTML(0, 0, StringDecoder.decode("") );
	    cf.setColSpan(0, 0, 2);
	    cf.setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);
	    
	    Button ok = new Button(EMPTY);
	    Button c = new Button( StringDecoder.decode("") );
		final TextBox urlTb = new TextBox();
		final ListBox listBox = new ListBox(false);
		this.previewImage = new Image();
		// The first entry has an empty value, so choosing it clears both the URL box and the
		// preview.
		listBox.addItem( StringDecoder.decode(""), EMPTY);
	    for( int i = 0; i < images.size(); i++ ){
	    	// Each image URL serves as both the visible text and the value.
	    	listBox.addItem( images.get( i ).getUrl(), images.get( i ).getUrl() );
	    }
	    listBox.addChangeHandler(new ChangeHandler(){
			@Override
			public void onChange(ChangeEvent arg0) {
				// Copies the selected value into the URL box and the preview, overwriting anything
				// that was typed.
				String val = listBox.getValue( listBox.getSelectedIndex() );
				urlTb.setText( val );
				previewImage.setUrl( val );
			}
	    });
	    
	    ok.addClickHandler(new ClickHandler(){
	      public void onClick(ClickEvent event) {
	    	  String val;
	    	  // Posting happens only for non-empty text, but the dialog hides in both cases.
	    	  if (( val = urlTb.getText() ) != null && val.length() > 0){
	    		  postImage( val );
	    	  }
	    	  hide();	    	  
	      }
	    });		    

	    c.addClickHandler(new ClickHandler(){
	      public void onClick(ClickEvent event) {
	    	  hide();
	      }
	    });		    

	    urlTb.setWidth( StringDecoder.decode("") );
	    
	    t.setHTML( 1, 0, StringDecoder.decode("") );
	    t.setWidget( 1, 1, urlTb );
	    
	    t.setHTML( 2, 0, StringDecoder.decode("") );
	    t.setWidget( 2, 1, listBox );
	    
	    t.setText( 3, 0, EMPTY  );
	    t.setWidget( 3, 1, ok );
	    
	    t.setHTML( 4, 0, StringDecoder.decode( "") );
	    t.setWidget( 4, 1, previewImage );	    

	    DecoratorPanel p = new DecoratorPanel();
	    p.setWidget( t );
	    return p;
	}

	/**
	 * 
	 * @param richTextArea
	 * @param postUrl the base URL the selected image is posted to
	 */
	public void openFor( RichTextArea richTextArea, String postUrl){
		// Stores the target editor and the endpoint that postImage uses later.
		this.editor = richTextArea;
		this.postUrl = postUrl;
	    richTextArea.getExtendedFormatter().insertImage(EMPTY);
	    center(); 
	    
	    // Enable animation.
	    setAnimationEnabled(true);
		
	    show();

	}
}
