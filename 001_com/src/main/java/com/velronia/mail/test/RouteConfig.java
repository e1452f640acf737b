/*
 * Maps a sender and recipient pair to a forwarding target using routes read once from an XML file.
 * The single instance loads the file in its constructor. A missing or invalid file leaves it
 * unloaded, and resolve then answers null for every pair. Otherwise resolve tries the routes in
 * file order and returns the first target a Route.match produces. The target is resolved through
 * IpAddressUtil.
 */
package com.velronia.mail.test;
import com.velronia.commons.net.mail.MailUtil;

import com.velronia.commons.util.FileUtil2;
import com.velronia.common.config.AbstractConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.app.util.net.IpAddressUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class RouteConfig extends AbstractConfig{

	private static class Route{

		static final String ANY_VALUE = "ANY";

		String senderPattern;
		String recipientPattern;
		String exceptionPattern;
		String target;

		/**
		 * A pair whose two addresses share a domain never matches. senderPattern is checked
		 * against the recipient and recipientPattern against the sender, either by whole address
		 * or, for the prefixed form, by domain.
		 */
		public String match(String sender, String recipient) {
			if(sender == null || recipient == null)
				return null;
			

			String tmpSender = MailUtil.getDomain(sender);
			String tmpRecipient = MailUtil.getDomain(recipient);
			
			if( tmpRecipient.equalsIgnoreCase(tmpSender) )
				return null;

			if( senderPattern.startsWith( StringDecoder.decode("")) ){
				// Prefixed pattern is compared with the normalized recipient
				tmpRecipient = StringDecoder.decode("") + tmpRecipient;
				if(!tmpRecipient.equalsIgnoreCase(senderPattern))
					return null;
			}else{
				if(!recipient.equalsIgnoreCase(senderPattern))
					return null;
			}


			// *********************************
			// ** At this point we have a match
			// ********************************* 

			if(recipientPattern.equals(ANY_VALUE)){

				// Find out if recipient values should be excluded
				List<String> exceptions = FileUtil2.splitList(exceptionPattern,  StringDecoder.decode(""));
				for(Iterator<String> it = exceptions.iterator(); it.hasNext();){
				    // The recipient parameter is reused as the loop variable, so the original
				    // recipient value is gone from here on. Any exception entry that equals the
				    // sender, by whole address or by prefixed domain, vetoes the route.
				    recipient = it.next();
					if( recipient.startsWith( StringDecoder.decode("") ) ){
						String senderDomain = StringDecoder.decode("") + tmpSender;
						if(senderDomain.equalsIgnoreCase(recipient)){
							return null;
						}
					}else{
						if( sender.equalsIgnoreCase(recipient)){
							return null;	
						}
					}
				}

				return resolveTarget();

			}else if( recipientPattern.startsWith( StringDecoder.decode("") )){
				// Prefixed pattern is compared with the normalized sender
				tmpSender = StringDecoder.decode("") + MailUtil.getDomain(sender);
				if(tmpSender.equalsIgnoreCase(recipientPattern))
					return resolveTarget();
				return null;

			}

			// recipientPattern that is neither ANY nor prefixed must equal the whole sender
			// address, ignoring case.
			if(sender.equalsIgnoreCase(recipientPattern))
				return resolveTarget();
			
			return null;
		}
		private String resolveTarget(){
			return new IpAddressUtil().resolveHostPort(this.target);
		}
		public String toString(){
			// Lists recipientPattern, then senderPattern, then target.
			return StringDecoder.decode("") + 
				recipientPattern + StringDecoder.decode("") + 
				senderPattern + StringDecoder.decode("") +
				target;
		}

	}
	private boolean loaded = false;
	private final static String EMPTY = "";
	private final static String ROUTES_TAG = "Routes";
	private final static String SENDER_TAG = "sender";
	private final static String RECIPIENT_TAG = "recipient";
	private final static String RECIPIENT_EXCEPTIONS_TAG = "recipientExceptions";
	private static RouteConfig instance = null;

	private List<Route> routes;

	public static RouteConfig getInstance(){
		// The instance is created on the first call, so the file is read only once, and later
		// edits to it are not picked up.
		if(instance == null){
			instance = new RouteConfig();
		}
		return instance;
	}
	public String resolve(String sender, String recipient){
		if(!loaded)
			return null;
		for(Iterator<Route> it = this.routes.iterator(); it.hasNext();){
		    String result;
		    if( (result = it.next().match(sender, recipient)) != null){
		        return result;
		    }
		}
		return null;		
	}
	
	private void loadRoutes(){
	    File configFILE;
		// A missing file returns silently, with loaded still false.
		if(!(configFILE = getConfigFile()).exists())
			return;
		if(!this.validateFile(configFILE)){
			LoggingFW.log( 40000, this, 
			        StringDecoder.decode("") + configFILE.getAbsolutePath() + StringDecoder.decode(""));			
			return;
		}
		// The route list is created only after the file validates. The loaded check in resolve
		// therefore also keeps it from iterating a null list.
		this.routes = new ArrayList<Route>();
		Node ccNode;
		ccNode = this.childSection(ROUTES_TAG, 2);	
		NodeList NL = ccNode.getChildNodes();
		for(int i=0;i<NL.getLength();i++){
			Node n;
			// Text and comment nodes between the route elements are skipped.
			if((n=NL.item(i)).getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
	     	Route r = new Route();
			r.target = readValue(n, EMPTY);
			r.senderPattern = readValue(n, SENDER_TAG);
			r.recipientPattern = readValue(n, RECIPIENT_TAG);
			r.exceptionPattern = readValue(n, RECIPIENT_EXCEPTIONS_TAG);
			// Routes whose target, sender pattern or recipient pattern is null or empty are
			// dropped, while the exception pattern is optional. loaded still becomes true even
			// when no routes survive.
			if(r.target != null && r.target.length() > 0
					&& r.senderPattern != null && r.senderPattern.length() > 0
					&& r.recipientPattern != null && r.recipientPattern.length() > 0){
				this.routes.add(r);
			}
		}

		this.loaded = true;
	}

	private File getConfigFile(){
		// The directory comes from a system property and falls back to a relative "config"
		// directory, which is resolved against the working directory.
		return new File(
		        System.getProperty(StringDecoder.decode(""), "config"),
		        StringDecoder.decode(""));
	}

	private RouteConfig(){
		this.loadRoutes();
	}

}
