/*
 * Handles a servlet request by reading one parameter and taking one of three paths: check a
 * submitted key against a freshly built token, write that token as the response body, or forward
 * elsewhere. Both the key check and the download use TcpClient.buildToken, so a key passes only if
 * it equals what buildToken returns at the moment of the check. handleRequest returns true on
 * every path.
 */
package com.velronia.sradef.handlers;

import com.velronia.util.ClientAddress;
import com.velronia.util.TcpClient;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.BaseServeHandler;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class DownloadAction extends BaseServeHandler {

	@Override
	public boolean handleRequest() {
		String action = request.getParameter(StringDecoder.decode(""));
		if (action != null && action.equals(StringDecoder.decode(""))) {
			// The key check forwards on every outcome, so the handler returns at once instead of
			// falling through to the second comparison.
			checkAccessKey();
			return true;
		}

		if (action != null && action.equals(StringDecoder.decode(""))) {

			writeContent();
		} else forwardWithoutParams(StringDecoder.decode(""));

		return true;
	}

	private void writeContent() {
		String token = TcpClient.buildToken();
		byte[] buffer = token.getBytes();

		response.setContentType(StringDecoder.decode(""));

		response.setHeader("",
				StringDecoder.decode(""));

		// The length comes from the byte array, not the token string, so it counts the bytes that
		// getBytes produced with the platform default charset.
		response.setContentLength(buffer.length);

		try {
			OutputStream os = response.getOutputStream();

			ServletOutputStream out = (ServletOutputStream) os;
			out.write(buffer);
			out.flush();
			out.close();
		} catch (IOException ioe) {
			// A write failure is logged at level 40000 with the exception message appended, and it
			// is not rethrown.
			LoggingFW.log(40000, this, 
					StringDecoder.decode("")
					+ ioe.getMessage());
		}

	}

	private void checkAccessKey() {
		String name = request.getParameter(StringDecoder.decode(""));
		String key = request.getParameter(StringDecoder.decode(""));
		if (key == null) {
			forwardWithoutParams(StringDecoder.decode(""));
			return;
		}

		// A missing key and a matching key both forward without logging. Only a key that is
		// present and wrong reaches the log below, which records the name, the client address and
		// the key given. A null name parameter appears in the log as the text null.
		if (key.equals(TcpClient.buildToken())) {
			forwardWithoutParams(StringDecoder.decode(""));
			return;
		}

		// Issue a Log!
		LoggingFW.log(20000, this, 
				StringDecoder.decode("") 
				+ name 
				+ StringDecoder.decode("")
				+ ClientAddress.getClientAddress(request)
				+ StringDecoder.decode("") + key);

		forwardWithoutParams(StringDecoder.decode(""));
	}

}
