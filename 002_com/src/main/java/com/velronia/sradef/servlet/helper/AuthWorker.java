/*
 * Per-session controller between the front controller and the handlers. logParameters lets
 * RequestGuard take the request first; otherwise dispatch builds the handler from
 * ServletHelperRegistry, lends it a pooled connection and runs it. The controller also keeps the
 * logged-in user, access level and two-factor state, which many accessors expose under different
 * names, and it wraps the response helpers of ServletDispatcher.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.RequestGuard;
import com.velronia.sradef.util.SiteManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * The session controller. The front controller keeps one in each HTTP session; it turns the
 * operation of a request into the handler that the routes file names for it, and holds the
 * user that logged in during the session.
 */
public class AuthWorker extends ServletDispatcher {

	/**
	 * tfaAuthRequired and tfaFail both count as pending in isTwoFactorUser, while tfaPass and null
	 * do not.
	 */
	public enum TwoFactorAuthState { tfaAuthRequired, tfaFail, tfaPass }

	/**
	 * One field backs every user name accessor below, so a change through any setter shows up in
	 * every getter.
	 */
	private String userName;
	/**
	 * Shared by the level, flags and login result getters, and set by both setAccessLevel and
	 * setUserLevel.
	 */
	private int userLevel;
	/**
	 * Starts at 1 and has no setter here. getMode, getLicenseType and getLoginMethod all return
	 * it.
	 */
	private int mode = 1;
	/**
	 * Set on every dispatch, so it names the most recent handler run in this session.
	 */
	private String handlerName;
	private TwoFactorAuthState twoFactorState;

	public AuthWorker(HttpServlet servlet) {
		super(servlet);
	}

	/**
	 * Resolves the operation of the request and hands the request to its handler, unless the login
	 * checker of the RequestGuard handles it first.
	 */
	@Override
	public void logParameters(HttpServletRequest request, HttpServletResponse response) {
		super.logParameters(request, response);
		// When the guard returns true, the guard has taken the request and no handler runs.
		if (RequestGuard.getInstance().check(this, request, response))
			return;
		// operation is the field inherited from ServletDispatcher.
		dispatch(operation, request, response);
	}

	/**
	 * Runs the handler that the routes file names for the operation.
	 */
	public void dispatch(String name, HttpServletRequest request, HttpServletResponse response) {
		// Recorded before the handler is created, so it changes even when creation fails.
		handlerName = name;
		RequestHelper handler = ServletHelperRegistry.getInstance().createHandler(this, name, request, response);
		Connection connection = null;
		try {
			// Without an initialised pool, the handler runs with no connection set.
			if (ConnectionPool.isInitialized()) {
				connection = ConnectionPool.getInstance().getConnection();
				handler.setDbConnection(connection);
			}
			// The boolean result of handle() is not used here.
			handler.handle();
		} catch (SQLException e) {
			// Only SQLException is caught. The connection is discarded in finally in every case,
			// so the handler must not keep it after handle() returns.
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			if (connection != null)
				ConnectionPool.getInstance().discard(connection);
		}
	}

	public void invokeHandler(String name, HttpServletRequest request, HttpServletResponse response) {
		dispatch(name, request, response);
	}

	/**
	 * Stores the operation in the request and forwards it to the front controller.
	 */
	public void forward(String name, HttpServletRequest request, HttpServletResponse response) {
		forwardDefault(name, request, response);
	}

	@Override
	public void forwardTo(String path, HttpServletRequest request, HttpServletResponse response) {
		super.forwardTo(path, request, response);
	}

	public void forwardToJsp(String path, HttpServletRequest request, HttpServletResponse response) {
		forwardTo(path, request, response);
	}

	public void forwardDynamic(String path, HttpServletRequest request, HttpServletResponse response) {
		forwardPlain(path, request, response);
	}

