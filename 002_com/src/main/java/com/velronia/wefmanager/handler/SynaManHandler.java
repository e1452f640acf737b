package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.wefmanager.util.LicenseChecker2;

import unnamed.StringDecoder;

/**
 * This handler serves and manages all the constants, utility methods and common attributes which must be accessible to all sub handlers
 */
public class SynaManHandler extends RequestHelper {

	public static final String I_LOVE_VELRONIA = "";
	
	/**
	 * Sometimes certain functionality is not available in standard edition of a product. It is a
	 * pointer to enterprise edition. A message is shown to user that this feature is available only
	 * for enterprise edition. The sub-classes can invoke this method to provide appropriate message
	 * to display. The displayed message and the request attribute is the same and are returned by
	 * this method
	 * 
	 * @return the message that was set in the request attribute
	 */
	protected String featureLimitedToEE() {
		String s = StringDecoder.decode("");
		request.setAttribute("", s);
		return s;
	}

	protected void setDeeperPageTitle(String title) {
		this.request.setAttribute(StringDecoder.decode(""), title);
	}

	/**
	 * Returns true, if the product is in enterprise edition, false otherwise
	 * 
	 * @return true if the product is in enterprise edition, false otherwise
	 */
	protected boolean isEe() {
		int licStatus = new LicenseChecker2().getLicenseStatus(true);
		if (licStatus < 3) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sets the request attribute telling that the configuration has been saved
	 * successfully
	 */
	protected void markConfigSavedSuccessfully() {
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	protected void setBreadcrumbs(String[][] breadCrumbs) {
		request.setAttribute(StringDecoder.decode(""), breadCrumbs);
	}

	@Override
	public boolean handle() {
		com.velronia.wefmanager.util.ConnectionStats.getInstance().connectionOpened();
		if (worker.getAccessLevel() >= 2) {
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
		}
		return true;
	}

}
