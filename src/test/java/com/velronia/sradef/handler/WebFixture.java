package com.velronia.sradef.handler;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** A request, its session and a response, as the handlers see them, kept in maps. */
class WebFixture {

	final Map<String, String> params = new HashMap<String, String>();
	final Map<String, Object> attributes = new HashMap<String, Object>();
	final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	final ByteArrayOutputStream body = new ByteArrayOutputStream();
	String redirect;
	int status = 200;

	final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { HttpSession.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "getAttribute": return sessionAttributes.get(a[0]);
				case "setAttribute": sessionAttributes.put((String) a[0], a[1]); return null;
				case "removeAttribute": sessionAttributes.remove(a[0]); return null;
				case "getAttributeNames": return Collections.enumeration(sessionAttributes.keySet());
				case "getId": return "test";
				default: return null;
				}
			});

	final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "getParameter": return params.get(a[0]);
				case "getParameterNames": return Collections.enumeration(params.keySet());
				case "getAttribute": return attributes.get(a[0]);
				case "setAttribute": attributes.put((String) a[0], a[1]); return null;
				case "removeAttribute": attributes.remove(a[0]); return null;
				case "getSession": return session;
				case "getRemoteAddr": return "127.0.0.1";
				case "getServerName": return "localhost";
				case "getRequestURL": return new StringBuffer("http://localhost/app");
				case "getRequestURI": return "/app";
				case "getContextPath": return "";
				case "getMethod": return "GET";
				case "isSecure": return false;
				case "getServerPort": return 80;
				default: return null;
				}
			});

	final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "sendRedirect": redirect = (String) a[0]; status = 302; return null;
				case "setStatus": case "sendError": status = (Integer) a[0]; return null;
				case "getWriter": return new PrintWriter(body, true);
				case "getOutputStream": return new ServletOutputStream() {
						public void write(int b) { body.write(b); }
						public boolean isReady() { return true; }
						public void setWriteListener(WriteListener l) { }
					};
				case "isCommitted": return false;
				default: return null;
				}
			});
}
