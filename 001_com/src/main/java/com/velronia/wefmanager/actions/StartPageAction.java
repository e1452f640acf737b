/*
 * Routes the start page. When a decoded parameter matches, it may set flag 1 for the current user
 * and then forwards through the worker. Otherwise it dispatches to a JSP.
 */
package com.velronia.wefmanager.actions;

import com.velronia.wefmanager.handler.SynaManHandler;
import com.velronia.wefmanager.users.UserFlagsManager;

import unnamed.StringDecoder;

public class StartPageAction extends SynaManHandler {

    @Override
    public boolean handle() {
        String fail = request.getParameter(StringDecoder.decode(""));
        if (fail != null && fail.equals(StringDecoder.decode(""))) {
            // The same parameter is read twice, with null tested before equals.
            if (request.getParameter(StringDecoder.decode("")) != null
                            && request.getParameter(StringDecoder.decode("")).equals(""))
                UserFlagsManager.getInstance().setFlag(worker.getUserName(), 1L, true);

            worker.forward(StringDecoder.decode(""), request, response);
            return true;
        }
        dispatchToJsp(StringDecoder.decode(""));
        return true;
    }

}
