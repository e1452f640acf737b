package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.ProcessRunner;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;

import static unnamed.StringDecoder.decode;

/**
 * This request helper processes the user's server shutdown request. Depending on the
 * type of shutdown request the normal or the forced shutdown command is executed.
 *
 */
public class Shutdown extends RequestHelper {

	/**
	 * Processes the shutdown request
	 */
	@Override
	public boolean handle() {
		String cmd = request.getParameter(decode(""));
		
		// Do not proceed if shutdown is not enabled
		if (!AppConfig.getInstance().getBooleanValue(decode(""))){
			super.displayError(decode(""), decode(""));
			return true;
		}
		
		boolean b = false;
		if (cmd != null && cmd.equals(decode(""))){
			LoggingFW.log(20000, this, 
					decode("") + 
					ClientAddressResolver.getClientIp(request));
			b = runShutdownCommand(false);
			if (b){
				super.displayError(decode(""), decode(""));
			} else {
				super.displayError(decode(""), decode(""));
			}
		} else if (cmd != null && cmd.equals("") ){
			LoggingFW.log(20000, this, 
					decode("")+
					ClientAddressResolver.getClientIp(request));
			
			b = runShutdownCommand(true);
			if (b){
				super.displayError(decode(""), decode(""));
			} else {
				super.displayError(decode(""), decode(""));
			}
		} else {
			super.displayError(decode(""), decode(""));
		}
		
		return false;
	}

	/**
	 * Triggers the shutdown command
	 * @param useForce <code>true</code> if force shutdown is requested.
	 * @return the result reported by the process runner
	 */
	private boolean runShutdownCommand(boolean useForce) {
		ProcessRunner c = new ProcessRunner();
		String cmd;
		if (useForce){
			cmd = decode("");
		} else {
			cmd = decode("");
		}
		
		return c.tryStart(new String[] {cmd}, null);
		
	}

}
