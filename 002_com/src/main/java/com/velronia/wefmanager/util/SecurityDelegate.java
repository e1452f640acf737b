package com.velronia.wefmanager.util;

import com.velronia.commons.ldap.LdapClientFactory;
import com.velronia.commons.ldap.LdapCommunication;
import com.velronia.commons.ldap.LdapConnector;
import com.velronia.commons.ldap.LdapUser;
import com.velronia.commons.oauth.OAuthUser;
import com.velronia.commons.security.MappedDriveManager;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.BitUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityEventListener;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.web.Validator;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.coyote.Constants;

/**
 * Security delegate that authenticates users of OAuth sessions and users
 * of Active Directory / LDAP, creating internal users on first login.
 */
public class SecurityDelegate implements Validator, SecurityEventListener {

   private static final String LOG_TAG = "SynaManSecurityDelegate";
   
   public static final String EMPTY = "";
   
   public static final String UNKNOWN = "Unknown";   

   private static final String ALLOWED_USERS_FILE ="AllowedADUsers.txt";
   
   
   /**
    * Update mapped drives with credentials. Nothing happens if
    * allowMappedDrives is off in AppConfig; if flag bit 32 or 64 is set,
    * the mappings are disabled instead of being updated.
    * @param userName the current login.
    * @param password current password.
    */
   private void updateMappedDrives(String userName, String password) {
      // Not enabled? Ignore...
      if (!AppConfig.getInstance().getBooleanValue("allowMappedDrives")) {
         return;
      }
      if (BitUtils.hasBits(AppConfig.getInstance().getLongValue("flags", 0L), 32L)
            || BitUtils.hasBits(AppConfig.getInstance().getLongValue("flags", 0L), 64L)) {
         MappedDriveManager.getInstance().disableMappings();
      }
      else {
         MappedDriveManager.getInstance().prepareMappings();
         MappedDriveManager.getInstance().mapDrives(userName, password);
      }
   }
   
   /**
    * Authenticate the given user with the given set of LDAP settings
    * @param userName the name of the user being authenticated
    * @param password the password to be verified
    * @param settings specific LDAP settings
    * @return true if the user is authenticated and false otherwise
    */
   private boolean authenticateAdUser(String userName, String password, LdapSettings settings) {
      // Check license
      if (LicBean.getInstance().getLicType() < 3) {
         return false;
      }
      
      // Active directory settings have not been configured
      if (!AppConfig.getInstance().getBooleanValue("adEnabled")) {
         return false;
      }

      LoggingFW.log(10000, LOG_TAG, unnamed.M.B("") + settings.toString());
      
      // Check whether this user is allowed or not
      File file = new File(StaticConfig.getInstance().getConfigFolder(), ALLOWED_USERS_FILE);
      if (file.exists()) {
         // Get list of allowed users
         final Set<String> allowedUsers = new HashSet<String>();
         if (FileUtils.readLinesInto(allowedUsers, file, true)) {
            if (!allowedUsers.contains(userName.toLowerCase())) {
               LoggingFW.log(20000, this, unnamed.M.B("") + userName + unnamed.M.B("") + ALLOWED_USERS_FILE + unnamed.M.B(""));
               return false;
            }
         }
      }
      
      // User is part of allowed list. Ok, authenticate with LDAP...
      LdapConnector client;
      if (settings.ldapType != null && !settings.ldapType.isEmpty() && !settings.ldapType.equalsIgnoreCase(unnamed.M.B(""))) {
         // Generic LDAP
         client = LdapClientFactory.getInstance().getConnector(LdapClientFactory.LdapType.ltGeneric);
         LdapCommunication comm = (LdapCommunication)client; 
         comm.configure(settings.userNameAttr, settings.userRdnAttr, settings.uoFilter);
         
      }
      else {
         // Active Directory
         client = LdapClientFactory.getInstance().getConnector(LdapClientFactory.LdapType.ltExchange);
      }
      // a simple bind without a password is an anonymous one and proves nothing
      if (password == null || password.isEmpty()) {
         return false;
      }
      LdapUser ldapUser = client.findUser(userName, password, settings.domain, settings.host, settings.baseDn);
      if (ldapUser == null) {
         return false;
      }
      
      // Authenticated. Is this user member of the specified group?
      boolean memberOfGroup = false;
      
      // No group filtering
      if (settings.memberOf == null || settings.memberOf.isEmpty()) {
         memberOfGroup = true;
      }
      else {
         // Try to check whether the user is member of the configured group
         if (ldapUser.getGroups().size() > 0) {
            String[] groups = settings.memberOf.split(unnamed.M.B(""));
            for (String group : groups) {
               for (String entry : ldapUser.getGroups()) {
                  if (group.trim().equalsIgnoreCase(entry)) {
                     memberOfGroup = true;
                  }
               }
            }
         }
      }
      
      if (!memberOfGroup) {
         LoggingFW.log(20000, this, unnamed.M.B("") + userName + unnamed.M.B("") + settings.memberOf + unnamed.M.B(""));
         return false;
      }
      
      // Valid user and member of allowed group. Should we create this user or not?
      String emailAddr = ldapUser.getMail();
      return ensureUserExists(userName, ldapUser.getDisplayName(), emailAddr);
   }

