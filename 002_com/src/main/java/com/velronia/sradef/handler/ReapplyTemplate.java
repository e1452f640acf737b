/*
 * Reapplies the current site's backed-up template, reusing the questionnaire flow inherited from
 * AddNewSite. handle refuses the default site and then dispatches on an action parameter. No
 * action shows the first step, one value restores the backup and opens the questionnaire, and
 * another continues it. startReapplicationProcess restores the backup under htdocs/webapps/ROOT/
 * plus the site's context path. It builds a PageContext from the template's tags and the site's
 * name and category, and writes the site files. It stores the context and template in the session
 * as "newSiteDataHolder" and "currentTemplateObject". Later steps read those back, so the start
 * step must run first in the same session.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.model.PageContext;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.util.SiteManager;

import java.util.List;

import unnamed.StringDecoder;

public class ReapplyTemplate extends AddNewSite {

	@Override
	public boolean handle() {
				
		String action = request.getParameter(StringDecoder.decode(""));

		// The check runs before dispatch, so no step of the process is reachable on the default
		// site.
		if (checkForDefaultSite()) return true;

		// An action that matches neither value falls through and produces no response.
		if (action == null || action.trim().length() == 0) 
			displayFirstStep();

		else if (action.equals(StringDecoder.decode("")))
			startReapplicationProcess();
			
		else if (action.equals(StringDecoder.decode("")))
			handleQuestionaire(StringDecoder.decode(""));
		
		return true;

	}

	protected boolean checkForDefaultSite() {

		if (SiteManager.getInstance().isDefaultSite2(request)) {
			
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return true;
			
		}
		return false;
		
	}

	@Override
	protected String saveModifiedVariables(PageContext ctx) {
		
		// The template stored by startReapplicationProcess is applied to the context after the
		// request's variables are saved into it; the returned type picks the next questionnaire.
		Template template = (Template) request.getSession().getAttribute("currentTemplateObject");
		String s = saveModifiedVariablesFromRequest(ctx);
		SiteManager.getInstance().applyTemplateTo(ctx, template);
		return s;
		
	}

	protected void handleQuestionaire(String errorDeletionAttributeName) {
		
		boolean display;
		PageContext ctx;
		
		// If the start step never ran in this session, or the session was lost, there is no
		// context to continue and an error page is shown.
		if ((ctx = (PageContext)request.getSession().getAttribute("newSiteDataHolder")) == null) {
			
			displayError(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			return;
			 
		}
		
		request.setAttribute(StringDecoder.decode(""), worker.getHandlerName());

		String type = saveModifiedVariables(ctx);

		// "Text" leads to questionnaire mode 1 and "Anchor" to mode 2, while any other type shows
		// nothing and reaches the error branch.
		if (type.equals("Text")) {
			
			display = displayVariableQuestionaire(ctx, 1);
			
		} else {
			
			display = false;
			if(type.equals("Anchor"))
				display = displayVariableQuestionaire(ctx, 2);
			
		}
		
		if (!display) {
			
			// When no further questionnaire is shown, the caller's attribute name goes to
			// displayError and the "NoCachePlease" session flag is cleared.
			displayError(StringDecoder.decode(""), errorDeletionAttributeName);
			request.getSession().removeAttribute("NoCachePlease"); //$NON-NLS-1$

		}

	}

	protected void displayFirstStep() {
		
		dispatchToJsp(StringDecoder.decode(""));
		
	}


	protected void startReapplicationProcess() {

		String contextPath;
		
		Template template = new Template();
		template.useBackup();
		
		// contextPath is assigned inside the condition so the same restored path becomes the
		// context's base path below; on failure the template's error is both logged and shown.
		if (!template.restoreBackup(contextPath = "htdocs/webapps/ROOT/" + SiteManager.getInstance().getContextPath(request))) {
			
			LoggingFW.log(40000, this, StringDecoder.decode("") + template.getError()); //$NON-NLS-1$
			displayError(StringDecoder.decode(""), template.getError()); //$NON-NLS-1$
			return;
			
		}
		
		ExSITE s = SiteManager.getInstance().getCurrentSite(request);
		
		String siteName = s.getSITENAME();
		String keyword = s.getSITECATEGORY();
		
		List tags = template.getTags();
		
		PageContext ctx = new PageContext();
		ctx.setBasePath(contextPath); 
		ctx.setItems(tags);
		ctx.setContextPath(siteName);
		ctx.setPageKey(keyword);
		
		SiteManager.getInstance().writeSiteFiles(siteName, keyword, template, tags, false);
		
		// Store the new data on the session
		request.getSession().setAttribute("newSiteDataHolder", ctx); //$NON-NLS-1$
		request.getSession().setAttribute("currentTemplateObject", template); //$NON-NLS-1$		

		// Begin interaction with user, give him an option to customize the just downloaded template
		request.setAttribute(StringDecoder.decode(""), worker.getHandlerName());
		// Mode 0 opens the questionnaire at its first stage, with the handler name already set for
		// the form's target.
		displayVariableQuestionaire(ctx, 0);
		
		return;
	}

}
