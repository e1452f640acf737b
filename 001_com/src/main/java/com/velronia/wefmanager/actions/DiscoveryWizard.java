/*
 * Drives a servlet wizard that registers this installation's subdomain with a remote discovery
 * service and keeps the result in Settings. process reads the completed flag and a request action,
 * then picks a handler. Each handler builds a URL from the discovery host, fetches an XML reply
 * through FileUtils, reads fields with XmlConfig, and ends by redirecting or showing a message.
 * registerDomain writes the registration state into Settings keys and verifyRegistration clears
 * it; the completed flag decides which actions process offers. fetchDiscoveryInfo keeps a
 * two-minute static cache shared by every instance.
 */
package com.velronia.wefmanager.actions;

import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.license2.DiscoveryRegistrar;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.FileUtils;
import com.velronia.util.NetworkUtils;
import com.velronia.common.config.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.StringDecoder;

/**
 * Uses the request field and the redirectTo, showMessage and showFailure helpers inherited from
 * BaseDiagnosticServlet.
 */
public class DiscoveryWizard extends BaseDiagnosticServlet {

	/**
	 * Logging source for the static fetchDiscoveryInfo, which has no instance to pass to
	 * LoggingFW.
	 */
	private static final String className = "com.velronia.wefmanager.b.n"; //$NON-NLS-1$
	/**
	 * HOST_KEY selects the service base URL; the other keys hold the registration state that
	 * registerDomain writes.
	 */
	public static final String HOST_KEY 			= "DiscoveryHost"; //$NON-NLS-1$
	public static final String PORT_KEY 			= "discoveryPort"; //$NON-NLS-1$
	public static final String DOMAIN_KEY 		= "discoveryDomain"; //$NON-NLS-1$
	public static final String COMPLETED_KEY 	= "discWizardCompleted"; //$NON-NLS-1$
	public static final String ID_KEY 			= "discoveryID"; //$NON-NLS-1$
	
	/**
	 * Static cache for fetchDiscoveryInfo. cachedAt of 0 is never inside the two-minute window, so
	 * the first call always queries the service.
	 */
	public static String cachedDiscoveryName = ""; //$NON-NLS-1$
	public static String cachedDetail;
	public static long cachedAt = 0;
	

