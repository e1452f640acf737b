/*
 * Serves a page request by resolving a tag, taken from a request attribute, then a request
 * parameter, then the empty string, first to a mapping for the current host and then to a category
 * for the site. A found mapping passes an access-key check that remembers granted keys in the
 * session. It then gets its meta attributes set, is rendered, is filtered through PageDataService
 * and is forwarded to a JSP. A found category is rendered as a tree. Otherwise the user's access
 * flags decide between offering to create the page and a 404. Every path of handle returns true.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.plugin.PageDataService;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SradefFileUtils;
import com.velronia.sradef.util.SiteManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class ViewPage extends RequestHelper {

	@Override
	public boolean handle() {

		String lsTag = (String) request.getAttribute(StringDecoder.decode(""));
		String lsHost = SiteManager.getInstance().getSiteName(request);
		// Categories are always looked up with the real site name
		String lsSiteName = lsHost;

		boolean lbSubsent = false;
		// When either of these attributes is present the host used for the mapping lookup and the
		// filter is cleared, and placeholder marking runs later; the category lookup still uses
		// lsSiteName.
		if (request.getAttribute(StringDecoder.decode("")) != null || request.getAttribute(StringDecoder.decode("")) != null) {
			lbSubsent = true;
			lsHost = "";
		}
		
		String lsControllerPath = StaticConfig.getInstance().getControllerPath();
		
		if (lsTag == null) {
			lsTag = request.getParameter("");
		}

		if (lsTag == null) {
			lsTag = "";
		}
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + lsHost + StringDecoder.decode("") + lsTag);
		}

		SradefFileUtils lobjUtilsF = new SradefFileUtils();
		ExMAPPING mapping = lobjUtilsF.findMapping(super.dbConnection, lsTag, lsHost);

		// checkAccess has already dispatched a prompt or denial page whenever it returns false, so
		// handling simply stops here.
		if (!checkAccess(mapping)) {
			return true;
		}

		if (mapping != null) {
			
			LoggingFW.log(10000, this, StringDecoder.decode("") + mapping.getID().toString());
			request.setAttribute(StringDecoder.decode(""), mapping.getSUBJECT());
			
			String lsDesc = null;
			String lsKeyword = null;
			// Description and keyword each fall back to the current site's meta values when the
			// mapping's own value is null or empty.
			if(mapping.getDESCRIPTION() != null && !mapping.getDESCRIPTION().isEmpty()){
				lsDesc = mapping.getDESCRIPTION();
			} else {
				lsDesc = SiteManager.getInstance().getCurrentSite( request ).getMETADESC();
			}
			if(mapping.getKEYWORD() != null && !mapping.getKEYWORD().isEmpty()){
				lsKeyword = mapping.getKEYWORD(); 
			} else {
				lsKeyword = SiteManager.getInstance().getCurrentSite( request ).getMETAKEYWORDSC();
			}
			request.setAttribute(StringDecoder.decode(""), lsDesc);
			request.setAttribute(StringDecoder.decode(""), lsKeyword);
			
			request.setAttribute(StringDecoder.decode(""), mapping.getID().toString() );
			request.setAttribute(StringDecoder.decode(""), mapping.getSHORTNAME());
			
			
			String lsComments = request.getParameter(StringDecoder.decode(""));
			String lsResult = lobjUtilsF.renderMapping(super.dbConnection, mapping, true, request, lsComments);
			// A null render result is replaced so that filterValue and the later attribute always
			// receive a string.
			if (lsResult == null) {
				lsResult = StringDecoder.decode("");
			}

			PageDataService lobjTh = PageDataService.getInstance();
			// CATID, CREATEDON and LASTMODIFIED are dereferenced here, so a mapping reaching this
			// point needs all three set; the times are passed as epoch milliseconds.
			lsResult = lobjTh.filterValue(super.dbConnection, mapping.getID().intValue(), mapping.getCATID().intValue(), mapping.getCREATEDON().getTime(), mapping.getLASTMODIFIED().getTime(), lsResult, lsHost, request);

			if (lbSubsent) {
				lsResult = markPlaceholders( lsResult );
			} 

			request.setAttribute(StringDecoder.decode(""), lsResult);

			if (request.getAttribute(StringDecoder.decode("")) != null) {
				super.dispatchToJsp(StringDecoder.decode(""));
			} else if (request.getAttribute(StringDecoder.decode("")) == null) {
				super.dispatchToJsp(StringDecoder.decode(""));
			} else {
				super.dispatchToJsp(StringDecoder.decode(""));
			}
			
			return true;
		}

		// Not a mapping, must be a category
		ExCATEGORY cat = lobjUtilsF.findCategory(super.dbConnection, lsTag, lsSiteName);
		// Only reached when no mapping matched; a category that renders to null or an empty string
		// falls through to the creation check below.
		if (cat != null) {

			SradefFileUtils lobjUtils = new SradefFileUtils();
			String lsResult = lobjUtils.renderCategoryTree(super.dbConnection, cat, lsTag, lsSiteName);

			if (lsResult != null && lsResult.length() > 0) {
				request.setAttribute(StringDecoder.decode(""), lsResult);
				super.dispatchToJsp(StringDecoder.decode(""));
				return true;
			}
		}

		// Check if current user is authorized to create a page
		boolean lbAuthorized = true;
		// Flag bits depend on the mode: host-based needs bit 0x10 on the default site and bit 2
		// elsewhere, otherwise bit 1 is needed. For example, flags 3 authorize host-based on a
		// non-default site (3&2=2), not on the default site (3&16=0), and in non-host mode
		// (3&1=1). Flags of zero or below never authorize.
		if (StaticConfig.getInstance().isHostBased()) {
			lbAuthorized = false;

			if (worker.getAccessFlags() > 0) {
				if (SiteManager.getInstance().isDefaultSite2( request ) ) {
					if ((worker.getAccessFlags() & 0x10) == 16) {
						lbAuthorized = true;
					}
				} else {
					if ((worker.getAccessFlags() & 2) == 2) {
						lbAuthorized = true;
					}
				}
			}
		} else {
			lbAuthorized = false;
			if (worker.getAccessFlags() > 0) {
				if ((worker.getAccessFlags() & 1) == 1) {
					lbAuthorized = true;
				}
			}
		}

		// An authorized user with a non-empty tag is offered to create the page at the controller
		// path; anyone else gets a 404, and an IOException from sendError is only logged.
		if (lbAuthorized && hasContent(lsTag)) {
			askQuestion(StringDecoder.decode(""), lsControllerPath + StringDecoder.decode("") + lsTag, lsControllerPath + StringDecoder.decode(""));
		} else {
			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		return true;
	}

	/**
	 * Returns true with no side effect for a missing mapping or a blank key. A supplied value must
	 * equal the key exactly and is then appended to the session's grant list. Without a value, a
	 * key already among the session tokens passes, and otherwise the prompt page is dispatched.
	 */
	private boolean checkAccess(ExMAPPING mapping) {
		
		if( mapping == null ){
			return true;
		}
		
		if (mapping.getACCESSKEY() == null || mapping.getACCESSKEY().trim().isEmpty()) {
			return true;
		}
		
		String lsValue = request.getParameter(StringDecoder.decode(""));
		String lsGrantValue = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		if (lsValue == null) {
			if (lsGrantValue != null && FileUtil2.splitTokens(lsGrantValue).contains(mapping.getACCESSKEY())) {
				return true;
			}

			request.setAttribute(StringDecoder.decode(""), mapping.getID());
			dispatchToJsp(StringDecoder.decode(""));
			return false;
		}

		if (mapping.getACCESSKEY().equals(lsValue)) {
			if (lsGrantValue == null) {
				request.getSession().setAttribute(StringDecoder.decode(""), lsValue);
			} else {
				request.getSession().setAttribute(StringDecoder.decode(""), lsGrantValue + StringDecoder.decode("") + lsValue);
			}
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), mapping.getID());
			dispatchToJsp(StringDecoder.decode(""));
			return false;
		}

		return true;
	}

	/**
	 * Returns false for whatever FileUtil2.isEmpty treats as empty, so that value never leads to
	 * the create prompt.
	 */
	private boolean hasContent(String lsTag) {
		if (FileUtil2.isEmpty(lsTag)) {
			return false;
		}

		return true;
	}

	/**
	 * Overwrites the last two characters of every pattern match with 'l' and 'p'. For example, a
	 * match ending at index 10 gets index 8 set to 'l' and index 9 set to 'p'.
	 */
	private String markPlaceholders(String lsResult) {
		String lsPattern = StringDecoder.decode("");

		List<RegexMatch> list = new ArrayList<RegexMatch>();
		int lnMatch = RegexUtils.findAll(lsResult, lsPattern, list);
		// With no matches the input is returned as is, without building a buffer.
		if (lnMatch == 0) {
			return lsResult;
		}

		// setCharAt never changes the length, so match offsets from the original string stay valid
		// for every iteration.
		StringBuffer buff = new StringBuffer(lsResult);
		int lnCounter = 0;
		while (lnCounter < list.size()) {
			RegexMatch match = list.get(lnCounter);
			int lnMarker = match.getEnd();

			buff.setCharAt(lnMarker - 1, 'p');
			lnCounter++;
			buff.setCharAt(lnMarker - 2, 'l');
		}

		return buff.toString();
	}

}
