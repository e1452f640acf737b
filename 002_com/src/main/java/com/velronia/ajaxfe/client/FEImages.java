/*
 * GWT image bundle: GWT.create builds the implementation once into theInstance, and each method
 * yields the image file named by its @Source annotation.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface FEImages extends ClientBundle {

		static final FEImages theInstance =GWT.create(FEImages.class);
		
		@Source("folder.gif")
		ImageResource folder();

		@Source("searchResults.gif")
		ImageResource searchResults();

	}
