/*
 * Shows the entries held by the AccessRouter singleton and applies a change for one host.
 * handleRequest sets the page data and then picks the route from an action parameter, defaulting
 * to the list.
 */
package com.velronia.wefmanager.actions;

import com.velronia.util.ClientAddress;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.license2.AccessRouter;

import java.util.List;

import unnamed.StringDecoder;

public class LogManager2 extends BaseDiagnosticServlet{

    @Override
    public boolean handleRequest(){
        super.handleRequest();

        storeString(StringDecoder.decode(""));
        storeTable(new String[][]{ {"", StringDecoder.decode("")},
                {StringDecoder.decode(""), StringDecoder.decode("")} });


        String action = request.getParameter(StringDecoder.decode(""));
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

        if (action!=null && action.equals(StringDecoder.decode(""))){
            logAccessChange();
        }else{
            showAccessList();
        }

        return true;
    }


    /**
     * Shows the access list.
     */
    private void showAccessList(){
        // The OS name is added only for OS type 1, while the entry list is set in every case.
        int os = dispatcher.getOsType();
        List logAccess = AccessRouter.getInstance().getEntries();

        // Add the OS name only for OS type 1
        if (os==1) request.setAttribute(StringDecoder.decode(""),dispatcher.getOsName());

        request.setAttribute(StringDecoder.decode(""),logAccess);
        redirectTo(StringDecoder.decode(""));
    }

    /**
     * Logs the change for the given host, applies and saves it, then shows the list again.
     */
    private void logAccessChange(){

        String host = request.getParameter("");
        // The change is logged with the host, OS name and client address before it is applied.
        // update runs before save so the saved state includes the change, and the list shown
        // afterwards reflects it.
        LoggingFW.log(20000,  this, StringDecoder.decode("") + host + StringDecoder.decode("") + dispatcher.getOsName() + StringDecoder.decode("") + ClientAddress.getClientAddress(request));
        AccessRouter.getInstance().update(host);
        AccessRouter.getInstance().save();
        showAccessList();
    }
}
