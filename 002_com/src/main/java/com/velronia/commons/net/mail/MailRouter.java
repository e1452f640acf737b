package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.Ipv4Utils;
import com.velronia.commons.util.xml.XmlConfigDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.CryptoUtil;

/**
 * This class implements mail routing rules. Rules are read from an XML
 * configuration file. This is a singleton class.
 */
public class MailRouter extends XmlConfigDocument {
	
	private static MailRouter instance = null;
	private boolean loaded = false;
	private List<RouteEntry> routes;
	
	private static final String EMPTY_VALUE = "";
	private static final String RECIPIENT_TAG = "recipient";
	private static final String RECIPIENT_EXCEPTIONS_TAG = "recipientExceptions";
	private static final String ROUTES_TAG = "Routes";
	private static final String SENDER_TAG = "sender";
	

	/**
	 * Instantiates <code>MailRouter</code>.
	 */
	private MailRouter() {
		super();
		loadRoutes();
	}
	
	/**
	 * Returns instance of this <code>MailRouter</code> class. Note that this is
	 * a singleton class.
	 * 
	 * @return instance of this <code>MailRouter</code> class.
	 */
	public static MailRouter getInstance() {
		if (instance == null) {
			instance = new MailRouter();
		}
		return instance;
	}
	
	private void loadRoutes () {
		File fConfig = getConfigFile();
		if (fConfig.exists() == false) {
			return;
		}
		
		if (readConfigFile(fConfig) == false) {
			LoggingFW.log (40000, this, CryptoUtil.B("") + fConfig.getAbsolutePath() + CryptoUtil.B(""));
			return;
		}
		routes = new ArrayList<RouteEntry>();
		NodeList nl = goDeepAndGetElementNode(ROUTES_TAG, 2).getChildNodes();
		Node nd;
		for (int k = 0; k < nl.getLength(); k++) {
			nd = nl.item(k);
			if (nd.getNodeType () == Node.ELEMENT_NODE) {
				RouteEntry re = new RouteEntry ();

				re.routeName = getEmbeddedNodeValue(nd, EMPTY_VALUE);
				re.sender = getEmbeddedNodeValue(nd, SENDER_TAG);
				re.recipient = getEmbeddedNodeValue(nd, RECIPIENT_TAG);
				re.exceptions = getEmbeddedNodeValue(nd, RECIPIENT_EXCEPTIONS_TAG);
				
				if (re.routeName != null && re.routeName.length() > 0 && re.sender != null && re.sender.length() > 0 && re.recipient != null && re.recipient.length() > 0) {
					routes.add(re);
				}
			}
		}
		loaded = true;
	}

	private File getConfigFile() {
		return new File(System.getProperty(CryptoUtil.B(""), "config"), CryptoUtil.B(""));
	}
	
	/** 
	 * Looks up the routes and returns the MTA to route mail to. If no matching route
	 * is found, this method returns null.
	 */
	public String findRoute (String recipient, String sender) {
		
		if (loaded == false) {
			return null;
		}
		
		String s;
		for (Iterator<RouteEntry> iterator = routes.iterator(); iterator.hasNext();) {
			RouteEntry re = iterator.next();
			if ((s = re.matches(recipient, sender)) != null) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Inner class to hold a single routing rule.
	 */
	private static class RouteEntry {
		String routeName;
		String recipient;
		String exceptions;
		String sender;
		final static String ANY_VALUE = "ANY";

		/**
		 * Returns string representation of this <code>MailRouter.RouteEntry</code> class.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder ();
			sb.append(CryptoUtil.B(""));
			sb.append(recipient);
			sb.append(CryptoUtil.B(""));
			sb.append(sender);
			sb.append(CryptoUtil.B(""));
			sb.append(routeName);
			return sb.toString();
		}
		
		/** 
		 * Returns the resolved route if the sender and the recipient match
		 * this rule, otherwise null.
		 */
		public String matches (String recpt, String snd) {
			
			if (recpt == null || snd == null) {
				return null;
			}
			
			// Compare the recipient with the sender. Skip if they match
			String s1 = MailUtil.getDomain(recpt);
			String s2 = MailUtil.getDomain(snd);
			if (s2.equalsIgnoreCase(s1)) {
				return null;
			}
			
			// Verify the sender, either by its domain or by the full address
			if (sender.startsWith(CryptoUtil.B(""))) {
				s1 = CryptoUtil.B("") + s2;
				if (s1.equalsIgnoreCase(sender) == false) {
					return null;
				}
			} else {
				if (snd.equalsIgnoreCase(sender) == false) {
					return null;
				}
			}
			
			// So far so good. Now check the recipient. 
			if (recipient.equals(ANY_VALUE)) {	// If we match ANY, only the exceptions are skipped
				List<String> aa = FileUtil2.splitList(exceptions, "|");
				for (Iterator<String> iterator = aa.iterator(); iterator.hasNext();) {
					String a = iterator.next();
					if (a.startsWith(CryptoUtil.B(""))) {
						s1 = CryptoUtil.B("") + MailUtil.getDomain(recpt);
						if (s1.equalsIgnoreCase(a)) {
							return null;
						}
					} else {
						if (recpt.equalsIgnoreCase(a)) {
							return null;
						}
					}
				}
				return getRouteName();
			} else if (recipient.startsWith(CryptoUtil.B(""))) {
				s1 = CryptoUtil.B("") + MailUtil.getDomain(recpt);
				if (s1.equalsIgnoreCase(recipient)) {
					return getRouteName();
				}
			} else if (recpt.equalsIgnoreCase(recipient)) {
				return getRouteName();
			}
			return null;
		}

		private String getRouteName () {
			Ipv4Utils v4Utils = new Ipv4Utils();
			return v4Utils.resolveHostSpec(routeName);
		}
	}
}
