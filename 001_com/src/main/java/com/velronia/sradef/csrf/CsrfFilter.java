package com.velronia.sradef.csrf;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.ServletHelperRegistry;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil2;

import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.apache.catalina.filters.CsrfPreventionFilter;
import org.apache.catalina.filters.FilterBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

import unnamed.StringDecoder;

public class CsrfFilter extends FilterBase {

	private static final Log logger = LogFactory.getLog(CsrfPreventionFilter.class);

	/**
	 * Name of the Random class used for generating nonces
	 */
	protected String randomClassName = SecureRandom.class.getName();

	/**
	 * The HTTP status code sent when a request is rejected. Default is 403.
	 */
	protected int errorStatus = 403;

	/**
	 * Entry points that are excluded from the nonce check for unauthenticated requests. They will still have a nonce
	 * added to them.
	 */
	protected final Set<String> exemptPaths = new HashSet<String>();;

	/**
	 * The number of nonces to cache per session. Default is 5.
	 */
	protected int nonceCacheSize = 5;

	/**
	 * The Random instance used for generating nonces. Created in init().
	 */
	protected Random random = null;

	public CsrfFilter() {
		super();
	}

	public void setNonceCacheSize(int nonceCacheSize) {
		this.nonceCacheSize = nonceCacheSize;
	}

	/**
	 * Returns the HTTP status code that will be used when the CsrfFilter rejects a request.
	 * 
	 * @return the HTTP status code.
	 */
	public int getErrorStatus() {
		return errorStatus;
	}

	@Override
	protected Log getLogger() {
		return logger;
	}

	/**
	 * Establish the initialization parameters for this Filter
	 *
	 * @param filterConfig The filter configuration
	 * 
	 * @exception ServletException if the random number generator class cannot be instantiated
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);

		if (exemptPaths.isEmpty()) {
			String value = filterConfig.getInitParameter(StringDecoder.decode(""));
			if (value != null) {
				System.out.println(StringDecoder.decode(""));
				addExemptPaths(value);
			}
		}

		try {
			Class clazz = Class.forName(randomClassName);
			random = (Random) clazz.newInstance();
		} catch (ClassNotFoundException e) {
			throw new ServletException(sm.getString(StringDecoder.decode(""), randomClassName), e);
		} catch (InstantiationException e) {
			throw new ServletException(sm.getString(StringDecoder.decode(""), randomClassName), e);
		} catch (IllegalAccessException e) {
			throw new ServletException(sm.getString(StringDecoder.decode(""), randomClassName), e);
		}
	}

	public void setRandomClassName(String randomClassName) {
		this.randomClassName = randomClassName;
	}

	public void addExemptPaths(String exemptPaths) {
		String[] entryPoints = exemptPaths.split(StringDecoder.decode(""));
		for (String entryPoint : entryPoints) {
			this.exemptPaths.add(entryPoint.trim());
		}
	}

	/**
	 * Perform the check for the provided request and reject it if the nonce is missed or invalid.
	 */
	@Override
	public void doFilter(ServletRequest servletReq, ServletResponse servletResp, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest request = null;
		HttpServletResponse response = null;
		boolean doIt = false;

		if (servletReq instanceof HttpServletRequest && servletResp instanceof HttpServletResponse) {
			request = (HttpServletRequest) servletReq;
			response = (HttpServletResponse) servletResp;
			doIt = true;
		}

		if ( ! System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode(""))) {
			doIt = false;
		}

		if (doIt) {   // No point doing the check if it is disabled
			String headerValue = request.getHeader(StringDecoder.decode(""));
			if (headerValue != null && CaseInsensitiveSet.getInstance().containsValue(headerValue)) {
				doIt = false;
			}
		}

		if (doIt && servletReq.getParameter(StringDecoder.decode("")) != null) {
			long time = FileUtil2.parseLongOrDefault(servletReq.getParameter(StringDecoder.decode("")), 0);
			doIt = (System.currentTimeMillis() - (30 * 60 * 1000)) > time; // Continue if more than half an hour has elapsed, otherwise allow it
		}

