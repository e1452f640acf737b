/*
 * Answers the greeting RPC with one looked-up string, ignoring the name it is given.
 */
package com.velronia.ajaxfe.filemanager;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.velronia.ajaxfe.client.GreetingService;

public class PlainRpcService extends RemoteServiceServlet implements GreetingService {

	@Override
	public String greet(String name) {
		return unnamed.D.k("");
	}

}
