package com.velronia.sradef.config;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Exemptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class SecurityManager extends XmlConfigDocument {
	
	public static final String PUBLIC_ROLE = "public";
	
	class UserRoleHolder {
		private String userName, roleName;
	}
	
	public class RoleHolder {
		private String roleName;
		private int level;
		@Override
		public String toString() {
			return roleName + StringDecoder.decode("") + level;
		}
		public int getLevel() {
			return level;
		}
		public String getRoleName() {
			return roleName;
		}
	}
	
	public class SecurityHolder {
		private String userName;
		private String password;
		private String allowedIp;
		private int level;
		private boolean encrypted;
		private long lastModifiedDate;
		
		private void setPassword(String password) {
			if (encrypted) {
				// Encrypt password
				if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
					try {
						this.password = FileUtil2.encrypt(password);
					} catch (VelroniaException ex) {
						this.password = FileUtil2.scramble(password, 32);
					}
				} else {
					this.password = FileUtil2.scramble(password, 32);
				}
			} else {
				// Store as is
				this.password = password;
			}
		}
		
		private String getPassword2() {
			if (encrypted) {
				try {
					return FileUtil2.decrypt(password);
				} catch (VelroniaException e) {
					return FileUtil2.unscramble(password, 32);
				}
			} else {
				return password;
			}
		}
		
		private boolean matchesIp(String clientIp) {
			return searchForAllowedIP(allowedIp, clientIp);
		}

		public void setLmdToForcePwdChange() {
			// Setting last modified date as 1, will force the password change when the user logs in
			this.lastModifiedDate = 1;
		}
	}
	
	private com.velronia.sradef.web.Validator securityDelegate = null; 

	public void setSecurityDelegate(com.velronia.sradef.web.Validator delegate) {
		this.securityDelegate = delegate;
	}
	
	private static SecurityManager instance = null;
	
	private static final String CONFIG_FILE = StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("");
	private static final String USER_TAG = "user";
	private static final String USERS_TAG = "users";

	private static final String ALLOWED_IP_ATTR = "allowedIP";
	private static final String NAME_ATTR = "name";
	private static final String PASSWORD_ATTR = "password";
	private static final String LEVEL_ATTR = "level";
	private static final String ENCRYPTED_ATTR = "encrypted";
	private static final String EMPTY = "";
	
	private List<SecurityHolder> holders = new Vector<SecurityHolder>(10);
	private boolean rolesEnabled = false;
	private List<RoleHolder> roles = new Vector<RoleHolder>(10);
	private List<UserRoleHolder> userRoles = new Vector<UserRoleHolder>(10);
	private List<SecurityEventListener> eventListeners;
	
	private boolean loadConfig() {
		
		if (!new File(CONFIG_FILE).exists()) {
			return false;
		}
		
		if (!readConfigFile(CONFIG_FILE)) {
			return false;
		}

		rolesEnabled = getEmbeddedNodeValue(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""));
		
		try {
			// Get users
			Node node = goDeepAndGetElementNode(USERS_TAG, 2);
			NodeList nodes = node.getChildNodes();
			
			Set<String> userNames = new HashSet<String>();

			for (int i = 0; i < nodes.getLength(); i++) {
				
				Node tnode = nodes.item(i);
				
				if (tnode.getNodeType() == Node.ELEMENT_NODE) {
					
					Element element = (Element) tnode;
					if (element.hasAttribute(NAME_ATTR) &&
						element.hasAttribute(PASSWORD_ATTR) &&
						element.hasAttribute(ENCRYPTED_ATTR) &&
						element.hasAttribute(LEVEL_ATTR))
					{
						SecurityHolder holder = new SecurityHolder();
						holder.userName = element.getAttribute(NAME_ATTR);
						holder.password = element.getAttribute(PASSWORD_ATTR);
						holder.level = Integer.parseInt(element.getAttribute(LEVEL_ATTR));
						holder.encrypted = element.getAttribute(ENCRYPTED_ATTR).equalsIgnoreCase(StringDecoder.decode(""));
						
						if (holder.userName != null) {
							holder.userName = holder.userName.toLowerCase().trim();
						}
						
						if (element.hasAttribute(ALLOWED_IP_ATTR)) {
							holder.allowedIp = element.getAttribute(ALLOWED_IP_ATTR);
						} else {
							holder.allowedIp = EMPTY;
						}
						
						// the last time password changed
						if (element.hasAttribute(StringDecoder.decode(""))) {
							holder.lastModifiedDate = FileUtil2.parseLongWithFallback(element.getAttribute(StringDecoder.decode("")), 0);
						} else {
							holder.lastModifiedDate = 0;
						}
						
						if (!userNames.contains(holder.userName)) {
							userNames.add(holder.userName);
							holders.add(holder);
						} else {
							LoggingFW.log(20000, this, StringDecoder.decode("") + holder.userName + StringDecoder.decode(""));
						}
						
					} else {
						LoggingFW.log(30000, this, StringDecoder.decode(""));
					}
				}
			}
			
			if (rolesEnabled) {
				// Get roles
				node = goDeepAndGetElementNode(StringDecoder.decode(""), 2);
				if (node == null) return true;
				nodes = node.getChildNodes();
							
				for (int i = 0; i < nodes.getLength(); i++) {
					
					Node tnode = nodes.item(i);
					
					if (tnode.getNodeType() == Node.ELEMENT_NODE) {
						
						Element element = (Element) tnode;
						if (element.hasAttribute(StringDecoder.decode("")) &&
							element.hasAttribute(LEVEL_ATTR))
						{
							RoleHolder rh = new RoleHolder();
							rh.roleName = element.getAttribute(StringDecoder.decode(""));
							rh.level = Integer.parseInt(element.getAttribute(LEVEL_ATTR));
							roles.add(rh);
						} else {
							LoggingFW.log(30000, this, StringDecoder.decode(""));
						}
					}
				}
			}
		} catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage());
			return false;
		}
		
		return true;
	}

	private SecurityManager() {
		loadConfig();
	}
	
	/**
	 * Replaces the shared instance with a freshly loaded one.
	 */
	public void reloadCache() {
		instance = new SecurityManager();
	}
	
	/**
	 * Alters the IP restriction for all users at this level.
	 * 
	 * @param level
	 * @param allowedIP
	 * @return 
	 */
	public boolean alterIPRestriction(int level, String allowedIP) {
		boolean result = false;
		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder sh = holders.get(i);
			if (sh.level == level) {
				if (allowedIP != null) {
					sh.allowedIp = allowedIP.trim();
				} else {
					sh.allowedIp = EMPTY;
				}
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Searches the configured IP addresses for the client IP address. Returns true if found,
	 * otherwise false.
	 * 
	 * @param allowedIp
	 * @param clientIp
	 * @return
	 */
	public static boolean searchForAllowedIP(String allowedIp, String clientIp) {
		
		if (clientIp == null || clientIp.length() == 0) {
			return true;
		}

		if (clientIp.startsWith(StringDecoder.decode("")) || clientIp.startsWith(StringDecoder.decode(""))) {
			return true;
		}
		
		// No restriction
		if (allowedIp == null || allowedIp.trim().length() == 0) {
			return true;
		}

		// allowed IP containing localhost
		if (allowedIp.toLowerCase().indexOf("localhost") >= 0 && Exemptions.isLocalHost(clientIp)) {
			return true;
		}

		// Allow local and private addresses
		if (allowedIp.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
			if (Exemptions.isLocalHost(clientIp)) {
				return true;
			}
			if (Exemptions.isPrivateAddress(clientIp)) {
				return true;
			}
			if (clientIp.startsWith(StringDecoder.decode("")) || clientIp.startsWith(StringDecoder.decode(""))) {
				return true;
			}
		}
		
		Tokenizer tokenizer = new Tokenizer(allowedIp, "|");
		for (int i = 0; i < tokenizer.countTokens(); i++) {
			String ip = tokenizer.getToken(i);
			
			// Allow a partial IP address
			if (ip.endsWith(StringDecoder.decode(""))) {
				if (clientIp.indexOf(ip.substring(0, ip.length() - 1)) == 0) {
					return true;
				}
			} else {
				if (ip.equals(clientIp)) {
					return true;
				}
			}
		}
		
		return false;
		
	}
	
	/**
	 * Returns the level of the user. Returns -1 if the user name is not found.
	 * 
	 * @param userName
	 * @return
	 */
	public int getUserLevel(String userName) {
		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder sh = holders.get(i);
			if (sh.userName.equals(userName)) {
				return sh.level;
			}
		}
		return -1;
	}
	
	/**
	 * Removes the user record from the configuration.
	 * @param userName
	 * @return
	 */
	public boolean removeUser(String userName) {
		return removeUser(null, userName);
	}
	
	/**
	 * Removes the user from the configuration.
	 * @param request
	 * @param userName
	 * @return
	 */
	public boolean removeUser(HttpServletRequest request, String userName) {
		int index = -1;
		for (int i = 0; i < holders.size(); i++) {
			if (holders.get(i).userName.equals(userName)) {
				index = i;
				break;
			}
		}

		// remove the roles if any
		for (int i = userRoles.size() - 1; i >= 0; i--) {
			if (userRoles.get(i).userName.equals(userName)) {
				userRoles.remove(i);
			}
		}
		
		if (index >= 0) {
			fireSecurityEvent(request, SecurityEventListener.SecurityEvent.existingUserRemoved, userName);
			holders.remove(index);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the password associated with the user name or null. The password is looked up from the
	 * delegate if it is not found in the security manager and a delegate was installed.
	 * 
	 * 
	 * @param userName
	 * @return
	 */
	public String getPassword(String userName) {
		return getPassword(userName, true);
	}
	
	/**
	 * Returns the password associated with the user name or null. The password is looked up from the
	 * delegate if it is not found in the security manager and a delegate is installed.
	 * 
	 * 
	 * @param userName
	 * @return
	 */
	public String getPassword(String userName, boolean exactCase) {
		
		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder sh = holders.get(i);
			if (exactCase) {
				if (sh.userName.equals(userName)) {
					return sh.getPassword2();
				}
			} else {
				if (sh.userName.equalsIgnoreCase(userName)) {
					return sh.getPassword2();
				}				
			}
		}
		
		if (securityDelegate != null) {
			return securityDelegate.resolveVariable(userName);
		}
		
		return null;
	}
	
	/**
	 * Adds a new user with the credentials provided. The password is encrypted.
	 * @param userName
	 * @param password
	 * @param allowedIp
	 * @return
	 */
	public SecurityHolder addUser(String userName, String password, String allowedIp, int level) {
		return addUser(userName, password, allowedIp, level, true);
	}
	
	/**
	 * Adds a new user with the credentials provided. The encryption setting is honored.
	 * @param userName
	 * @param password
	 * @param allowedIp
	 * @param level
	 * @return
	 */
	public SecurityHolder addUser(String userName, String password, String allowedIp, int level, boolean encrypted) {
		return addUser(null, userName, password, allowedIp, level, encrypted);
	}
	
	/**
	 * Adds a new user with the credentials provided. The encryption setting is honored.
	 * @param userName
	 * @param password
	 * @param allowedIp
	 * @param level
	 * @return SecurityHolder
	 */
	public SecurityHolder addUser(HttpServletRequest request, String userName, String password, String allowedIp, int level, boolean encrypted) {
		SecurityHolder sh = findHolder(userName);
		
		boolean add = false;
		if (sh == null) {
			add = true;
			sh = new SecurityHolder();
		}
		
		sh.encrypted = encrypted;
		sh.userName = userName;
		sh.allowedIp = (allowedIp == null) ? EMPTY : allowedIp;
		sh.level = level;
		sh.setPassword(password);
		
		if (add) {
			holders.add(sh);
		}		
		
		if (request != null) {
			fireSecurityEvent(request, SecurityEventListener.SecurityEvent.newUserAdded, userName);
		}
		return sh;
	}
	
	private SecurityHolder findHolder(String userName) {

		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder sh = holders.get(i);
			if (sh.userName.equals(userName)) {
				return sh;
			}
		}
		
		return null;
	}
	
	/**
	 * Changes the old user name to the new one. Returns true if the change was success, otherwise false.
	 * @param oldUserName
	 * @param newUserName
	 * @return
	 */
	public boolean alterUserId(String oldUserName, String newUserName) {
		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder sh = holders.get(i);
			if (sh.userName.equals(oldUserName)) {
				sh.userName = newUserName;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Changes the password for the incoming user name.
	 * @param userName
	 * @param password
	 * @param allowedIp
	 * @return
	 */
	public boolean alterPwd(String userName, String password, String allowedIp) {
		return alterPwd(null, userName, password, allowedIp);
	}

	/**
	 * Changes the password for the incoming user name. Fires a password change event.
	 * @param request
	 * @param userName
	 * @param password
	 * @param allowedIp
	 * @return
	 */
	public boolean alterPwd(HttpServletRequest request, String userName, String password, String allowedIp) {
		
		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder sh = holders.get(i);
			if (sh.userName.equalsIgnoreCase(userName)) {
				sh.setPassword(password);
				// Keep track of when the password was last modified
				sh.lastModifiedDate = System.currentTimeMillis();
				sh.allowedIp = (allowedIp != null) ? allowedIp.trim() : EMPTY;
				
				fireSecurityEvent(request, SecurityEventListener.SecurityEvent.passwordChanged, userName);
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Saves the config file
	 * @return
	 */
	public boolean saveConfig() {
		
		boolean result = true;
		
		LoggingFW.log(10000, this, StringDecoder.decode("") + CONFIG_FILE);
		
		document = createNewDocument();
		
		Element config = document.createElement(StringDecoder.decode(""));
		document.appendChild(config);
		
		addElementWithValue(config, StringDecoder.decode(""), "" + rolesEnabled, 1);
		
		Element users = document.createElement(USERS_TAG);
		config.appendChild(extraPadding(1));
		config.appendChild(users);
		
		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder sh = holders.get(i);
			Element user = document.createElement(USER_TAG);
			
			// Before saving the configuration, we need to ensure that the password is
			// encrypted
			if (!sh.encrypted) {
				String clearTXT = sh.password;
				sh.encrypted = true;
				sh.setPassword(clearTXT);
			}
			
			// This users never chagned password, so let's set it now
			if (sh.lastModifiedDate == 0) {
				sh.lastModifiedDate = System.currentTimeMillis();
			}
			
			user.setAttribute(NAME_ATTR, sh.userName);
			user.setAttribute(PASSWORD_ATTR, sh.password);
			
			// If null, create an empty string for ALLOWD_IP_ATTR
			user.setAttribute(ALLOWED_IP_ATTR, (sh.allowedIp == null) ? EMPTY : sh.allowedIp);
			
			user.setAttribute(LEVEL_ATTR, "" + sh.level);
			user.setAttribute(ENCRYPTED_ATTR, "" + sh.encrypted);
			user.setAttribute(StringDecoder.decode(""), "" + sh.lastModifiedDate);
			
			users.appendChild(extraPadding(2));
			users.appendChild(user);
		}
		
		users.appendChild(extraPadding(1));
		
		// The roles are updated only if role is enabled
		if (rolesEnabled) {
			
			Element roles = document.createElement(StringDecoder.decode(""));
			config.appendChild(extraPadding(1));
			config.appendChild(roles);

			for (int i = 0; i < this.roles.size(); i++) {
				RoleHolder rh = this.roles.get(i);
				Element role = document.createElement("role");
				role.setAttribute(StringDecoder.decode(""), rh.roleName);
				role.setAttribute(LEVEL_ATTR, "" + rh.level);
				roles.appendChild(extraPadding(2));
				roles.appendChild(role);
			}
			roles.appendChild(extraPadding(1));
			
			Element userRoles = document.createElement(StringDecoder.decode(""));
			config.appendChild(extraPadding(1));
			config.appendChild(userRoles);
			
			for (int i = 0; i < this.userRoles.size(); i++) {
				UserRoleHolder rh = this.userRoles.get(i);
				Element role = document.createElement(StringDecoder.decode(""));
				role.setAttribute(StringDecoder.decode(""), rh.roleName);
				role.setAttribute("userName", "" + rh.userName);
				userRoles.appendChild(extraPadding(2));
				userRoles.appendChild(role);
			}
			userRoles.appendChild(extraPadding(1));
		}
		
		config.appendChild(extraPadding(0));
		
		saveDocument(CONFIG_FILE);
		
		return result;
	}
	
	/**
	 * Returns true if roles are enabled, false otherwise.
	 * @return
	 */
    public boolean isRolesEnabled() {
    	return rolesEnabled;
    }
    
    /**
     * Enables or disabes the roles.
     * @param enablement
     */
    public void setRolesEnabled(boolean enablement) {
    	this.rolesEnabled = enablement;
    }
    
    /**
     * Returns a list of all the roles.
     * @return
     */
    public List<String> getAllRoles() {
    	
    	List<String> strings = new ArrayList<String>();
    	for (int i = 0; i < roles.size(); i++) {
    		strings.add(roles.get(i).toString());
    	}
    	
    	return strings;
    }
    
	/**
	 * Returns a list of users configured at the incoming level.
	 * @param level
	 * @return
	 */
	public List<String> getUsersForALevel(int level) {
		
		List<String> names = new ArrayList<String>();
		
		for (SecurityHolder sh : holders) {
			if (sh.level == level) {
				names.add(sh.userName);
			}
		}
		
		return names;
	}

    
	/**
	 * Return roles associated with the incoming user name. The roles are in no specific order.
	 * @param userName
	 * @return
	 */
	public List<RoleHolder> getRolesForUser(String userName) {
		List<RoleHolder> list = new ArrayList<RoleHolder>();
		
		for (int i = 0; i < userRoles.size(); i++) {
			if (userRoles.get(i).userName.equals(userName)) {
				RoleHolder holder = findRole(userRoles.get(i).roleName);
				if (holder != null) {
					list.add(holder);
				}
			}
		}
		
		return list;
	}
    
	private RoleHolder findRole(String roleName) {
		for (int i = 0; i < roles.size(); i++) {
			if (roles.get(i).roleName.equalsIgnoreCase(roleName)) {
				return roles.get(i);
			}
		}
		return null;
	}
	
    public boolean modifyUserId(String oldUserName, String newUserName) {
    	
    	if (newUserName == null || newUserName.isEmpty()) {
    		return false;
    	}
    	
    	if (oldUserName == null || oldUserName.isEmpty()) {
    		return false;
    	}
    	
    	if (oldUserName.equalsIgnoreCase(newUserName)) {
    		return false;
    	}
    	
    	for (SecurityHolder holder : holders) {
    		if (holder.userName.equalsIgnoreCase(oldUserName)) {
    			holder.userName = newUserName.toLowerCase();
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Adds a role to the application.
     * @param roleName
     * @param level
     */
    public void addRole(String roleName, int level) {
    	RoleHolder rh = new RoleHolder();
    	rh.roleName = roleName;
    	rh.level = level;
    	this.roles.add(rh);
    }
    
    /**
     * Returns the level of the role. -1 is returned if a role was not found.
     * @param roleName
     * @return
     */
    public int getRoleLevel(String roleName) {
    	
    	for (int i = 0; i < roles.size(); i++) {
    		if (roles.get(i).roleName.equalsIgnoreCase(roleName)) {
    			return roles.get(i).level;
    		}
    	}
    	
    	return -1;
    }
	
	/**
	 * Checks the incoming user name and password. Returns level of the user if the credentials matched with the security configuration.
	 * Returns -1 otherwise. An address is provided to compare for IP restriction if necessary.
	 * 
	 * @param userName
	 * @param password
	 * @param httpRequest
	 * @return
	 */
	public int checkUser(String userName, String password, HttpServletRequest httpRequest) {

		String clientIp = null;
		if (httpRequest != null) {
			clientIp = ClientAddressResolver.getClientIp(httpRequest);
		}
		
		boolean passwordEverysMatches = false;
		
		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder sh = holders.get(i);
			if (sh.userName.equalsIgnoreCase(userName)) {
				
				if (passwordEverysMatches || sh.getPassword2().equals(password)) {
					if (clientIp == null || clientIp.length() <= 0 || sh.matchesIp(clientIp)) {
						int theBestLevel = sh.level;
						
						if (rolesEnabled) {
							// Iterate over the user's roles and compute the best match
							List<RoleHolder> rls = getRolesForUser(sh.userName);
							for (int j = 0; j < rls.size(); j++) {
								RoleHolder rh = rls.get(j);
								theBestLevel |= rh.level; // this is a BIT mask
							}
						}
						return theBestLevel;
					}
				}
			}
		}
		
		// Fall back to the delegate
		if (securityDelegate != null) {
			return securityDelegate.validateRequest(userName, password, clientIp, httpRequest);
		} else {
			return -1;
		}
	}
	
	public static SecurityManager getInstance() {
		if (instance == null) {
			instance = new SecurityManager();
		}
		return instance;
	}
	
	/**
	 * Modifies the IP address for any user.
	 * @param userName
	 * @param allowedIp
	 * @return
	 */
	public boolean alterIPRestriction(String userName, String allowedIp) {
		
		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder sh = holders.get(i);
			if (sh.userName.equals(userName)) {
				sh.allowedIp = (allowedIp != null) ? allowedIp.trim() : EMPTY;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if one or more users were removed. False otherwise.
	 * @return boolean
	 */
	public boolean removeDuplicateUsers() {
		
		Set<String> userNames = new HashSet<String>();
		List<String> temp = new ArrayList<String>();
		
		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder sh = holders.get(i);
			if (userNames.contains(sh.userName)) {
				temp.add(sh.userName);
			} else {
				userNames.add(sh.userName);
			}
		}
		
		for (int i = 0; i < temp.size(); i++) {
			removeUser(temp.get(i));
		}
		
		if (temp.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the IP address restriction for this user. An empty string is returned if no restriction was found.
	 * 
	 * @param userName
	 * @return
	 */
	public String getIPRestriction(String userName) {
		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder sh = holders.get(i);
			if (sh.userName.equalsIgnoreCase(userName)) {
				if (sh.allowedIp == null) {
					return EMPTY;
				} else {
					return sh.allowedIp;
				}
			}
		}
		
		if (securityDelegate != null) {
			return securityDelegate.readParameter(userName);
		}			
		return EMPTY;
	}
	
	/**
	 * Returns the last date the user changed the password if known.
	 * 
	 * 1 will force the user to change the password.
	 * 
	 * -1 is returned if last modified date is unknown.
	 * @param userName
	 * @return
	 */
	public long getLastModifiedDateForPassword(String userName) {
		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder sh = holders.get(i);
			if (sh.userName.equalsIgnoreCase(userName)) {
				return sh.lastModifiedDate;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the IP restriction of the first user found at the incoming level. An empty string is returned if no restriction was found.
	 * 
	 * @param level
	 * @return
	 */
	public String getIPRestriction(int level) {
		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder sh = holders.get(i);
			if (sh.level == level) {
				if (sh.allowedIp == null) {
					return EMPTY;
				} else {
					return sh.allowedIp;
				}
			}
		}
		
		return EMPTY;
	}    
	
	/**
	 * Returns the number of users who are configured at the incoming level.
	 * 
	 * @param level
	 * @return
	 */
	public int getUserCountForALevel(int level) {
		int count = 0;
		for (int i = 0; i < holders.size(); i++) {
			if (holders.get(i).level == level) {
				count ++;
			}
		}
		return count;
	}
	
	/**
	 * Adds a listener to the security even manager.
	 * @param sel
	 */
	public void addEventListeners(SecurityEventListener sel) {
		if (eventListeners == null) {
			eventListeners = new ArrayList<SecurityEventListener>();
		}
		eventListeners.add(sel);
	}
	
	/**
	 * Applies all registered event listeners and informs them about the event.
	 * @param event
	 * @param userName
	 */
	private void fireSecurityEvent(HttpServletRequest request, SecurityEventListener.SecurityEvent event, String userName) {

		if (eventListeners == null) {
			return;
		}
		
		for (SecurityEventListener sel : eventListeners) {
			sel.registerEvent(request, event, userName);
		}
		
	}
	
	/**
	 * Returns all user names configured.
	 * @return
	 */
	public String[] getAllUsers() {
		
		String users[] = new String[holders.size()];
		
		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder sh = holders.get(i);
			users[i] = sh.userName;
		}
		
		return users;
	}
    
   	/**
   	 * Returns the absolute file name of the security file.
   	 * 
   	 * @return
   	 */
   	public String getConfigFileName() {
   		return CONFIG_FILE;
   	}

	/**
	 * Ensures the public role exists and each user has the public role.
	 */
	public void ensurePublicRole() {
		
		// If no roles are enabled, there is no set up required
		if (!this.rolesEnabled) {
			return;
		}
		
		boolean updated = false;
		
		// Create the role if necessary
		if (getRoleLevel(PUBLIC_ROLE) == -1) {
			addRole(PUBLIC_ROLE, 0);
			updated = true;
		}
		
		for (int i = 0; i < holders.size(); i++) {
			SecurityHolder theHolder = holders.get(i);

			// Make sure each user has the public role
			List<RoleHolder> holders = getRolesForUser(theHolder.userName);
			boolean userHasPublic = false;
			
			for (int j = 0; j < holders.size(); j++) {
				if (holders.get(j).roleName.equals(PUBLIC_ROLE)) {
					userHasPublic = true;
					break;
				}
			}
			
			if (!userHasPublic) {
				UserRoleHolder uch = new UserRoleHolder();
				uch.roleName = PUBLIC_ROLE;
				uch.userName = theHolder.userName;
				userRoles.add(uch);
				updated = true;
			}
		}
		
		if (updated) {
			saveConfig();
		}
	}

	/**
	 * Checks for the first run and if so creates the userName, password combo.
	 * 
	 * @param userName
	 * @param password
	 * @param overWrite
	 * @return true if a new security file was created, false otherwise.
	 */
	public boolean initializeSecurity(String userName, String password, boolean overWrite) {
		
		File securityFile = new File(CONFIG_FILE);
		if (securityFile.exists() && overWrite) {
			securityFile.delete();
		}
		
		securityFile = new File(CONFIG_FILE);
		if (!securityFile.exists()) {
			addUser(userName, password, EMPTY, 1);
			saveConfig();
			return true;
		}
		
		return false;
		
	}
	
}
