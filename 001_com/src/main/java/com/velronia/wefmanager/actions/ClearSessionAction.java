/*
 * Stores one decoded value as a request attribute, dispatches to a decoded JSP path and always
 * reports the request as handled.
 */
package com.velronia.wefmanager.actions;

import com.velronia.sradef.servlet.helper.RequestHelper;

import unnamed.StringDecoder;

public class ClearSessionAction extends RequestHelper {

    @Override
    public boolean handle() {
        final String s = StringDecoder.decode("");
        request.setAttribute("", s);
        dispatchToJsp(StringDecoder.decode(""));
        return true;

    }
}
