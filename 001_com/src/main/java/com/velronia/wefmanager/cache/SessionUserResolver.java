package com.velronia.wefmanager.cache;

import com.velronia.ajaxfe.audit.UserResolver;
import com.velronia.sradef.servlet.PageRouter;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class SessionUserResolver implements UserResolver {
	@Override
	public String resolveUser(HttpServletRequest req) {
		PageRouter router = (PageRouter) req.getSession().getAttribute(StringDecoder
				.decode(""));
		if (router == null) {
			return "";
		} else if (router.getFlags() < 1) {
			return "";
		}
		return router.getPageName();
	}
}
