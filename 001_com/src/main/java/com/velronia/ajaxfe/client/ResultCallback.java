package com.velronia.ajaxfe.client;

public interface ResultCallback {
   public void onResult(String password, boolean confirmed, int source);
}
