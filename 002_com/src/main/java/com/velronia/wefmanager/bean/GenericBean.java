package com.velronia.wefmanager.bean;

import com.velronia.sradef.config.AppConfig;

public class GenericBean {
	/**
	 * 	Returns a status corresponding to port 80 (HTTP). The possible values are:
	 * 
	 * 	<ol start="0">
	 * 		<li>Not used</li>
	 * 		<li>Used, but failed to listen to it.</li>
	 * 		<li>Used, and successfully listening to it</li>
	 * 	</ol>
	 */
	public static int getStatusForPort80() {
		if ( System.getProperty("http.successfully.listening.on.port.80") != null  ) {
			return 2;
		} else if (AppConfig.getInstance().getIntValue("httpPort", 0) == 80
				|| AppConfig.getInstance().getIntValue("httpPort2", 0) == 80 ) {
			return 1;
		} else {
			return 0;
		}
	}
}