	public void redirect(String url, HttpServletRequest request, HttpServletResponse response) {
		try {
			response.sendRedirect(url);
		} catch (IOException e) {
			// An IOException from sendRedirect is only logged, and nothing else is written to the
			// response.
			LoggingFW.log(30000, this, e.getMessage());
		}
	}

	public void showError(String message, HttpServletRequest request, HttpServletResponse response) {
		// The message is passed as a request attribute, so the error page reads it from the same
		// request after the forward.
		request.setAttribute(StringDecoder.decode(""), message);
		forwardTo(StringDecoder.decode(""), request, response);
	}

	@Override
	public void writeText(String text, HttpServletRequest request, HttpServletResponse response) {
		super.writeText(text, request, response);
	}

	public void writeRaw(String text, HttpServletRequest request, HttpServletResponse response) {
		writeTextOnly(text, request, response);
	}

	public void streamXml(String xml, HttpServletRequest request, HttpServletResponse response) {
		writeResponse(xml, request, response);
	}

	public void writeXml(String xml, HttpServletRequest request, HttpServletResponse response, String contentType) {
		forwardWithType(xml, request, response, contentType);
	}

	public boolean isInstalled(HttpServletRequest request) {
		// The request is not used; the answer comes only from SiteManager's first-run flag.
		return !SiteManager.getInstance().isFirstRun();
	}

	/**
	 * @return true while nobody has logged in during the session
	 */
	public boolean isRedirectNeeded(HttpServletRequest request) {
		// Depends only on userName, so setting it to null through any setter marks the session as
		// logged out again.
		return userName == null;
	}

	/**
	 * @return true while the two factor step of the login is pending
	 */
	public boolean isTwoFactorUser(HttpServletRequest request) {
		// A null state, before any login step sets it, counts as not pending.
		return twoFactorState == TwoFactorAuthState.tfaAuthRequired || twoFactorState == TwoFactorAuthState.tfaFail;
	}

	public TwoFactorAuthState getTwoFactorState() {
		return twoFactorState;
	}

	public void setTwoFactorState(TwoFactorAuthState twoFactorState) {
		this.twoFactorState = twoFactorState;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLoginName() {
		return userName;
	}

	public void setLoginName(String loginName) {
		userName = loginName;
	}

	public String getUserId() {
		return userName;
	}

	public void setUserId(String userId) {
		userName = userId;
	}

	public String getUserLogin() {
		return userName;
	}

	public void setUserLogin(String userLogin) {
		userName = userLogin;
	}

	public String getLogin() {
		return userName;
	}

	public String getLoginId() {
		return userName;
	}

	public String getUser() {
		return userName;
	}

	public String getCurrentUser() {
		return userName;
	}

	public String getSessionKey() {
		return userName;
	}

	public String getSessionToken() {
		return userName;
	}

	public String getPrefix() {
		return userName;
	}

	public int getAccessLevel() {
		return userLevel;
	}

	public void setAccessLevel(int accessLevel) {
		userLevel = accessLevel;
	}

	public void setUserLevel(int level) {
		userLevel = level;
	}

	public int getLevel() {
		return userLevel;
	}

	public int getAuthLevel() {
		return userLevel;
	}

	public int getLoginResult() {
		return userLevel;
	}

	public int getAccessFlags() {
		return userLevel;
	}

	public int getFlags() {
		return userLevel;
	}

	public int getMode() {
		return mode;
	}

	public int getLicenseType() {
		return mode;
	}

	public int getLoginMethod() {
		return mode;
	}

	public String getHandlerName() {
		return handlerName;
	}

	public String getBaseUrl() {
		// Gives the same value as getAppPath, the controller path from StaticConfig.
		return getAppPath();
	}

	public String getCommand() {
		return operation;
	}

	public String getAppPath() {
		return StaticConfig.getInstance().getControllerPath();
	}

	public String getServerFolder() {
		return StaticConfig.getInstance().getWebRootDir(true);
	}
}
