package com.velronia.sradef.handlers;

import com.velronia.sradef.servlet.base.BaseServeHandler;

import unnamed.StringDecoder;

public class UploadFormAction extends BaseServeHandler {

	@Override
	public boolean handleRequest() {
		redirectTo(StringDecoder.decode(""));
		return true;
	}

}
