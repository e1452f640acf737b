/*
 * Shows pending news to a user once per session before forwarding to the requested page. handle
 * forwards at once when a session flag is set, sets that flag when the source parameter matches,
 * and otherwise calls showNews. showNews loads items from NewsManager, emails email-targeted items
 * to the admin address, and either renders the web items on a news JSP or attaches them to the
 * request and forwards. dispatchNews performs every forward.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.NewsItem;
import com.velronia.sradef.util.NewsManager;
import com.velronia.wefmanager.util.EmailSender;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Displays pending news items before forwarding to the requested page.
 */
public class NewsPaper extends SynaManHandler {

	@Override
	public boolean handle() {
		super.handle();
		String source = request.getParameter(StringDecoder.decode(""));
		
		// 1. If you have displayed the news page, forward to next page		
		boolean hasDisplayed = request.getSession().getAttribute(StringDecoder.decode("")) != null;
		if( hasDisplayed ) {
			dispatchNews();
			return true;
		}
		
		// 2. Depending on the source, mark the news as displayed or show it
		if( source != null && source.equalsIgnoreCase(StringDecoder.decode("")) ) {
			request.getSession().setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); // Set the flag
			dispatchNews(); 
		} else {
			showNews();
		}
		return true;
	}
	
	private void sendNewsByEmail(final String text) {
		// Get Subject
		String sbj = RegexUtils.firstMatch(text, StringDecoder.decode(""));
		// With no regex match a fixed subject is used. A leading prefix is then cut off by its
		// length, and when the suffix test matches, the last two characters are dropped.
		if( null == sbj )
			sbj = StringDecoder.decode("");
		if( sbj.startsWith(StringDecoder.decode("")) )
			sbj = sbj.substring(StringDecoder.decode("").length());
		if( sbj.endsWith("") )
			sbj = sbj.substring(0, sbj.length() -2);
		
		final EmailSender emailSender = new EmailSender();
		int result = emailSender.sendNotification(AppConfig.getInstance().getStringValue("adminEmail"), sbj, text);
		// Results 1 and 2 count as sent and persist the items through saveItems; any other result
		// is only logged at level 40000.
		if( 2 == result || 1 == result ) {
			NewsManager.getInstance().saveItems();
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
		
	}

	/**
	 *  1. Display the news page (JSP page is loaded, passing pending messages)
	 * 	2. Forwarded to page being requested
	 */
	private void showNews() {
		// Reads the session attribute NewsHassBeenDisplayed, the same one set below when news is
		// shown inline.
		final boolean hasDisplayed = request.getSession().getAttribute("NewsHassBeenDisplayed") != null; 
		if( hasDisplayed ) {			
			dispatchNews();
			return;
		}
		
		List<NewsItem> list = NewsManager.getInstance().loadItems();		
		if( list == null || list.size() == 0 ) {			
			dispatchNews();
			return;
		}
		
		// There is news. Web items are collected for display, email items are sent
		final StringBuffer htmlNews = new StringBuffer();
		
		final List<String> listNews = new ArrayList<String>(list.size());
		boolean hasEmail = false;
		// Items with any other target are skipped.
		for( int i = 0; i < list.size(); ++i ) {
			if( list.get(i).getTarget() == NewsItem.NewsTarget.TP_WEB ) {
				listNews.add(list.get(i).getText());
				htmlNews.append(list.get(i).getText()).append(StringDecoder.decode(""));
			}
			else if( list.get(i).getTarget() == NewsItem.NewsTarget.TP_EMAIL ) {				
				sendNewsByEmail(list.get(i).getText());
				hasEmail = true;				
			}
		}
		
		// If even one item went out by email, the collected web items are not shown for this
		// request.
		if( hasEmail ) {
			dispatchNews();
			return;
		}
		
		request.setAttribute(StringDecoder.decode(""), listNews);
		
		final String flagShowUriContent = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		final boolean boolShowUriContent = flagShowUriContent.equalsIgnoreCase(StringDecoder.decode(""));
		// When the system property matches, the news HTML travels with the request and the flag is
		// set, so later requests go straight to dispatchNews. Otherwise the news JSP is shown and
		// no flag is set.
		if( boolShowUriContent ) {
			request.setAttribute(StringDecoder.decode(""), htmlNews.toString());
			request.getSession().setAttribute("NewsHassBeenDisplayed", StringDecoder.decode("")); // Set the flag
			dispatchNews();
			return;
		}
		
		this.dispatchToJsp(StringDecoder.decode(""));	
	}
	
	private void dispatchNews() {
		
		String srcNews = request.getParameter(StringDecoder.decode(""));
		// Only requests whose source parameter matches trigger saveItems here, before the forward.
		if(srcNews != null && srcNews.equalsIgnoreCase(StringDecoder.decode("")) ) {
			NewsManager.getInstance().saveItems();
		}
		
		String page = FileUtil2.resolveTemplatePath(StringDecoder.decode(""));
		worker.forward(page, request, response);
	}
}
