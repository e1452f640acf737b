/*
 * Forwards each request to "1" without its parameters and reports it handled.
 */
package com.velronia.wefmanager.browse.view;

import com.velronia.sradef.servlet.BaseHandler;

public class EnableAction extends BaseHandler {


	@Override
	public boolean handleRequest() {
		forwardWithoutParams("1");
		return true;
	}
}
