package com.velronia.sradef.handlers;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.extractor.tests.AuditLog;
import com.velronia.x.cache.RequestKeyResolver;
import com.velronia.common.errors.ServiceException;
import com.velronia.common.errors.SettingsException;
import com.velronia.server2.AuthEntry;
import com.velronia.server2.TwoFactorManager;
import com.velronia.util.Base64Files;
import com.velronia.util.ClientAddress;
import com.velronia.util.FileEncryptor;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.LoginTracker;
import com.velronia.sradef.backup.PostLoginActions;
import com.velronia.sradef.config.ServerContext;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.config.UserRegistry;
import com.velronia.sradef.servlet.BaseHandler;
import unnamed.StringDecoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

public class LoginHandler extends BaseHandler 
{
	private static final String EMPTY = "";
	private static final String	delimiter = "^^^^^^^^";
	private static final String cryptKey = System.getProperty(StringDecoder.decode(""), FileUtil2.resolveDefault(StringDecoder.decode("")));

	/*
	 * @see com.velronia.sradef.servlet.BaseHandler#process()
	 */
	@Override
	public boolean process() 
	{
		String action = request.getParameter(StringDecoder.decode(""));

		// If this was a 'login check', we need to route data differently
		if (action != null && action.equals(StringDecoder.decode(""))) 
		{
			checkSession();
			return true;
		}

		login();
		return true;
	}
	
