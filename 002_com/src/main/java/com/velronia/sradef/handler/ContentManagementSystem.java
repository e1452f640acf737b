/*
 * Prepares and shows the content management page. If the site in the session is not the current
 * site, the per-site session attributes are cleared first. It then sets one attribute from
 * host-based mode and a worker flag bit, sets a message and the list of enabled modules, and
 * dispatches to the JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.plugin.PageDataService;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.backup.RequestUtil;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.SradefFileUtils;

/**
 * Handles the content management system page.
 */
public class ContentManagementSystem extends RequestHelper {

	
	public ContentManagementSystem() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velronia.sradef.servlet.helper.RequestHelper#handle()
	 */
	@Override
	public boolean handle() {
		// Current site set up
		if (!SiteManager.getInstance().isCurrentSite(request,dbConnection)) {
			SradefFileUtils.clearSessionAttributes(request);
		}
		
		// 0x200 equals 512, so the test holds only when that bit is set; for example, flags 0x201
		// gives 0x200, which is true. It also needs host-based mode.
		if (StaticConfig.getInstance().isHostBased() && (worker.getFlags() & 0x200) == 512) {
			request.setAttribute(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
		} else {
			request.setAttribute(unnamed.StringDecoder.B(""), "");
		}

		RequestUtil.setMessage(request, unnamed.StringDecoder.B(""));

		setConfigAttribute();

		request.setAttribute(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
		dispatchToJsp(unnamed.StringDecoder.B(""));
		return true;
	}
	
	/**
	 * Sets the page data attribute.
	 */
	private void setConfigAttribute() {
		request.setAttribute(unnamed.StringDecoder.B(""), PageDataService.getInstance().getEnabledModules());
	}

	//	End of the class
}
