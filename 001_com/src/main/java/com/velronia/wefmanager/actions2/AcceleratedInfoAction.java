package com.velronia.wefmanager.actions2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.sradef.config.AppConfig;
import com.velronia.udpft.FileLocator;
import com.velronia.wefmanager.handler.SynaManHandler;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Used for handling requests for accelerated transfer protocol  (UDP, in particular) 
 *	information. 
 * 
 */
public class AcceleratedInfoAction extends SynaManHandler {

	private static final String SLEEP_ITERATION_KEY = "SleepIteration";
	private static final String PROTOCOL_INFO_KEY = "AcceleratedProtocolInfo";
	private static final String USE_UDP_KEY = "UseUdp";
	private static final String ENCRYPT_KEY = "Encrypt";
	private static final String SLEEP_TIME_KEY = "SleepTime";
	private static final String PORT_KEY = "Port";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handle() {

		super.handle();
		
		XmlWriter xmlBuilder = new XmlWriter(PROTOCOL_INFO_KEY);
		xmlBuilder.addLongElement(PORT_KEY, AppConfig.getInstance().getIntValue("", 21000));
		xmlBuilder.addBooleanElement(USE_UDP_KEY, AppConfig.getInstance().getFlag(2048L));
		xmlBuilder.addLongElement(SLEEP_TIME_KEY, FileUtil2.parseIntOrDefault(System.getProperty("udp.packet.sleep.time", StringDecoder.decode("")), 1));
		xmlBuilder.addLongElement(SLEEP_ITERATION_KEY, FileUtil2.parseIntOrDefault(System.getProperty("udp.packet.sleep.iteration", "1"), 1));
		xmlBuilder.addBooleanElement(ENCRYPT_KEY, AppConfig.getInstance().getFlag(1024L));

		// Check to see if FileCache needs to be enabled or disabled.
		FileLocator.getInstance().setEnabled(AppConfig.getInstance().getFlag(2048L));
		
		
		response.setContentType(StringDecoder.decode(""));
		
		ServletOutputStream out = null;
		try {
			String xml = xmlBuilder.toXmlString();
			out = response.getOutputStream();
			out.write(xml.getBytes());
			out.flush();
			out.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}

		return true;
	}

}