	/**
	 * Performs a Login for the user
	 * @return true when the request was handled
	 */
	private boolean login() 
	{
		String username = request.getParameter("uid");
		String password = request.getParameter("");
		
		// Take the user name from the alternative parameter when uid is missing
		if (request.getParameter(StringDecoder.decode("")) != null && username == null)
		{
			username = FileUtil2.decodeParameter(request.getParameter(StringDecoder.decode("")));
		}

		// Populate values from the session, if any provided in the session
		String base = ServerContext.getInstance().getBaseUrl();
		if (username == null && request.getSession().getAttribute("") != null)
		{
			username = ((RequestKeyResolver)request.getSession().getAttribute("")).getUserName();
			password = StringDecoder.decode("");
		}
		
		
		// Check if someone has sent us a token or token information escaped with the Base64 algorithm
		String t = request.getParameter(StringDecoder.decode(""));
		if (t != null)
		{
			if (username == null && password == null)
			{
				StringBuffer u = new StringBuffer();
				StringBuffer p = new StringBuffer();
				if (decodeToken(t, u, p))
				{
					username = u.toString();
					password = p.toString();
				}
			}
		}

		// Refuse the login when the audit log reports the limit reached for this client address
		boolean insane = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
		if (insane && AuditLog.getInstance().isLimitReached(ClientAddress.getClientAddress(request), false, 6))
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forwardToForm();
			LoggingFW.log(20000, this, StringDecoder.decode("")+ClientAddress.getClientAddress(request)+StringDecoder.decode(""));
			return true;
		}
		else
		{
			if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) && AuditLog.getInstance().isLimitReached(ClientAddress.getClientAddress(request), false, 5))
			{
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				forwardToForm();
				LoggingFW.log(20000, this, StringDecoder.decode("")+ClientAddress.getClientAddress(request)+StringDecoder.decode(""));
				return true;
			}
		}

		// Without a user name and a password, go back to the login form
		if ( (username == null) || (password == null) || (username.trim().length() == 0))
		{
			// Show Login form.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forwardToForm();
			return true;
		}
		else
		{
			username = username.toLowerCase().trim();

			// DEVELOPER DEBUG
			if (LoggingFW.isEnabled(StringDecoder.decode("")))
			{
				LoggingFW.log(10000, 
						  StringDecoder.decode(""), 
						  StringDecoder.decode("")+ClientAddress.getClientAddress(request)+StringDecoder.decode("")+username+StringDecoder.decode("")+StringDecoder.decode(""));
			}

			// An empty password is replaced by a random one unless the setting is enabled
			if ( (password.trim().length() == 0) && (!Settings.getInstance().isEnabled(StringDecoder.decode(""))))
			{
				password = FileUtils.randomString(10);
			}

			// Initialize the user registry
			boolean redirectPostLogin = UserRegistry.getInstance().initialize(EMPTY, StringDecoder.decode(""), false);
			
			// Reject the attempt when the login tracker blocks it
			int authMode;
			if (insane && LoginTracker.getInstance().isBlocked(request, username, password))
			{
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				forwardToForm();
				return true;
			}

			if ((authMode = UserRegistry.getInstance().authorize(username, password, request)) == -1)
			{
				// Record the failed attempt
				LoginTracker.getInstance().recordAttempt(request, username, password, false);

				// Sorry, there is a problem.
				String authMessage = (String) request.getAttribute("");
				if (authMessage == null)
				{
					authMessage = StringDecoder.decode("");
				}
				
				if (!Settings.getInstance().isEnabled(""))
				{
					authMessage = StringDecoder.decode("");
				}
				
				request.setAttribute(StringDecoder.decode(""), authMessage);
				forwardToForm();
				return true;
			}
			else
			{
				// Define the setting once if it is missing
				if (!Settings.getInstance().containsKey(""))
				{
					try
					{
						Settings.getInstance().define("", StringDecoder.decode(""), (short)4);
						Settings.getInstance().save();
					}
					catch (SettingsException e){}
				}
				
				boolean sessionMarked = request.getSession().getAttribute("") != null;
			
				
				// Optional two factor authentication
				if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) && !sessionMarked)
				{
					AuthEntry auth;
					if ((auth = TwoFactorManager.getInstance().findEntry(username)) == null && Settings.getInstance().isEnabled(""))
					{
						if (Settings.getInstance().isEnabled(""))
						{
							if (authMode == 1)
							{
								LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+username);
								request.getSession().setAttribute("", StringDecoder.decode(""));
							}
						}
						else
						{
							// Create an entry for users that have an address on file
							String email = TwoFactorManager.getInstance().getDirectory().findAddress(username);
							if (email != null)
							{
								auth = new AuthEntry();
								auth.setEnabled(true);
								auth.setAddress(email);
								auth.setType(AuthEntryType.LOGIN);
								auth.setUserName(username);
								TwoFactorManager.getInstance().addEntry(auth);
								TwoFactorManager.getInstance().save();
							}
						}
					}
					if (auth != null && auth.isEnabled() && auth.getTimestamp() < System.currentTimeMillis())
					{
						// Send the code
						TwoFactorManager.getInstance().sendCode(request, auth);

						// Warn user
						dispatcher.setState(Dispatcher.TWOFACTOR);
						request.getSession().setAttribute(StringDecoder.decode(""), auth.getUserId());
						request.getSession().setAttribute(StringDecoder.decode(""), auth.getAddress());
						LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+username+StringDecoder.decode("")+auth.getAddress()+StringDecoder.decode("")+auth.getUserId());
					}
				}

				return processLogin(redirectPostLogin, authMode, username, password, base);
			}
		}
	}
	
	/**
	 * Allows caller to continue with the login, potentially after two factor verification.
	 * @param redirectPostLogin 
	 * @param authMode
	 * @param username
	 * @param password
	 * @param base
	 * @return true when the request was handled
	 */
	public boolean processLogin(boolean redirectPostLogin, int authMode, String username, String password, String base)
	{
		dispatcher.setUser(username);

		// While a second factor is pending, keep the values in the session and show the view
		if (!(dispatcher.getState() == Dispatcher.TWOFACTOR || dispatcher.getState() == Dispatcher.LOGINSCHECK))
		{
			dispatcher.setAuthMode(authMode);
			
			// Record the successful attempt
			LoginTracker.getInstance().recordAttempt(request, username, password, true);
			
			recreateSession();
            
			request.getSession().setAttribute("", username);
			request.getSession().setAttribute("", authMode);
            
			if (redirectPostLogin)
			{
				request.setAttribute(StringDecoder.decode(""), "");
				redirectTo(StringDecoder.decode(""));
				return true;
			}
            
			dispatcher.checkRedirect(request);

			// Execute additional post login actions
			if (PostLoginActions.getInstance().handle(this.dispatcher, request, response))
			{
				return true;
			}
            
			// Determine the redirect target
			String target;
			if ((target = (String)request.getSession().getAttribute(StringDecoder.decode(""))) == null)
			{
				if ((target = request.getParameter("")) == null || !isLocalTarget(target, base))
				{
					target = base + StringDecoder.decode("") + Settings.getInstance().getValue(StringDecoder.decode(""), EMPTY);
				}
			}
			
			if (request.getSession().getAttribute("") != null && request.getSession().getAttribute("").equals(StringDecoder.decode("")))
			{
				target = base + StringDecoder.decode("");
			}
			LoggingFW.log(10000, this, StringDecoder.decode("")+(target != null ? target : StringDecoder.decode("")));
			
			// Redirect
			try
			{
				if (target.endsWith(StringDecoder.decode("")))
				{
					target = StringDecoder.decode("");
				}
				response.sendRedirect(target);
				
			}
			catch (IOException e)
			{
				LoggingFW.log(30000, this, e.getMessage());
			}
            
			return true;
		}
		else
		{
			request.getSession().setAttribute(StringDecoder.decode(""), username);
			request.getSession().setAttribute(StringDecoder.decode(""), password);
			request.getSession().setAttribute(StringDecoder.decode(""), EMPTY+authMode);
			request.getSession().setAttribute(StringDecoder.decode(""), EMPTY+base);
			request.getSession().setAttribute(StringDecoder.decode(""), EMPTY+redirectPostLogin);
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+ username);
			forwardToView();
			return true;
		}

	}

    /**
     * Encrypts the token and applies Base64 and URL encoding.
     * @param username
     * @param password
     * @param expiration
     * @return the encoded token
     * @throws ServiceException
     */
	public static String encodeToken(String username, String password, long expiration) throws ServiceException
	{
		String bnew = FileEncryptor.encryptWithKey(username + delimiter + password + delimiter + expiration, cryptKey);
		String finl = StringDecoder.decode("");
		try
		{
			finl = new String(Base64Files.encode(bnew.getBytes("")));
			finl = URLEncoder.encode(finl, "");
		}
		catch (UnsupportedEncodingException e){}
		
		return finl;
	}
    
    /**
     * Decodes the encoded token.
     * @param t
     * @param username
     * @param password
     * @return true when the token is valid and not expired
     */
	private static boolean decodeToken(String t, StringBuffer username, StringBuffer password)
	{
		if (t == null || t.isEmpty())
		{
			return false;
		}

		try
		{
			t = new String(Base64Files.decode(t.toCharArray()), "");
			String bnew = FileEncryptor.decryptWithKey(t, cryptKey);
			Tokenizer st = new Tokenizer(bnew, delimiter);

			if (st.countTokens() == 3)
			{
				// An expiration of -1 never expires
				long expiration = Long.parseLong(st.getToken(2));
				if ((expiration <= 0 || expiration <= System.currentTimeMillis()) && expiration != -1)
				{
					return false;
				}
				username.append(st.getToken(0));
				password.append(st.getToken(1));
				return true;
			}
		}
		catch (Exception e)
		{
			LoggingFW.log(10000, StringDecoder.decode(""), e.getMessage());
		}
		return false;
	}
	
	private boolean checkSession()
	{
		String username = (String)request.getSession().getAttribute(StringDecoder.decode(""));
		String password = (String)request.getSession().getAttribute(StringDecoder.decode(""));
		String authMode = (String)request.getSession().getAttribute(StringDecoder.decode(""));
		String target = (String)request.getSession().getAttribute(StringDecoder.decode(""));
		String redirect = (String)request.getSession().getAttribute(StringDecoder.decode(""));
		
		if (username == null || password == null || authMode == null || target == null || redirect == null)
		{
			login();
			return true;
		}
		
		// Otherwise, continue
		String answer = request.getParameter(StringDecoder.decode(""));
		if (answer != null )
		{
			if (TwoFactorManager.getInstance().verifyCode(request, username, answer))
			{
				LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+ username);
				this.dispatcher.setState(Dispatcher.TWOFACTOR_VERIFIED);
				// The password kept for the two factor step is not needed any more
				request.getSession().removeAttribute(StringDecoder.decode(""));
				return processLogin(redirect.equalsIgnoreCase(StringDecoder.decode("")), Integer.parseInt(authMode), username, password, target);
			}
			else
			{
				LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+ username);
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				forwardToView();
				return true;
			}
		}
		else
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+ username);
			forwardToView();
			return true;
		}
	}
	
	private static boolean isLocalTarget(String target, String base)
	{
		if (target.indexOf('\\') >= 0)
		{
			return false;
		}
		if (base != null && base.length() > 0 && target.startsWith(base))
		{
			if (target.length() == base.length() || base.endsWith("/"))
			{
				return true;
			}
			char next = target.charAt(base.length());
			return next == '/' || next == '?' || next == '#';
		}
		try
		{
			URI uri = new URI(target);
			return uri.getScheme() == null && uri.getRawAuthority() == null && !target.startsWith("//");
		}
		catch (URISyntaxException e)
		{
			return false;
		}
	}
	
	private void forwardToForm()
	{
		
		if (dispatcher.checkRedirect(request))
		{
			redirectTo(StringDecoder.decode(""));
		}
		else
		{
			redirectTo(StringDecoder.decode(""));
		}
	}
	
	private void forwardToView()
	{
		
		if (dispatcher.checkRedirect(request))
		{
			redirectTo(StringDecoder.decode(""));
		}
		else
		{
			redirectTo(StringDecoder.decode(""));
		}
	}
	
	private void recreateSession()
	{
		Enumeration each = request.getSession().getAttributeNames();
		Hashtable tabel = new Hashtable();

		while (each.hasMoreElements())
		{
			String name = (String)each.nextElement();
			tabel.put(name, request.getSession().getAttribute(name));
			LoggingFW.log(10000, this, StringDecoder.decode("")+name);
		}

		// Now invalidate session and repopulate it
		request.getSession().invalidate();
		each = tabel.keys();
		while (each.hasMoreElements())
		{
			String name = (String)each.nextElement();
			request.getSession().setAttribute(name, tabel.get(name));

			LoggingFW.log(10000, this, StringDecoder.decode("")+name);
		}
	}
}
