/*
 * Runs the parent handler's handle first, then makes UserManager reload its XML and displays empty
 * text.
 */
package com.velronia.wefmanager.handler;

import com.velronia.wefmanager.users.UserManager;

public class ReloadXML extends SynaManHandler {

	@Override
	public boolean handle() {
		super.handle();
		UserManager.getInstance().reloadXML();
		displayText("");
		return true;
	}
}