	/**
	 * Falls back to the built-in default when the setting is absent; every request URL in this
	 * class is this value plus a path.
	 */
	public static String getDiscoveryHost(){
		return Settings.getInstance().getValue(HOST_KEY, "http://discovery.example/"); //$NON-NLS-1$
	}
	
	
	/**
	 * Reached only from checkDomainAvailability after the service reports the name available.
	 * Sends a unique id, the port of this request and the encoded subdomain, and on success stores
	 * the registration.
	 */
	private void registerDomain(String subdomain){
		
		// For the port, the values can be:
		// localhost:80 --> 80
		// localhost:8080 --> 8080
		// localhost --> 80
		String port = request.getHeader(StringDecoder.decode("")); //$NON-NLS-1$
		int pos = port.indexOf(':');
		// With no colon, or a colon at position 0, the port defaults to 80.
		int portNumber = pos > 0 ? Integer.parseInt(port.substring(pos+1)) : 80;
		
		// The stored id is the one returned in the reply (newId), not this value.
		String id = FileUtils.getUniqueId();
		String url = getDiscoveryHost() + StringDecoder.decode("")+id+StringDecoder.decode("")+portNumber + StringDecoder.decode("") + encodeUrlValue(subdomain); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		try{
			String html = FileUtils.fetchUrl(url);
			XmlConfig xmlConfig = new XmlConfig(html);
			
			String status = xmlConfig.getText(StringDecoder.decode("")); //$NON-NLS-1$
			String newId = xmlConfig.getText(StringDecoder.decode("")); //$NON-NLS-1$
			String msg = xmlConfig.getText("message");  //$NON-NLS-1$
			
			if (status.equals(StringDecoder.decode(""))){ //$NON-NLS-1$
				
				// Save it. If it saves, we are all set.
				if (false == Settings.getInstance().set(ID_KEY, newId)){
					// When set reports false, define creates the key with a type code; the three
					// keys below follow the same pattern.
					Settings.getInstance().define(ID_KEY, newId, (short) 1);
				}

				if (false == Settings.getInstance().set(COMPLETED_KEY, StringDecoder.decode(""))){ //$NON-NLS-1$
					Settings.getInstance().define(COMPLETED_KEY, StringDecoder.decode(""), (short) 4); //$NON-NLS-1$
				}
				
				if (false == Settings.getInstance().set(DOMAIN_KEY, subdomain)){
					Settings.getInstance().define(DOMAIN_KEY, subdomain, (short) 1);
				}
				
				if (false == Settings.getInstance().set(PORT_KEY, String.valueOf(portNumber))){
					Settings.getInstance().define(PORT_KEY, String.valueOf(portNumber), (short) 2);
				}
				
				// showRegisteredDomain reads DOMAIN_KEY back from Settings, so it has to come
				// after the set calls above.
				Settings.getInstance().save();
				
				this.showRegisteredDomain(); // We are done; show the domain name
				
				// Run the check
				DiscoveryRegistrar.getInstance().runCheck(false);
				
			} else if (status.equals("false") ){ //$NON-NLS-1$
				
				// Send it back to the user
				this.showMessage(StringDecoder.decode(""), StringDecoder.decode("")+msg); //$NON-NLS-1$ //$NON-NLS-2$
				
			} else {
				// Any status other than the success constant or "false" counts as a failure.
				showFailure();
			}
			
		
		} catch (VelroniaException x){
			// Both exception types get the same log entry and failure page.
			LoggingFW.logException(40000, this, x.getMessage(), x);
			showFailure();
		} catch (InvalidInputException x){
			LoggingFW.logException(40000, this, x.getMessage(), x);
			showFailure();
		}
	
	}
	
	
	
