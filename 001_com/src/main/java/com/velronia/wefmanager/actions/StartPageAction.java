package com.velronia.wefmanager.actions;

import com.velronia.wefmanager.manager.ActivityTracker;

import unnamed.StringDecoder;

public class StartPageAction extends BaseDiagnosticServlet {

    @Override
    public boolean execute() {
        String fail = request.getParameter(StringDecoder.decode(""));
        if (fail != null && fail.equals(StringDecoder.decode(""))) {
            if (request.getParameter(StringDecoder.decode("")) != null
                            && request.getParameter(StringDecoder.decode("")).equals(""))
                ActivityTracker.getInstance().record(dispatcher.getIdentifier(), 1L, true);

            dispatcher.forward(StringDecoder.decode(""), request, response);
            return true;
        }
        redirectTo(StringDecoder.decode(""));
        return true;
    }

}