		if (doIt) {

			String route = request.getParameter(StringDecoder.decode(""));

			boolean isAuth = ServletHelperRegistry.getInstance().requiresAuth(route);
			boolean isAllowed = false;    // If allowed then do not require nonce in request

			if ( route == null ) {
				isAllowed = true;
			} else {
				int ret = ServletHelperRegistry.getInstance().checkRoute(route);
				if (ret == -1 || ret == 1) {
					// These route results do not require a nonce
					isAllowed = true;
				}
			}

			// Requests that need no authentication and use the configured method may target an exempt path
			if ( ! isAuth && StringDecoder.decode("").equals(request.getMethod())) {
				// Check the exclude path
				String servletPath = request.getServletPath();
				if (request.getPathInfo() != null) {
					servletPath += request.getPathInfo();
				}
				if (exemptPaths.contains(servletPath)) {
					isAllowed = true;
				}
			}

			HttpSession session = request.getSession(false);
			@SuppressWarnings("unchecked")
			NonceStore<String> nonceStore = (session == null) ?
					null : (NonceStore<String>) session.getAttribute(StringDecoder.decode(""));

			if ( ! isAllowed) {
				// Not allowed script, so check that the send nonce is ok
				String requestNonce = request.getParameter(StringDecoder.decode(""));

				if (requestNonce == null || nonceStore == null || ! nonceStore.containsNonce(requestNonce)) {

					StringBuffer buffer = new StringBuffer();
					for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
						String key = (String) e.nextElement();
						String value = request.getParameter(key);
						buffer.append(key).append(StringDecoder.decode("")).append(value).append("\r\n");
					}
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
					LoggingFW.log(30000, StringDecoder.decode(""), StringDecoder.decode("") +
							ClientAddressResolver.getClientIp((HttpServletRequest)servletReq) + StringDecoder.decode("") +
							buffer.toString());

					response.sendError(errorStatus);
					return;
				}
			}

			if (nonceStore == null) {
				nonceStore = new NonceStore<String>(nonceCacheSize);
				if (session == null) {
					session = request.getSession(true);
				}
				session.setAttribute(StringDecoder.decode(""), nonceStore);
			}

			// Generate a nonce and return it to the user. It becomes a known nonce.
			String newToken = generateNonce();
			nonceStore.addNonce(newToken);

			servletResp = new HttpServletResponseWrapper(response) {
				private final String nonce;

				{
					nonce = newToken;   // Nonce appended to every encoded URL of this response
				}

				@Override
				public String encodeURL(String url) {
					return appendNonce(super.encodeURL(url));
				}

				@Deprecated
				public String encodeUrl(String url) {
					return encodeURL(url);
				}

				private String appendNonce(String url) {
					if (url == null || nonce == null) {
						return url;
					}

					String frag = "";
					String uri;
					String query = "";

					uri = url;
					int i = uri.indexOf('#');
					if (i >= 0) {
						frag = uri.substring(i);
						uri = uri.substring(0, i);
					}

					i = uri.indexOf('?');
					if (i >= 0) {
						query = uri.substring(i);
						uri = uri.substring(0, i);
					}

					StringBuilder newUrl = new StringBuilder(uri);
					if (query.length() > 0) {
						newUrl.append(query);
						newUrl.append('&');
					} else {
						newUrl.append('?');
					}
					newUrl.append(StringDecoder.decode(""));
					newUrl.append('=');
					newUrl.append(nonce);
					newUrl.append(frag);

					return newUrl.toString();
				}

				@Override
				public String encodeRedirectURL(String url) {
					return appendNonce(super.encodeRedirectURL(url));
				}

				@Deprecated
				public String encodeRedirectUrl(String url) {
					return encodeRedirectURL(url);
				}
			};
		}

		chain.doFilter(servletReq, servletResp);
	}

	@Override
	protected boolean isConfigProblemFatal() {
		return false;
	}

	/**
	 * Sets the HTTP status code that will be used when rejecting a request.
	 * 
	 * @param errorStatus		The status code to use
	 */
	public void setErrorStatus(int errorStatus) {
		this.errorStatus = errorStatus;
	}

	protected static class NonceStore<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		private final Map<T,T> nonces;

		public NonceStore(final int maxEntries) {
			nonces = new LinkedHashMap<T,T>() {
				private static final long serialVersionUID = 1L;
				@Override
				protected boolean removeEldestEntry(Map.Entry<T,T> eldest) {
					if (size() > maxEntries ) {
						return true;
					}
					return false;
				}
			};
		}

		/**
		 * Checks if given nonce exists in the store.
		 * @param key the nonce
		 * @return <code>true</code> if the nonce exists in the store and <code>false</code> if the key is not in the
		 * 		   nonce store
		 */
		public boolean containsNonce(T key) {
			synchronized (nonces) {
				return nonces.containsKey(key);
			}
		}

		/**
		 * Adds the nonce to the store.
		 * @param key	the nonce
		 */
		public void addNonce(T key) {
			synchronized (nonces) {
				nonces.put(key, null);
			}
		}

	}

	protected String generateNonce() {
		byte random[] = new byte[16];
		StringBuilder buffer = new StringBuilder();

		this.random.nextBytes(random);

		// Render the result as a String of hexadecimal digits
		for (int j = 0; j < random.length; j++) {
			byte b1 = (byte) ((random[j] & 0xf0) >> 4);
			byte b2 = (byte) (random[j] & 0x0f);
			if (b1 < 10) {
				buffer.append((char) ('0' + b1));
			} else {
				buffer.append((char) ('A' + (b1 - 10)));
			}
			if (b2 < 10) {
				buffer.append((char) ('0' + b2));
			} else {
				buffer.append((char) ('A' + (b2 - 10)));
			}
		}

		return buffer.toString();
	}
}