	@Override
	public boolean process() {
		super.process();
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Once registered, only the verify action is reachable; any other action re-displays the
		// domain.
		boolean completed = Settings.getInstance().getBoolean(COMPLETED_KEY);
		String action = request.getParameter(StringDecoder.decode(""));  //$NON-NLS-1$

		if (completed){
			
			if(null != action && action.equals(StringDecoder.decode(""))){ //$NON-NLS-1$
				this.verifyRegistration();
				
			} else {
				this.showRegisteredDomain(); // We are done; show the domain name
			}
						
		} else {
			
			// Unregistered flow: a missing or unmatched action sends the user home.
			if(null != action && action.equals(StringDecoder.decode(""))){ //$NON-NLS-1$
				this.publishDiscovery();
				
			} else if (null != action && action.equals(StringDecoder.decode(""))){ //$NON-NLS-1$
				this.setDomainFromHostName();
				
			} else if (null != action && action.equals(StringDecoder.decode(""))){ //$NON-NLS-1$
				this.checkDomainAvailability();
				
			} else if (null != action && action.equals(StringDecoder.decode(""))){ //$NON-NLS-1$
				this.verifyRegistration();
				
			} else {
				this.forwardHome();
			}
			
		}


		
		// Returns true on every path, whatever the handler did.
		return true;
	}
	
	
	
	
	/**
	 * Suggests a subdomain from the short host name, the part before the first dot, e.g. "abc.def"
	 * becomes "abc"; a null or blank host name falls back to a decoded default.
	 */
	private void setDomainFromHostName(){
		String host = NetworkUtils.getHostName();
		if (host == null || host.trim().length() == 0){
			host = StringDecoder.decode(""); //$NON-NLS-1$
		}

		int pos = host.indexOf('.');
		if (pos >= 0){
			host = host.substring(0, pos);
		}
		
		String newName = FileUtils.replaceString(host, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
		request.setAttribute(StringDecoder.decode(""), newName); //$NON-NLS-1$
		redirectTo(StringDecoder.decode("")); //$NON-NLS-1$
	}
	
	
	/**
	 * Appends the name and detail to the caller's buffers and returns true, or returns false with
	 * them untouched. A name younger than 60*2*1000 = 120000 ms is reused without a network call:
	 * stored at t=1000, a call at t=120999 hits the cache, one at t=121000 queries again.
	 */
	public static boolean fetchDiscoveryInfo(StringBuffer sb, StringBuffer detail){

		long now = System.currentTimeMillis();
		if (cachedAt > (now - (60*2*1000)) ){
			if (null != cachedDiscoveryName && FileUtils.hasText(cachedDiscoveryName) ){
				sb.append(cachedDiscoveryName);
				detail.append(cachedDetail);
				return true;
			}
		}
		
		
		String url = getDiscoveryHost() + StringDecoder.decode(""); //$NON-NLS-1$
		// "Unknown" doubles as the failure marker: it stays if the fetch throws or the XML does
		// not load, and also if the service returns that text.
		String discoveredName = "Unknown"; //$NON-NLS-1$
		String tmpDetail = ""; //$NON-NLS-1$
		
		try{
			LoggingFW.log(10000, className, StringDecoder.decode(""));  //$NON-NLS-1$
			String html = FileUtils.fetchUrl(url);
			XmlConfig xmlConfig = new XmlConfig(html);
			if (xmlConfig.isLoaded()){
				discoveredName = xmlConfig.getText(StringDecoder.decode(""));  //$NON-NLS-1$
				tmpDetail = xmlConfig.getText(StringDecoder.decode(""));  //$NON-NLS-1$
			}
		} catch (VelroniaException x){
			LoggingFW.log(40000, className, x.getMessage());
		}
		
		// Failures are not cached, so the next call retries at once.
		if (discoveredName.equals("Unknown")){ //$NON-NLS-1$
			return false;	// Failed
		}
		
		
		// Save the discovery name & date/time so we don't query for two more minutes
		cachedDiscoveryName = discoveredName;
		cachedDetail = tmpDetail;
		cachedAt = System.currentTimeMillis();
		
		
		// Put the discovered name into the string buffer
		sb.append(discoveredName);
		detail.append(tmpDetail);
		
		return true;
		
	}
	
	
	/**
	 * Picks the lower of the two configured HTTP ports, treating unset or non-positive values as
	 * 100000 so they never win. Returns empty when neither is set or the chosen port is 80. E.g.
	 * httpPort=8080 with httpPort2 unset gives the decoded prefix plus 8080; 443 and 80 give empty
	 * because 80 is lower; equal ports take the second branch with the same value.
	 */
	private String getPortSuffix(){
		int p1 = Settings.getInstance().getInt("httpPort", -1); //$NON-NLS-1$
		int p2 = Settings.getInstance().getInt("httpPort2", -1); //$NON-NLS-1$
		
		if (p1 <= 0){
			p1 = 100000;
		}
		
		if(p2 <= 0){
			p2 = 100000;
		}
		
		if (p1 == 100000 && p2 == 100000){
			return ""; //$NON-NLS-1$
		}
		if (p1 < p2){
			if (p1 == 80){
				return ""; //$NON-NLS-1$
			}
			return StringDecoder.decode("") + p1; //$NON-NLS-1$
		}
		
		if (p2 == 80){
			return ""; //$NON-NLS-1$
		}
		return StringDecoder.decode("") + p2; //$NON-NLS-1$
	}
	
	
	private void forwardHome(){
		redirectTo(StringDecoder.decode("")); //$NON-NLS-1$
	}
	
	
	/**
	 * When the status matches the decoded constant, resets the stored domain, id and completed
	 * flag and saves, so process returns to the unregistered flow; PORT_KEY is left as is. Every
	 * outcome, including an unloaded reply or an exception, ends in showMessage.
	 */
	private void verifyRegistration(){
		String domain = Settings.getInstance().getString(DOMAIN_KEY);
		String id = Settings.getInstance().getString(ID_KEY);
		String url = getDiscoveryHost() + StringDecoder.decode("") + domain + StringDecoder.decode("") + id;  //$NON-NLS-1$//$NON-NLS-2$
		
		try{
			String html = FileUtils.fetchUrl(url);
			XmlConfig xmlConfig = new XmlConfig(html);

			if (xmlConfig.isLoaded()){
				String status = xmlConfig.getText(StringDecoder.decode(""));  //$NON-NLS-1$
				if (status.equals(StringDecoder.decode(""))){		//$NON-NLS-1$
					// Clear the stored registration
					Settings.getInstance().set(DOMAIN_KEY, "");
					Settings.getInstance().set(ID_KEY, ""); //$NON-NLS-1$
					Settings.getInstance().set(COMPLETED_KEY, "false");  //$NON-NLS-1$
					Settings.getInstance().save();
					showMessage(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					LoggingFW.log(40000, this, StringDecoder.decode(""));  //$NON-NLS-1$
					showMessage(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
			} else {
				showMessage(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			
		} catch (VelroniaException x){
			LoggingFW.logException(40000, this, x.getMessage(), x);
			showMessage(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (InvalidInputException x){
			LoggingFW.logException(40000, this, x.getMessage(), x);
			showMessage(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
	}
	
	
	/**
	 * On success, passes a link built from the discovered name plus getPortSuffix, along with the
	 * name and detail, to the next page as request attributes; on failure it redirects to a
	 * different page without them.
	 */
	public void publishDiscovery(){
		
		// Get the name to publish it at
		StringBuffer name = new StringBuffer();
		StringBuffer detail = new StringBuffer();
		boolean success = fetchDiscoveryInfo(name, detail);

		if(success){
			String urlLink = StringDecoder.decode("") + name.toString() + getPortSuffix(); //$NON-NLS-1$
			request.setAttribute(StringDecoder.decode(""), urlLink);  //$NON-NLS-1$
			
			request.setAttribute(StringDecoder.decode(""), name.toString()); //$NON-NLS-1$
			request.setAttribute(StringDecoder.decode(""), detail.toString()); //$NON-NLS-1$
			
			redirectTo(StringDecoder.decode(""));   //$NON-NLS-1$
			
		} else {
			redirectTo(StringDecoder.decode("")); //$NON-NLS-1$
		}
	}
	
	
	/**
	 * The domain comes from Settings, so it shows whatever registerDomain last stored.
	 */
	private void showRegisteredDomain(){
		String linkText = StringDecoder.decode("") + Settings.getInstance().getString(DOMAIN_KEY) + StringDecoder.decode(""); //$NON-NLS-1$ //$NON-NLS-2$
		request.setAttribute(StringDecoder.decode(""), linkText);  //$NON-NLS-1$
		redirectTo(StringDecoder.decode(""));  //$NON-NLS-1$
	}
	
	
	/**
	 * Validates the requested name before any network call: null, blank, or containing a space
	 * after trimming sets an error attribute and re-shows the host-name suggestion. Only the
	 * matching status leads to registerDomain.
	 */
	private void checkDomainAvailability(){
		String uid = request.getParameter(StringDecoder.decode("")); //$NON-NLS-1$
		if (uid == null || uid.trim().length() == 0 || uid.trim().indexOf(' ') >= 0){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			setDomainFromHostName();
			return;
		}
		

		String url = getDiscoveryHost() + StringDecoder.decode("") + encodeUrlValue(uid);  //$NON-NLS-1$
		try{
			String html = FileUtils.fetchUrl(url);
			XmlConfig xmlConfig = new XmlConfig(html);
			if (xmlConfig.isLoaded()){
				String status = xmlConfig.getText("status"); //$NON-NLS-1$
				if (status.equals(StringDecoder.decode(""))){ //$NON-NLS-1$
					registerDomain(uid); // Register the domain
				} else {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
					setDomainFromHostName();
				}
			} else {
				showMessage(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (VelroniaException x){
			// A fetch failure redirects to a decoded page instead of showing a message.
			redirectTo(StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}
	}
	
	
	/**
	 * UTF-8 is a charset every Java platform must support, so the checked exception is rethrown
	 * unchecked.
	 */
	private static String encodeUrlValue(String value){
		try{
			return URLEncoder.encode(value, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException x){
			throw new IllegalStateException(x);
		}
	}
	

}
