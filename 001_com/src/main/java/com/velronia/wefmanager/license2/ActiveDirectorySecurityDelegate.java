/*
 * Authenticates web logins against a directory server and reacts to completed logins. checkRequest
 * first accepts a session that already carries an OAuth user, creating its local account if needed
 * and returning that account's type. Otherwise it builds a directory entry from Settings and tries
 * it, then tries each entry from AdditionalAdConfig, and maps drives on the first success.
 * isUserAllowed checks the license level, the enabled switch, an optional allowed-users file and
 * group membership, then calls ensureUserExists, which creates a local account and home folder on
 * first login. handle sends an alert mail only at the after-login stage.
 */
package com.velronia.wefmanager.license2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.security.MappedDriveManager;
import com.velronia.x.cache.RequestKeyResolver;
import com.velronia.ldap.Connector2;
import com.velronia.ldap.DirectoryEntry2;
import com.velronia.ldap.LdapDirectory2;
import com.velronia.ldap.ProviderFactory;
import com.velronia.util.BitMask;
import com.velronia.util.ClientAddress;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.FileUtils;
import com.velronia.sradef.config.Handler;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.web2.FailureReasonResolver;
import com.velronia.wefmanager.actions.ProviderType;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheFolder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.coyote.Constants;

import unnamed.StringDecoder;

public class ActiveDirectorySecurityDelegate implements FailureReasonResolver, Handler {
	public static final String unknownLabel = "Unknown";
	private static final String DELEGATE_LOG_NAME = "SynaManSecurityDelegate";
	private static final String ALLOWED_USERS_FILE_NAME = "AllowedADUsers.txt";
	public static final String EMPTY_STRING = "";

