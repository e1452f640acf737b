/*
 * Replies to each request with the text 1 and returns true.
 */
package com.velronia.wefmanager.handler.mobile;

import com.velronia.sradef.servlet.helper.RequestHelper;

public class MobileTest extends RequestHelper {

	@Override
	public boolean handle() {
		displayText("1");		
		return true;
	}

}
