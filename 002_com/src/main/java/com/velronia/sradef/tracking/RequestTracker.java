package com.velronia.sradef.tracking;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class RequestTracker {
	private Properties properties;
	private static RequestTracker instance = null;
	private static final String EMPTY_VALUE = "";

	/**
	 * Loads the tracker properties from the config folder, if the file exists.
	 */
	private void loadProperties() {
		File propertyFile = new File(StaticConfig.getInstance().getConfigFolder(),
				StringDecoder.decode(""));
		if (!propertyFile.exists()) {
			return;
		}
		try {
			FileInputStream fis = new FileInputStream(propertyFile);
			properties = new Properties();
			properties.load(fis);
			fis.close();
		} catch (IOException ex) {
			LoggingFW
					.log(40000,
							this,
							StringDecoder
									.decode("")
									+ propertyFile
									+ StringDecoder.decode("")
									+ ex.getMessage());
		}
	}

	public void trackRequest(HttpServletRequest request) {
		// The value is taken from the request parameter when present and kept
		// in the session. Later requests read it from the session.
		String trackingId = request
				.getParameter(StringDecoder
						.decode(""));
		if (trackingId != null) {
			request.getSession().setAttribute("", trackingId); // Save it in session
		}
		if (trackingId == null || trackingId.isEmpty()) {
			trackingId = (String) request.getSession().getAttribute("");
		}
		if (trackingId == null || trackingId.isEmpty() || !FileUtil2.isSafeName(trackingId)) {
			return; // only valid strings
		}

		// The header must have a value
		String headerValue = request.getHeader(StringDecoder.decode(""));
		if (headerValue == null) {
			return;
		}
		headerValue = headerValue.toLowerCase();

		// No properties loaded, nothing to match against
		if (properties == null) {
			return;
		}

		// Find the matching property
		String target = properties.getProperty(headerValue);
		if (target == null) {
			return;
		}

		// Are we dealing with valid servlet paths
		String servletPath = request.getServletPath().toLowerCase();
		boolean validServletPath = servletPath
				.endsWith(StringDecoder
						.decode(""))
				|| servletPath.endsWith(StringDecoder.decode(""))
				|| servletPath.endsWith(StringDecoder.decode(""))
				|| servletPath
						.endsWith(StringDecoder
								.decode(""));
		if (!validServletPath) {
			return;
		}

		final Map params = new HashMap();
		params.put(StringDecoder.decode(""), trackingId);
		params.put(StringDecoder.decode(""), headerValue);
		params.put("", request.getServletPath());
		params.put(StringDecoder.decode(""), request
				.getHeader(StringDecoder
						.decode("")) == null ? EMPTY_VALUE : request
				.getHeader(StringDecoder.decode("")));
		params.put("", ClientAddressResolver
				.getClientIp(request));

		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient client = new HttpClient();
					client.openPost(target, params);
				} catch (IOException ex) {
					LoggingFW
							.log(30000,
									this,
									StringDecoder
											.decode("")
											+ ex.getMessage());
				}
			}
		};
		new Thread(r).start();
	}

	/* singleton */
	public static RequestTracker getInstance() {
		if (instance == null) {
			instance = new RequestTracker();
		}
		return instance;
	}

	/**
	 * Load properties on start
	 */
	private RequestTracker() {
		loadProperties();
	}
}
