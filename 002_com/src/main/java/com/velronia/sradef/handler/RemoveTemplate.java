/*
 * Lists templates, asks for confirmation and then removes the chosen template and its directory.
 * Without a category, handle lists every template. With a category but no action, it asks a yes/no
 * question whose "yes" URL carries the handler name and category, while "no" returns to the
 * handler. A matching action calls createDefaultCategories, which performs the removal after an
 * access check and then shows the template list again.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.SradefFileUtils;

import unnamed.StringDecoder;

public class RemoveTemplate extends AddNewSite {


	private void confirmRemoval(String category) {
		
		// The category is appended last, so the "yes" link repeats this handler with the category
		// and the confirming action.
		String yesURL = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + worker.getHandlerName() + StringDecoder.decode("")
			+ category;
		String noURL = StaticConfig.getInstance().getControllerPath() + StringDecoder.decode("") + worker.getHandlerName();
		
		askQuestion(StringDecoder.decode(""), yesURL, noURL);
		
	}


	/**
	 * Handle a selection of the template to be removed
	 * <p>
	 * 
	 * @return boolean
	 */
	@Override
	public boolean handle() {

		String category = request.getParameter(StringDecoder.decode(""));
		String action = request.getParameter(StringDecoder.decode(""));
		
		if (category == null || category.trim().length() == 0) {
			
			displayTemplates(null);
			
		} else {
			
			if (action == null || action.trim().length() == 0)
				confirmRemoval(category);
			else if (action.equals(StringDecoder.decode("")))
				createDefaultCategories(category);
						
		}

		return true;

	}
	
	/**
	 * Removes the named template and deletes its directory.
	 */
	private void createDefaultCategories(String templateName) {

		Template o = com.velronia.sradef.template.TemplateManager.getInstance().findByName(templateName);
		
		// A user who is no administrator removes only the templates listed under the user's name
		if (o == null || ((this.worker.getAccessLevel() & 0x200) == 0
				&& !o.getDirectory().getName().startsWith(this.worker.getUserName() + "_"))) {
			
			displayError(StringDecoder.decode(""),
					StringDecoder.decode("")); //$NON-NLS-1$
			return;
			
		}

		// The template leaves the manager before its directory is deleted, so if deletion fails
		// the template is already unlisted.
		com.velronia.sradef.template.TemplateManager.getInstance().removeTemplate(o);
		
		if (!FileUtil2.deleteRecursively(o.getDirectory())) {			
			LoggingFW.log(40000, this, StringDecoder.decode("") + o.getDirectory().toString()); //$NON-NLS-1$
			displayInternalServerError();
			return;
		}
		
		// Clear user session data.
		SradefFileUtils.clearSessionAttributes(request);
	
		// After removal, users with bit 0x200 see the full list and other users see the list for
		// their user name.
		int level = this.worker.getAccessLevel();
		if ((level & 0x200) > 0) 
			displayTemplates(null);
		else {
			displayTemplates(this.worker.getUserName());
		} 
		
				
	}
	
	
	@Override
	protected void setDisplayAttribute() {
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$
		
	}

	
}
