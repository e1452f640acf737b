/*
 * Lets a chosen template be tried out by building a throwaway site under a fixed name and walking
 * it through the site creation questions inherited from AddNewSite. The first request, with no
 * step, builds the site and shows the first question; a later request with the matching step value
 * goes to handleQuestionaire, and any other step returns without output. The page context and site
 * object are kept in the session between these requests.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.model.PageContext;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.util.SiteCopier;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.IOException;

import unnamed.M;

/**
 * This class is used for testing a template
 */
public class TestTemplate extends AddNewSite {
	
	@Override
	public boolean handle () {
		String templateName = request.getParameter(M.B(""));
		String step = request.getParameter(M.B(""));
		if (templateName == null || templateName.length() == 0) {
			displayError(M.B(""), M.B(""));
			return true;
		}
		request.setAttribute(M.B(""), M.B(""));
		request.setAttribute(M.B(""), templateName);
		if (step == null || step.length() == 0) {
			displayStepOne(templateName);
		} else {
			if (step.equals(M.B("")))
				handleQuestionaire();
			else
				return true;
		}
		return true;
	}


	/**
	 * This step is displayed when the site creation is done
	 */
	@Override
	protected void displayLastStep () {		
		String message = M.B("");
		// The target URL joins the controller path, a fixed fragment and a request attribute,
		// which is appended as the text null if absent.
		String goToSiteUrl = StaticConfig.getInstance().getControllerPath() + M.B("") + request.getAttribute(M.B(""));
		askQuestion(M.B(""), message, goToSiteUrl);
	}


	protected void displayStepOne (String templateName) {
		String sitePath = SiteManager.getInstance().getSiteDir("templateTestSite");
		File fl = new File(sitePath);
		// An existing folder at the test site path must pass FileUtil2.isValidFile, or the handler
		// logs and stops with an internal server error.
		if (fl.exists()) {
			if (! FileUtil2.isValidFile(fl)) {
    			LoggingFW.log(40000, this,  M.B("") + sitePath);
	    		displayInternalServerError();
	    		return;
			}
		} 		

		// Now that a template has been selected, set the template object into PageContext object
		Template template = TemplateManager.getInstance().findByName(templateName);
		ExSITE newSite = new ExSITE(null);
        newSite.setDIRNAME("templateTestSite");
        newSite.setSITENAME("templateTestSite");
        newSite.setSTATUS("");
		
		PageContext context = new PageContext();
		context.setControllerPath("");
		context.setRoot("password");
		context.setContextPath("templateTestSite");
		context.setBasePath(templateName);
		context.setPageKey("Other");
    	context.setItems(template.getTags());

		// Now create the site backing this page
		SiteManager.getInstance().createSiteFromTemplate(context.getContextPath(), context.getPageKey(), context.getBasePath(), context.getItems());
		
		// Copy the site resources 
		SiteCopier siteCopier = new SiteCopier();
		// A copy failure is only logged; the session is still filled and the first question still
		// shown.
		try {
			siteCopier.copySiteFolder(newSite);
		} catch (IOException e) {
    		LoggingFW.log(40000, this,  M.B("") + e.getMessage());
		}
		request.getSession().setAttribute("newSiteDataHolder", context);
		request.getSession().setAttribute("sessionsite", newSite);
		
		response.addHeader(M.B(""), M.B(""));
		
		// Prepare before showing the question
		displayVariableQuestionaire (context, 0);
	}
}
