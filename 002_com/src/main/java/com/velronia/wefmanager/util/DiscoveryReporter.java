package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.handler.Discovery;

import unnamed.StringDecoder;

public class DiscoveryReporter implements ScheduledTask {

	private static DiscoveryReporter instance = null;

	private DiscoveryReporter() {
		TaskScheduler.getInstance().addTask(this);
	}

	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

	private void reportToDiscovery() {

		String domain = AppConfig.getInstance().getStringValue("discoveryDomain", "");
		String port = getHttpPort() + "";
		String userId = AppConfig.getInstance().getStringValue("discoveryID", "");

		if (domain == null || domain.trim().length() == 0) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			return;
		}
		if (userId == null || userId.trim().length() == 0) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			return;
		}

		String protocol = StringDecoder.decode("");
		if (AppConfig.getInstance().getBooleanValue("UseHttpsForDiscovery")
				&& AppConfig.getInstance().getIntValue("httpPortSSL", 0) > 0) {
			protocol = StringDecoder.decode("");
			port = AppConfig.getInstance().getIntValue("httpPortSSL", 0) + "";
		}

		String url = Discovery.getDiscoveryHost();
		url = url + StringDecoder.decode("") + protocol + StringDecoder.decode("") + domain + StringDecoder.decode("") + userId
				+ StringDecoder.decode("") + port;

		try {
			String response = FileUtil2.fetchUrl(url);
			XmlConfig xml = new XmlConfig(response);
			String status = null;
			String message = null;

			status = xml.getNodeValue(StringDecoder.decode(""));

			if (status.equals(StringDecoder.decode(""))) {
				LoggingFW.log(10000, this, StringDecoder.decode(""));
				return;
			}

			message = xml.getNodeValue("message");
			LoggingFW.log(30000, this, StringDecoder.decode("") + message);

		} catch (VelroniaException se) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
	}

	public static DiscoveryReporter getInstance() {
		if (instance == null) {
			instance = new DiscoveryReporter();
		}
		return instance;
	}

	private int getHttpPort() {
		int port1 = AppConfig.getInstance().getIntValue("httpPort", -1);
		int port2 = AppConfig.getInstance().getIntValue("httpPort2", -1);
		if (port1 > port2) {
			return port1;
		} else {
			return port2;
		}
	}

	public void runScheduledTask(boolean licExpired) {

		if (licExpired) {
			return;
		}

		ActivityLog.getInstance().removeExpired();
		reportToDiscovery();
	}
}
