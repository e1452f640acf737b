package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface LookupServiceAsync {

   void fetch(String keyword, AsyncCallback<String> callback);

}
