/*
 * Runs the base diagnostic handling, resets all accounts through AccountManager, then forwards
 * without request parameters.
 */
package com.velronia.wefmanager.actions;

import com.velronia.wefmanager.cache.AccountManager;

public class ResetHandler extends BaseDiagnosticServlet {

	@Override
	public boolean execute() {
		super.execute();
		AccountManager.getInstance().resetAccounts();
		forwardWithoutParams("");
		return true;
	}
}
