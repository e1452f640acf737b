/*
 * GWT asynchronous counterpart of a greeting service; the reply reaches the callback instead of
 * being returned.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface GreetingServiceAsync {

   void greet(String keyword, AsyncCallback<String> callback);

}
