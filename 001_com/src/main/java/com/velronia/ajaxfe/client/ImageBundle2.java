/*
 * Client bundle that exposes two GIF icons, loaded from files in this interface's package.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface ImageBundle2 extends ClientBundle {
	/**
	 * GWT.create builds the implementation; use this shared instance rather than creating another.
	 */
	public static final ImageBundle2 INSTANCE =  GWT.create(ImageBundle2.class);
	@Source("searchResults.gif")
	public ImageResource getSearchResultsIcon();;
	
	@Source("folder.gif")
	public ImageResource getFolderIcon();;
}