   /**
    * Creates internal user named <i>userName</i> if it does not already exist. 
    * @param userName the login of the user
    * @param fullName the name stored for a new user
    * @param emailAddr the e-mail address stored for a new user
    * @return false if the user does not exist and can not be added, true otherwise
    */
   private boolean ensureUserExists(String userName, String fullName, String emailAddr) {
      // Should we create this user or not?
      UserHolder user = UserManager.getInstance().fetchUserByLogin(userName);
      if (user == null) {
         // Check whether we can add new user now or not?
         if (UserManager.getInstance().isMaxUsersReached()) {
            LoggingFW.log(40000, this, unnamed.M.B("") + userName);
            return false;
         }
         
         // Allowed. Add first then login...
         LoggingFW.log(20000, this, unnamed.M.B("") + emailAddr);

         // Check whether we are supposed to create encrypted folders for new users
         String canonicalPath = UserManager.getInstance().calculateHomeDirectoryPath(userName, true);
         String encryptionKey = unnamed.M.B("");
         if (AppConfig.getInstance().isConfigured("")) {
            encryptionKey = AppConfig.getInstance().getStringValue("");  
         }

         boolean useEncryptedFolders = System.getProperty("home.folder.encrypted.by.default", "false").equals(unnamed.M.B(""));
         boolean useRecyclingBins = System.getProperty("recycling.bin.enabled.for.new.users.and.folders", unnamed.M.B("")).equals(unnamed.M.B(""));
         UserManager.getInstance().addOrModifyUser(fullName, userName, userName, "", "" , emailAddr, 0, canonicalPath, encryptionKey, useEncryptedFolders, useRecyclingBins, 0);
         UserManager.getInstance().save();
      } 
      return true;
   }

   @Override
   public void registerEvent(HttpServletRequest request, SecurityEvent event, String username) {
      try {
         if (event == SecurityEvent.passwordChanged && request != null) {
            SecurityEventMailer.getInstance().sendTestMail(ClientAddressResolver.getClientIp(request), username);
         }
      }
      catch (Throwable th) {
         LoggingFW.log(40000, this, unnamed.M.B("") + th.getMessage());
      }
   }

   /* (non-Javadoc)
    * @see com.velronia.sradef.web.Validator#validateRequest(java.lang.String, java.lang.String, java.lang.String, javax.servlet.http.HttpServletRequest)
    */
   @Override
   public int validateRequest(String userName, String password, String realm, HttpServletRequest req) {

      // OAuth user stored in the session
      if (req.getSession().getAttribute("sv_OAuthUser") != null) {
         OAuthUser data = (OAuthUser)req.getSession().getAttribute("sv_OAuthUser");
         if (ensureUserExists(data.getLoginName(), data.getFullName(), data.getEmail())) {
            UserHolder holder =  UserManager.getInstance().fetchUserByLogin(data.getLoginName());
            if (holder != null) {
               // Granting at least level 1
               return (holder.getLevel() <= 1 ? 1 : holder.getLevel());
            }
            LoggingFW.log(40000, this, unnamed.M.B(""));
            // Granting at least level 1
            return 1;
         }
         else {
            return -1;
         }
      }
      else {
         LdapSettings settings = new LdapSettings();
         settings.host = AppConfig.getInstance().getStringValue("adHost");
         settings.domain = AppConfig.getInstance().getStringValue("adDomain");
         settings.baseDn = AppConfig.getInstance().getStringValue("");
         settings.memberOf = AppConfig.getInstance().getStringValue("adMemberOf");
         settings.ldapType = AppConfig.getInstance().getStringValue("ldapType");
         settings.userRdnAttr = AppConfig.getInstance().getStringValue("ldapUserRDNAttr");
         settings.uoFilter = AppConfig.getInstance().getStringValue("ldapUOFilter");
         settings.userNameAttr = AppConfig.getInstance().getStringValue("ldapUserNameAttr");
         
         final String password2;
         if (req.getCharacterEncoding() == null && System.getProperty("convert.pwd.to.utf8.for.ldap", unnamed.M.B("")).equals(unnamed.M.B(""))) {
            // Default character encoding is ISO-8859-1
            password2 = convertPasswordToUtf8(password);
         }
         else {
            password2 = password;
         }
         
         // Authenticate with AD
         if (authenticateAdUser(userName, password2, settings)) {
            updateMappedDrives(userName, password2);
            return 1;
         }
         else {
            // AD authentication failed for the given settings. Is there any saved setting?
            if (LdapSettingsStore.configFileExists()) {
               LdapSettingsStore store = new LdapSettingsStore();
               List<LdapSettings> entries = store.loadEntries();
               for (LdapSettings settings2 : entries) {
                  if (authenticateAdUser(userName, password2, settings2)) {
                     updateMappedDrives(userName, password2);
                     return 1;
                  }
               }
            }
         }
      }
      return -1;
   }

   /* (non-Javadoc)
    * @see com.velronia.sradef.web.Validator#resolveVariable(java.lang.String)
    */
   @Override
   public String resolveVariable(String varName) {
      return UNKNOWN;
   }

   /* (non-Javadoc)
    * @see com.velronia.sradef.web.Validator#readParameter(java.lang.String)
    */
   @Override
   public String readParameter(String parameterName) {
      return EMPTY;
   }

   /**
    * Re-decodes a password read with the default body charset as UTF-8
    * @param password the password to convert
    * @return the converted password, or the given one if UTF-8 is not supported
    */
   protected String convertPasswordToUtf8(String password) {
      try {
         byte[] bytesFromLatin1 = password.getBytes(Constants.DEFAULT_BODY_CHARSET);
         return new String(bytesFromLatin1, "UTF-8");
      }
      catch (UnsupportedEncodingException ue) {
         return password;
      }
   }
}
