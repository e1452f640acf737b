/*
 * Puts the activities from the ActivityLog singleton into a request attribute and dispatches to a
 * JSP, and handle always returns true.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.wefmanager.util.ActivityLog;

import unnamed.StringDecoder;

public class ShowActivity extends RequestHelper {

	@Override
	public boolean handle() {

        request.setAttribute(StringDecoder.decode(""), ActivityLog.getInstance().getActivities());

        dispatchToJsp(StringDecoder.decode(""));
        return true;
    }
}