	/**
	 * Both FailureReasonResolver methods return fixed values, so this delegate reports no expected
	 * value and no value name.
	 */
	@Override
	public String resolveExpected(String exp) {
		return EMPTY_STRING;
	}
	@Override
	public String resolveValueName(String v) {
		return unknownLabel;
	}
	/**
	 * Returns 1, or a higher account type, when the user is accepted and -1 when refused. arg0
	 * serves as the login name and arg1 as the password.
	 */
	@Override
	public int checkRequest(String arg0, String arg1, String arg2, HttpServletRequest req) {
		// If the user has already logged in as OAuth user, skip 
		if (req.getSession().getAttribute("sv_OAuthUser") != null) {
			RequestKeyResolver hr = (RequestKeyResolver) req.getSession().getAttribute("sv_OAuthUser");
			// The OAuth session object supplies the key, realm and user. The login is refused only
			// when no account exists yet and the account limit blocks creating one.
			if (!ensureUserExists(hr.getDefaultKey(), hr.getRealm(), hr.getUser()))
				return -1;

			CacheFolder i = AccountManager.getInstance().getAccount(hr.getDefaultKey());
			if (i != null) {
				// Types at or below 1 are raised to 1, so a type of 0 returns 1 while a type of 3
				// returns 3.
				return i.getType() > 1 ? i.getType() : 1;
			}
			// An account that still cannot be found after ensureUserExists is logged as an error,
			// but the login is accepted with type 1.
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return 1;
		}
		
		// The primary directory settings come from the global Settings; entries from the
		// additional configuration are tried only after this one refuses the user.
		AdConfigEntry ce = new AdConfigEntry();
		ce.host = Settings.getInstance().getString("adHost");
		ce.domain = Settings.getInstance().getString("adDomain");
		ce.baseDn = Settings.getInstance().getString("");
		ce.memberOf = Settings.getInstance().getString("adMemberOf");		
		ce.ldapType = Settings.getInstance().getString("ldapType");
		ce.rdnAttr = Settings.getInstance().getString("ldapUserRDNAttr");
		ce.uoFilter = Settings.getInstance().getString("ldapUOFilter");
		ce.userNameAttr = Settings.getInstance().getString("ldapUserNameAttr");
		
		// When the request has no charset, a system property can have the password re-decoded as
		// UTF-8 before it is used for the directory bind.
		if (req.getCharacterEncoding() == null && System.getProperty("convert.pwd.to.utf8.for.ldap", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			arg1 = toUtf8(arg1);
		}
		
		// Drives are mapped with the login name and password only after a check has succeeded.
		if (isUserAllowed(arg0, arg1, ce)) {
			mountMappedDrives(arg0, arg1);
			return 1;
		}

		if (AdditionalAdConfig.configExists()) {
			AdditionalAdConfig ace = new AdditionalAdConfig();
			// Entries are tried in file order and the first one that accepts the user wins; if
			// none does, the login is refused.
			for (AdConfigEntry ace1: ace.loadEntries()) {
				if (isUserAllowed(arg0, arg1, ace1)) {
					mountMappedDrives(arg0, arg1);
					return 1;
				}
			}
				
			return -1;
		}
		return -1;
	}
	
	@Override
	public void handle(HttpServletRequest req, Stage stage, String action) {
		// Every Throwable, including a failed mail send, is caught and logged, so alerting cannot
		// break the login flow.
		try {
			if (stage != Stage.AFTER_LOGIN || req == null) {
				return;
			}
			AlertManager.getInstance().sendMailTo(ClientAddress.getClientAddress(req), action);
		}
		catch(Throwable e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		
	}	
	
	/**
	 * Takes the bytes of the string in the container's default body charset and reads them back as
	 * UTF-8; if the charset is unsupported, the input is returned unchanged.
	 */
	protected String toUtf8(String str) {
		try {
			return new String(str.getBytes(Constants.DEFAULT_BODY_CHARSET), "UTF-8");	
		}
		catch(UnsupportedEncodingException uee) {
			return str;
		}
	}	

	/**
	 * Creates a local account only when none exists under arg0. Returns false only when the
	 * account limit blocks that creation, and true otherwise, including when the account already
	 * exists.
	 */
	private boolean ensureUserExists(String arg0, String arg1, String realm) {
		if (AccountManager.getInstance().getAccount(arg0) == null) {
			if (AccountManager.getInstance().isLimitReached()) {
				LoggingFW.log(40000,this, new StringBuilder(StringDecoder.decode("")).append(arg0).toString());
					return false;
			}
			
			LoggingFW.log(20000,this, new StringBuilder(StringDecoder.decode("")).append(realm).toString());
			
			// The home directory is created before the user is added, and the account list is
			// saved right after the add.
			String homePath = AccountManager.getInstance().createHomeDir(arg0, true);
			String defaultPath = StringDecoder.decode("");
			if (Settings.getInstance().containsKey("")) {
				defaultPath = Settings.getInstance().getString("");
			}
						
			// Home folder encryption and the recycle bin for the new account are both set from JVM
			// system properties.
			boolean homeFolderEncrypted = System.getProperty("home.folder.encrypted.by.default", "false").equals(StringDecoder.decode(""));
			boolean recycleBinEnabled = System.getProperty("recycling.bin.enabled.for.new.users.and.folders", StringDecoder.decode("")).equals(StringDecoder.decode(""));
						
			AccountManager.getInstance().addUser(arg1, arg0, arg0, "", "", realm, 0, homePath, defaultPath, homeFolderEncrypted, recycleBinEnabled, 0);
			AccountManager.getInstance().save();
		}
		return true;
	}	
	
	/**
	 * The cheap checks come first: a license level below 3 or directory login switched off refuses
	 * the user without contacting any server.
	 */
	private boolean isUserAllowed(String arg0, String arg1, AdConfigEntry ce) {		
		if (LicenseLimits.getInstance().getLevel() < 3) {
			return false;
		}
		
		if (!Settings.getInstance().getBoolean("adEnabled")) {
			return false;
		}
		
		LoggingFW.log(10000, DELEGATE_LOG_NAME, new StringBuilder(StringDecoder.decode("")).append(ce.toString()).toString());
		
		// Check if the users are restricted
		final File allowedFile = new File(StaticConfig.getInstance().getConfigFolder(), ALLOWED_USERS_FILE_NAME);
		// When the allowed-users file exists and reads successfully, the lower-cased login name
		// must appear in it. If the read fails, this restriction is skipped.
		if (allowedFile.exists()) {
			HashSet<String> userSet = new HashSet<String>(); 
			
			if (FileUtil2.readLines(userSet, allowedFile, true)) {
				if(!userSet.contains(arg0.toLowerCase())) {
					LoggingFW.log(20000,this, new StringBuilder(StringDecoder.decode("")).append(arg0).append(StringDecoder.decode("")).append(ALLOWED_USERS_FILE_NAME).append(StringDecoder.decode("")).toString());
					return false;
				}
			}
		}		
		
		Connector2 provider;
		// A non-empty ldapType other than one fixed value selects the custom LDAP provider,
		// configured with the entry's attribute names; otherwise the default provider is used.
		if (ce.ldapType != null && !ce.ldapType.isEmpty() && !ce.ldapType.equalsIgnoreCase(StringDecoder.decode(""))) {
			LdapDirectory2 ldap = (LdapDirectory2) ProviderFactory.getInstance().getProvider(ProviderType.CUSTOM);
			ldap.configure(ce.userNameAttr, ce.rdnAttr, ce.uoFilter);
			provider = ldap;
		}
		else {
			provider = ProviderFactory.getInstance().getProvider(ProviderType.DEFAULT);
		}
		
		// a simple bind without a password is an anonymous one and proves nothing
		if (arg1 == null || arg1.isEmpty()) {
			return false;
		}
		// A null result refuses the login.
		DirectoryEntry2 de = provider.findUser(arg0, arg1, ce.domain, ce.host, ce.baseDn);
		if (de == null) {
			return false;
		}
		
		// memberOf may hold several group DNs. The user passes if any trimmed DN equals one of the
		// user's groups, ignoring case, so a user with no groups always fails while memberOf is
		// set.
		if (ce.memberOf != null && !ce.memberOf.isEmpty()) {
			boolean found = false;
			if (de.getGroups().size() > 0) {
				for(String dn : ce.memberOf.split(StringDecoder.decode(""))) {
					for (String userGroup : de.getGroups()) {
						if (dn.trim().equalsIgnoreCase(userGroup)) {
							found = true;
						}
					}
				}
			}
			if (!found) {
				LoggingFW.log(20000,this, new StringBuilder(StringDecoder.decode("")).append(arg0).append(StringDecoder.decode("")).append(ce.memberOf).append(StringDecoder.decode("")).toString());
				return false;
			}
		}
						
		// The realm and password stored for a new local account come from the directory entry, not
		// from the request.
		String realm = de.getDomain();
		String pwd = de.getPassword();
				
		return ensureUserExists(arg0, pwd, realm);
	}
	
	/**
	 * Returns at once when mapped drives are not allowed. Flag bit 32 or 64 in the flags setting
	 * turns mappings off instead of mapping: flags 32 or 96 disables them, while flags 16 maps the
	 * user's drives.
	 */
	private void mountMappedDrives(String username, String password) {
		if(!Settings.getInstance().getBoolean("allowMappedDrives")) {
			return;
		}
		
		long optionsLong = Settings.getInstance().getLong("flags", 0L);
		if(BitMask.hasAllLongBits(optionsLong, 32L) || BitMask.hasAllLongBits(optionsLong, 64L)) {
			MappedDriveManager.getInstance().disableMappings();
			return;
		}

		MappedDriveManager.getInstance().prepareMappings();
		MappedDriveManager.getInstance().mapDrives(username, password);
	}	
}
