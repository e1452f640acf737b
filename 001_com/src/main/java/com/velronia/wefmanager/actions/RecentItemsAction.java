/*
 * Shows the tail of a log. After the base execute it stores display text and a two-row table. It
 * then reads up to a requested number of lines, 100 by default, through LogTailer with an optional
 * filter parameter, puts the lines on the request and redirects.
 */
package com.velronia.wefmanager.actions;

import com.velronia.util.FileUtils;
import com.velronia.util.LogTailer;

import unnamed.StringDecoder;

import java.util.ArrayList;

public class RecentItemsAction extends BaseDiagnosticServlet {

    @Override
    public boolean execute() {


        super.execute();

        storeString(StringDecoder.decode("")); //$NON-NLS-1$

        storeTable(new String[][] { { "" , StringDecoder.decode("") }, //$NON-NLS-1$ //$NON-NLS-2$
                        { StringDecoder.decode(""),  StringDecoder.decode("") //$NON-NLS-1$
                                        } });

        // load only so many relevant lines. Default is 100
        String exp = request.getParameter(StringDecoder.decode(""));
        int linesCount = 100;
        // An absent or non-numeric count keeps the default of 100.
        if (FileUtils.isNumeric(request.getParameter(
                        StringDecoder.decode(""))))
            linesCount = Integer.parseInt((request.getParameter(
                            StringDecoder.decode(""))));

        LogTailer ll = new LogTailer(StringDecoder.decode(""));
        ArrayList lst = new ArrayList(200);
        ll.tailLines(linesCount, exp, true, lst);

        request.setAttribute(StringDecoder.decode(""), lst);

        redirectTo(StringDecoder.decode(""));

        return true;

    }
}
