package com.velronia.wefmanager.actions;

import com.velronia.sradef.servlet.BaseHandler;

import unnamed.StringDecoder;

public class ClearSessionAction extends BaseHandler {

    @Override
    public boolean execute() {
        final String s = StringDecoder.decode("");
        request.setAttribute("", s);
        redirectTo(StringDecoder.decode(""));
        return true;

    }
}
