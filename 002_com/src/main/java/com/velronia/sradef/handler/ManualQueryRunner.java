package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * <p>Passes the database connection settings to the manual query page.</p>
 */

public class ManualQueryRunner extends RequestHelper {

	@Override
	public boolean handle() {

		//
		// Overwrite the database credentials so that they can be used by the manual query jsp.
		//
		request.getSession().setAttribute(
				StringDecoder.decode(""),
				com.velronia.sradef.config.StaticConfig.getInstance().getDbDriver());
		
		request.getSession().setAttribute(
				StringDecoder.decode(""),
				com.velronia.sradef.config.StaticConfig.getInstance().getFullConnectionUrl());

		request.getSession().setAttribute(
				StringDecoder.decode(""),
				com.velronia.sradef.config.StaticConfig.getInstance().getDbUser());
		
		request.getSession().setAttribute(
				StringDecoder.decode(""),
				com.velronia.sradef.config.StaticConfig.getInstance().getDbPassword());

		try {
			response.sendRedirect(StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return true;
	}
	
}
