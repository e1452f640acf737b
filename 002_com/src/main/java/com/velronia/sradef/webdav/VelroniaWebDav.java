/*
 * WebDAV servlet that adds login and per-path rights to the container's WebdavServlet. A request
 * is authenticated from the session or Basic credentials, its method is mapped to a right and
 * checked for the path, and for MOVE and COPY the destination is checked too. A fresh instance
 * flagged for one request is then initialized with the same configuration and given the resource
 * root for that request. That instance passes the request straight to the parent's handling.
 * Request bodies are parsed without expanding entity references, and external entities resolve to
 * a fixed source.
 */
package com.velronia.sradef.webdav;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.servlet.helper.RequestHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.catalina.servlets.WebdavServlet;
import org.apache.tomcat.util.http.RequestUtil;
import org.apache.tomcat.util.res.StringManager;

/**
 * The WebDAV servlet: authenticates the user (HTTP Basic), checks the user's right on the path through
 * the {@link WebResourceFacade}, and serves each request on a {@link RequestResourceRoot} made for it,
 * so that every user sees only the folders that are his.
 */
public class VelroniaWebDav extends WebdavServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * NullEntityResolver builds its log message from these strings too.
	 */
	static final StringManager sm = StringManager.getManager(WebdavServlet.class);

	/** True for the copy that serves a single request. */
	private boolean forOneRequest;

	@Override
	public void init() throws ServletException {
		super.init();
		// Set after super.init(), so this value is the one that holds. Only the text true, in any
		// case, makes the servlet read-only, and a missing parameter gives false.
		readOnly = Boolean.parseBoolean(getServletConfig().getInitParameter("readonly"));
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The per-request copy skips every check, since the outer instance already ran them.
		if (forOneRequest) {
			super.service(req, resp);
			return;
		}
		if (!authenticate(req)) {
			// A client without a logged-in session or valid Basic credentials gets 401 with a
			// Basic challenge.
			resp.setHeader("WWW-Authenticate", "Basic realm=\"WebDAV\"");
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		LookupStrings.WebResPerm perm = requiredPermission(req.getMethod());
		String path = getRelativePath(req);
		// Methods mapped to null, such as PROPFIND, OPTIONS, LOCK or HEAD, need no right on the
		// path.
		if (perm != null && !WebResourceFacade.getInstance().checkPermission(req, path, perm)) {
			LoggingFW.log(10000, this, req.getMethod() + " " + path);
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		if ("MOVE".equals(req.getMethod()) || "COPY".equals(req.getMethod())) {
			String dest = destinationPath(req);
			// A destination that is missing, not a valid URI or without a path is refused like one
			// without rights. A MOVE therefore needs rename on the source and copy-paste on the
			// destination.
			if (dest == null || !WebResourceFacade.getInstance().checkPermission(req, dest, LookupStrings.WebResPerm.allowCopyPaste)) {
				LoggingFW.log(10000, this, req.getMethod() + " " + path + " -> " + dest);
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		}
		// A new instance per request, so replacing its resources never touches the root of the
		// shared servlet while other requests run.
		VelroniaWebDav dav = new VelroniaWebDav();
		dav.forOneRequest = true;
		// This runs init() above, including the parent's setup; the root that setup prepares is
		// then replaced by the one for this request.
		dav.init(getServletConfig());
		dav.resources = WebResourceFacade.getInstance().getResourceRoot(req);
		dav.service(req, resp);
	}

	/**
	 * @return the right a WebDAV method needs; null for the ones that only read
	 */
	private static LookupStrings.WebResPerm requiredPermission(String method) {
		switch (method) {
		case "PUT":
			return LookupStrings.WebResPerm.allowUpload;
		case "MKCOL":
			return LookupStrings.WebResPerm.allowNewFolder;
		case "DELETE":
			return LookupStrings.WebResPerm.allowDelete;
		case "MOVE":
			return LookupStrings.WebResPerm.allowRename;
		case "COPY":
			return LookupStrings.WebResPerm.allowCopyPaste;
		case "GET":
			return LookupStrings.WebResPerm.allowDownload;
		default:
			return null;
		}
	}

	/**
	 * @return the path of the Destination header relative to this servlet; null if missing or invalid
	 */
	private static String destinationPath(HttpServletRequest req) {
		String dest = req.getHeader("Destination");
		if (dest == null) {
			return null;
		}
		String p;
		try {
			p = new URI(dest).getPath();
		} catch (URISyntaxException e) {
			return null;
		}
		if (p == null) {
			return null;
		}
		String prefix = req.getContextPath() + req.getServletPath();
		if (p.startsWith(prefix)) {
			p = p.substring(prefix.length());
		}
		return RequestUtil.normalize(p);
	}

	/**
	 * A session already logged in passes; otherwise the Basic credentials of the request are checked and
	 * the session is logged in.
	 */
	private boolean authenticate(HttpServletRequest req) {
		if (req.getSession().getAttribute(RequestHelper.LOGGED_IN_USER_NAME) != null) {
			return true;
		}
		String header = req.getHeader("Authorization");
		// The scheme name is compared ignoring case, and the six characters include the space.
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return false;
		}
		// The decoded text is login:password split at the first colon, so a password may contain
		// colons but a login may not.
		String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		if (colon < 0) {
			return false;
		}
		String login = credentials.substring(0, colon);
		// Results of zero or below count as a refused login. On success the login is stored in the
		// session, so later requests skip the header.
		if (SecurityManager.getInstance().checkUser(login, credentials.substring(colon + 1), req) <= 0) {
			return false;
		}
		req.getSession().setAttribute(RequestHelper.LOGGED_IN_USER_NAME, login);
		return true;
	}

	/**
	 * Parses the values of an authorization header such as <code>a="1", b=2</code>.
	 */
	public Hashtable<String, String> parseValues(String header) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		// Splits only at commas followed by an even number of quotes, that is, commas outside
		// quoted values. Example: a="1,2", b=3 gives a mapped to 1,2 and b to 3. Parts with
		// nothing before '=' are dropped, and surrounding quotes are removed from values.
		for (String part : header.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				String value = part.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				values.put(part.substring(0, eq).trim(), value);
			}
		}
		return values;
	}

	/**
	 * External entities of the request bodies are never loaded.
	 */
	@Override
	protected DocumentBuilder getDocumentBuilder() throws ServletException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// With expansion off, entity references stay as nodes in the tree instead of being
			// replaced by their text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new NullEntityResolver(getServletContext()));
			return builder;
		} catch (ParserConfigurationException e) {
			throw new ServletException(e);
		}
	}
}
