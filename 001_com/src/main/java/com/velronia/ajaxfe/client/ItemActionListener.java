package com.velronia.ajaxfe.client;

public interface ItemActionListener {

	void onReject(FileOptions options);

	void onAccept(FileOptions options);

}
