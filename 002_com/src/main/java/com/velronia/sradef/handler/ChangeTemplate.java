/*
 * Applies a chosen template to the current site through a multi-step flow that builds on
 * ReapplyTemplate. handle first gives checkForDefaultSite the chance to end the request, then sets
 * a session no-cache flag and a response header. It then branches on one request parameter: it
 * lists templates, starts the change, or continues the questionnaire, and a missing or empty
 * parameter shows step one. Starting the change reads the template name and site details into a
 * PageContext. It removes the files listed by the previous template, builds the site from the new
 * template's tags, and keeps the context and template in the session for later requests.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.model.PageContext;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

/**
 * Changes the template of the current site.
 */
public class ChangeTemplate extends ReapplyTemplate {

	
	/**
	 * Constructor
	 */
	public ChangeTemplate() {
		super();
	}

	/**
	 * Starts applying the selected template to the current site.
	 */
	protected void startChangingProcess() {
		PageContext pc = new PageContext();
		
		// Without the template-name parameter nothing is built and an error page is shown instead.
		if(request.getParameter(unnamed.StringDecoder.B("")) == null){
			displayError(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
			return;
		}
		
		String siteRootName = SiteManager.getInstance().getSiteName(request);
		pc.setBasePath(request.getParameter(unnamed.StringDecoder.B("")));
		pc.setContextPath(siteRootName);
		pc.setPageKey(SiteManager.getInstance().getCurrentSite(request).getSITECATEGORY());
		// Runs before createSiteFromTemplate, so the files listed from the earlier template are
		// removed before the new template's site is created.
		deleteOlderFilesFromResourcesFolder() ;
		Template temp = TemplateManager.getInstance().findByName(pc.getBasePath());
		pc.setItems(temp.getTags());
		SiteManager.getInstance().createSiteFromTemplate(pc.getContextPath(), pc.getPageKey(), pc.getBasePath(), pc.getItems());
		
		
		// The context and template live in the session, so the later questionnaire requests of the
		// same session can reach them.
		request.getSession().setAttribute("newSiteDataHolder", pc);
		request.getSession().setAttribute("currentTemplateObject", temp);
		request.setAttribute(unnamed.StringDecoder.B(""), worker.getBaseUrl());
		// Index 0 starts the questionnaire at its first entry; a false result is logged with a
		// fresh Throwable to capture the stack trace.
		if (!displayVariableQuestionaire(pc,0) ) {
			LoggingFW.log(40000, this,  unnamed.StringDecoder.B(""), new Throwable());
			displayInternalServerError();
		}
		
	}
	
	/**
	 * Displays the first step.
	 */
	protected void displayStepOne(){
		dispatchToJsp(unnamed.StringDecoder.B(""));
	}
	
	/**
	 * Deletes the resources listed in TemplateResources.txt of the current site.
	 */
	protected void deleteOlderFilesFromResourcesFolder(){
		String contextPath = SiteManager.getInstance().getContextPath(request);
		
		// The relative path resolves against the process working directory, and contextPath is
		// joined without a separator. For example, "site/" gives
		// htdocs/webapps/ROOT/site/TemplateResources.txt.
		String outputRoot = "htdocs/webapps/ROOT/" + contextPath;
		File F = new File(outputRoot+"TemplateResources.txt");
		
		if(!F.exists()){
			//	Nothing to do
			return;
		}
		
		try{
			FileReader fr = new FileReader(F);
			LineNumberReader lnr = new LineNumberReader(fr);
			String resourceName = null;
			// Each line is one file name under resources/; File.delete returns false rather than
			// throwing for a missing file, so the loop carries on.
			while((resourceName = lnr.readLine()) != null){	//	If there are more resources to be deleted
				//	Now delete
				new File(outputRoot+"resources/"+resourceName).delete();
			}
			lnr.close();
			
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
		}		
	}
	
	@Override
	public boolean handle() {

		// When this returns true, handle stops at once and reports the request as handled.
		if (checkForDefaultSite()) {
			return true;
		}

		request.getSession().setAttribute("NoCachePlease", unnamed.StringDecoder.B(""));
		response.setHeader(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
		String id = request.getParameter(unnamed.StringDecoder.B(""));
		// A null or empty parameter both fall through to the first step.
		if (id != null && !id.equals("")) {
			if (id.equals(unnamed.StringDecoder.B("")) || id.equals(unnamed.StringDecoder.B(""))) {
				request.setAttribute(unnamed.StringDecoder.B(""), worker.getBaseUrl());
				displayTemplates(null);
			} else if (id.equals(unnamed.StringDecoder.B(""))) {
				startChangingProcess();
			} else if (id.equals(unnamed.StringDecoder.B(""))) {
				//	Reusing question and answer list and display
				this.handleQuestionaire(unnamed.StringDecoder.B(""));
			}
		}else {
			displayStepOne();
		}
		
		return true;
	}

	//	END OF CLASS
}
