package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.SradefFileUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class displays all the templates 
 */
public class DisplayExistingTemplate extends RequestHelper {
	
	protected static final int IMAGES_PER_PAGE = 9;

	@SuppressWarnings("unchecked")
	protected void displayTemplates ( String _prefix) {
		
		String pageNumber = null;
		String tag = null;
		
		int currentPageNumber = 0;
		
		pageNumber = request.getParameter("");
		tag = request.getParameter(StringDecoder.decode(""));
		
		if (pageNumber != null && FileUtil2.isSmallInteger(pageNumber) ) {
			currentPageNumber = Integer.parseInt(pageNumber);
		}
		
		if ( tag == null) {
			tag = (String)request.getSession().getAttribute(StringDecoder.decode(""));
			if ( tag == null)
				tag = StringDecoder.decode("");

		}
		
		// 1. Get the list of all the templates
		List<Template> dappImages = null;
		if ( tag.equals(StringDecoder.decode(""))) {
			dappImages = TemplateManager.getInstance ().findByPrefix(_prefix);
		}else {
			dappImages = TemplateManager.getInstance ().findByPrefixAndTag(_prefix, tag);
		}
		request.getSession().setAttribute(StringDecoder.decode(""), tag);  // Store the tag for the next invocation
		
		
		int totalPageCount = dappImages.size() / IMAGES_PER_PAGE;
		
		if ( currentPageNumber > totalPageCount)
			currentPageNumber = totalPageCount;
		
		// 2. Store only the templates that we need
		
		List<Template> templates = new ArrayList<Template>(IMAGES_PER_PAGE);
		for (int i = 0, posn = currentPageNumber*IMAGES_PER_PAGE; i < IMAGES_PER_PAGE  && posn < dappImages.size(); i++) {
			Template temp = dappImages.get ( posn );
			LoggingFW.log(
					20000,
					this,
					StringDecoder.decode("")+temp.getTemplateName());			
			posn++;
			
			templates.add(temp);
		}
		
		request.setAttribute(StringDecoder.decode(""), TemplateManager.getInstance().renderTagList (tag==null? "" : tag) ); // The drop down for the user to select the tag from
		request.setAttribute(StringDecoder.decode(""),  worker.getCommand());
		request.setAttribute("", templates);
		setDisplayAttribute();
		setPageNavigation(currentPageNumber, totalPageCount, dappImages.size() );
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
		
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Sets the display attribute for the JSP. Subclasses override it.
	 */
	protected void setDisplayAttribute () {
		 request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
	/**
	 * This will create the html page navigation. It displays up to 10 page links, starting
	 * five pages before the current page.
	 * @param _curPage zero based
	 * @param _lastPage  zero based index of the last page
	 * @param totalNumberOfImages the number of templates found
	 */
	protected void setPageNavigation (int _curPage, int  _lastPage, int totalNumberOfImages ) {
		
		if ( _lastPage == 0 || (_lastPage == 1 && totalNumberOfImages % IMAGES_PER_PAGE == 0) ) {  // The second check compensates for rounding errors when the total images are exactly divisible
			request.setAttribute(StringDecoder.decode(""), ""); 
			return;
		}
				
		String controller = StringDecoder.decode("");
		String urlPrefix = controller+ StaticConfig.getInstance().getControllerPath()+StringDecoder.decode("")+worker.getCommand();
		String firstPageUrl = urlPrefix+StringDecoder.decode("");
		String lastPageUrl = urlPrefix+StringDecoder.decode("")+_lastPage+StringDecoder.decode("");
		String nextPageUrl = (_curPage == _lastPage)? StringDecoder.decode("") :  urlPrefix+StringDecoder.decode("")+(_curPage+1)+StringDecoder.decode("");
		String previousPageUrl = (_curPage == 0)? StringDecoder.decode("") : urlPrefix+StringDecoder.decode("")+(_curPage-1)+StringDecoder.decode("");
		
		int startPage = 0;	
		
		if (  _curPage <= 5  ) {
			startPage = 0;
		}else {
			startPage = _curPage-5;
		}
	
		StringBuffer sb = new StringBuffer(4096);
		
		sb.append(firstPageUrl).append(StringDecoder.decode("")).append(previousPageUrl);
		for ( int i = startPage; i < (startPage+10); i++) {
			sb.append(StringDecoder.decode(""));
			if ( i > _lastPage ) {
				sb.append(i+1);
			}else {
				sb.append(urlPrefix).append(StringDecoder.decode("")).append(i).append(StringDecoder.decode("")).append(i+1).append(StringDecoder.decode(""));
			}
		}
		
		sb.append(StringDecoder.decode("")).append(nextPageUrl).append(StringDecoder.decode("")).append(lastPageUrl);
		
		request.setAttribute(StringDecoder.decode(""), sb.toString()); 		
	}

	@Override
	public boolean handle () {
		
		if ( !SiteManager.getInstance().isCurrentSite(request, dbConnection)) {
			SradefFileUtils.clearSessionAttributes(request); // The session is cleared when the site changes
		}
		displayTemplates( worker.getPrefix());
		return true;
	}
}
