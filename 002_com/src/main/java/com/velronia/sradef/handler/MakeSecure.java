package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SiteManager;

import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 * <p>
 * Given the name of a site and a target controller, sets the selected site as
 * a session property and forwards the request to the target controller.
 * </p>
 */

public class MakeSecure extends RequestHelper {

	@Override
	public boolean handle() {
		//
		// Extract the site name and the target controller ...
		//

		String siteName = request.getParameter(StringDecoder.decode(""));
		String targetController = request.getParameter(StringDecoder.decode(""));

		//
		// Validate
		//
		if (siteName == null || targetController == null) {
			displayError(StringDecoder.decode(""), "");
			return true;
		}

		//
		// Verify that the site exists
		//

		ExSITE dbSite = new ExSITE(dbConnection);
		try {
			if (dbSite.fetchByPk(siteName)) {
				//
				// Set the selected site as a session property
				//
				SiteManager.getInstance().setSessionSite(request, dbSite);

				//
				// Forward to the target controller
				//
				worker.forward(targetController, request, response);

			} else {
				LoggingFW
						.log(40000,
								this,
								StringDecoder.decode("") + siteName
										+ StringDecoder.decode(""));
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
		return true;
	}

}
