/*
 * Keeps news items fetched as XML from a remote URL and hides those whose ids are stored as read
 * in AppConfig. loadItems starts a refresh and then returns the cached items minus read ids, or a
 * single fallback item from a config file when none remain; saveItems appends the cached ids to
 * that stored list. fetchReport builds the URL from label, type, reportName, interval, the host
 * name's hash and mode, parses the reply with the inherited XmlConfigDocument methods, checks a
 * status value and only then replaces items. One lazily created instance is shared, and
 * lastChecked suppresses unforced fetches for ten days after a recorded check.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class NewsManager extends XmlConfigDocument {

	private static final String READ_ITEMS_KEY = "";
	
	private String reportName;
	private int type;
	private int interval;
	
	private String getLabel() {
		return StringDecoder.decode("");
	}
	
	public String getReportName() {
		return reportName;
	}
	
	
	/**
	 * Sets sample parameters on the shared instance and runs one unforced fetch on the calling
	 * thread.
	 */
	public static void main(String[] args) {
		getInstance().setType( 1 );
		getInstance().setInterval( 345 );
		getInstance().setReportName( StringDecoder.decode("") );
		
		getInstance().fetchReport( false );
	}
	private long lastChecked = 0;
	private int mode ;

	/**
	 * Created lazily by getInstance on first use.
	 */
	private static NewsManager instance =     null;

	// Prevents concurrent refreshes
	private boolean refreshing = false;

	// News items from the last fetch
	private List<NewsItem> items;
	
	public List<NewsItem> loadItems() {

		// refresh(false) starts the fetch on a new thread and returns at once, so the filtering
		// below uses the items left by earlier fetches, starting with the empty list from the
		// constructor.
		refresh( false );
		
		String cfg_unreadItems = AppConfig.getInstance().getStringValue(READ_ITEMS_KEY, "");

		List list = new ArrayList(items.size() );
		// With no read ids stored, every cached item is returned in a new list.
		if ( cfg_unreadItems == null || cfg_unreadItems.trim().length() == 0 ) {
			list.addAll( items )  ;
			return list;
		}
		Tokenizer  t = new Tokenizer( cfg_unreadItems, StringDecoder.decode("") );
		
		List readList = new ArrayList( t.countTokens() );
		// Tokens that are not integers are skipped, so a damaged entry drops only that id; tokens
		// 3, x and 7 give read ids 3 and 7.
		for ( int i = 0 ; i < t.countTokens() ; i++ ) {
			try {
				readList.add( Integer.valueOf( t.getToken( i ))) ;
			} catch (NumberFormatException nfe) {
			}
		}
		
		for ( int i = 0 ; i < items.size(); i++ ) {
			// Items keep their fetched order and are kept when their id is absent from the read
			// ids.
			if ( !readList.contains( new Integer( ( items.get(i)).getId() ) ) ) {
				list.add( items.get(i ) );
			}
		}

		// Fallback entry read from a file in the config folder when no items are left
		File fCustom = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		// The fallback applies only when the file exists and nothing is left after filtering; its
		// id -1 sets it apart from fetched items, which always have ids above 0.
		if ( fCustom.exists() && list.size() == 0 ) {
			String def;
			try {
				def = FileUtil2.readFile(fCustom);
			} catch (IOException e) {
				// On a read failure the message becomes a decoded default text and the error is
				// logged at level 40000.
				def = StringDecoder.decode("");
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
			}

			NewsItem item = new NewsItem();
			item.setId(-1);
			item.setMessage(def);
			item.setTarget(NewsItem.NewsTarget.TP_WEB);
			list.add( item );
		}
			
		return list;
	}

	public static NewsManager getInstance() {
		if ( instance == null ) {
			instance = new NewsManager();
		}
		return instance;
	}
	public int getType() {
		return type;
	}

	public int getItemCount() {
		return loadItems().size();
	}
	
	public void saveItems() {

		// Get the existing string
		String cfg_unreadItems = AppConfig.getInstance().getStringValue(READ_ITEMS_KEY, "");

		// Collect the ids of the current items
		StringBuffer sb = new StringBuffer();
		// Every cached item's id of 0 or more is recorded, not only the ones shown; existing ids
		// are not removed, so saving twice appends the same ids again.
		for ( int i = 0 ; i < items.size(); i++ ) {
			if ( (items.get(i)).getId() >= 0 ) {
				if ( sb.length() > 0 ) {
					sb.append( StringDecoder.decode("") );
				}
				sb.append(items.get(i).getId());
			}
		}

		if ( cfg_unreadItems != null && cfg_unreadItems.trim().length() != 0 ) {
			cfg_unreadItems = cfg_unreadItems + StringDecoder.decode("") + sb.toString();
		} else {
			cfg_unreadItems = sb.toString();
		}

		try { 
			// A false return from setConfigValue is taken to mean the key is missing, so the value
			// is added instead, and then the whole config is written.
			if ( !AppConfig.getInstance().setConfigValue(READ_ITEMS_KEY, cfg_unreadItems) ) {
				AppConfig.getInstance().addConfigValue(READ_ITEMS_KEY, cfg_unreadItems, (short) 1);
			} 
			AppConfig.getInstance().saveConfig();
		} catch ( InvalidInputException iie ) {
			LoggingFW.log(40000, this, iie.getMessage(), iie);
		}

	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	private NewsManager(  ) {
		this.items = new ArrayList<NewsItem>();
		mode = 0;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void invalidateCache() {
		// With lastChecked at 0, the next fetchReport skips the ten-day check.
		lastChecked = 0;
	}

	/**
	 * Fetches the report, in a separate thread unless synch is set.
	 *
	 */
	private void refresh(boolean synch) {
		// Returns while the flag marks a fetch as running; synch runs a forced fetch on the
		// caller's thread, otherwise a new thread runs an unforced one.
		if ( this.refreshing ) {
			return;
		}
		if ( synch ) {
			refreshing = true;
			fetchReport( true );
			refreshing = false;
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				refreshing = true;
				fetchReport( false );
				refreshing = false;
			}
		};
		Thread t = new Thread( r );
		t.start();
	}

	public int getInterval() {
		return this.interval ;
	}
	
	private void fetchReport(boolean forced) {
		
		if ( this.lastChecked != 0 ) {
			// 24 * 10 * 60 * 60 * 1000 is 864,000,000 ms, ten days, and still fits in an int.
			if ( lastChecked > System.currentTimeMillis() - 24 * 10 * 60 * 60 * 1000      && !forced  ) {
				return; // Last checked within last 10 days
			}
		}
		String url ;
		// The host name enters the URL only as its hashCode.
		url = getLabel() + StringDecoder.decode("") + type + StringDecoder.decode("") + reportName + StringDecoder.decode("")+ interval + StringDecoder.decode("") + Exemptions.getHostNameQuietly().hashCode() + StringDecoder.decode("") + mode;
		try {
			String response = FileUtil2.fetchUrl(url, 5000 );
			// When the reply can't be parsed, lastChecked is left unchanged, so the next call
			// tries again.
			if ( !readConfig(FileUtil2.toInputStream( response))) {
				LoggingFW.log(40000, this, StringDecoder.decode("") );
				return;
			}
			
			String reportError;
			// The status chooses a branch: a matching error status or an unrecognized status logs
			// the reply and stamps lastChecked, another status logs and queries the handler, and
			// only the two accepted statuses go on to parse items.
			if ( ( reportError = getEmbeddedNodeValue( "", StringDecoder.decode("") ) ).equalsIgnoreCase( StringDecoder.decode("") ) ) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + response );
				lastChecked= System.currentTimeMillis(); 
				return;
			}
			
			if ( reportError.equalsIgnoreCase( StringDecoder.decode("") ) ) {
				LoggingFW.log(20000, this, StringDecoder.decode("")  );
				HandlerRegistry.getInstance().getHandler().isActive();
				lastChecked= System.currentTimeMillis(); 
				return;
			}

			if ( reportError.equalsIgnoreCase(StringDecoder.decode("")) || 
				 reportError.equalsIgnoreCase(StringDecoder.decode("")) ) {
				
				// Ready to parse news IF any
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") + response  );
				lastChecked= System.currentTimeMillis(); 
				return;
			}
			
			// Clear news items
			items.clear();
			
			// items is cleared only after an accepted status, so failed fetches keep the previous
			// items.
			Element reportXmlNode = (Element) goDeepAndGetElementNode(StringDecoder.decode(""), 2);
			NodeList nl = reportXmlNode.getChildNodes();
			for ( int i = 0 ; i < nl.getLength(); i++ ) {
				Node supportEntry;
				// Only element children become items; text nodes such as whitespace between
				// entries are skipped.
				if ( ( supportEntry = nl.item(i) ).getNodeType() == Node.ELEMENT_NODE ) {
					String msg;
					Element supportEntryElement = (Element) supportEntry;
					String id = supportEntryElement.getAttribute( StringDecoder.decode("") );
					String email = supportEntryElement.getAttribute( StringDecoder.decode("") );
					msg = this.getEmbeddedNodeValue( supportEntry );
					try {
						msg = URLDecoder.decode(msg,  "");
						NewsItem item = new NewsItem();
						if ( email != null && email.equals("")) {
							item.setTarget(NewsItem.NewsTarget.TP_EMAIL);
						}
						
						item.setId(Integer.parseInt(id ));
						item.setMessage(msg );
						// Entries with an id of 0 or below are dropped; an id that fails to parse
						// is logged and the loop goes on.
						if ( item.getId() > 0 ) {
							items.add( item );
						}
					} catch (UnsupportedEncodingException e) {
						LoggingFW.log(40000, this, e.getMessage(), e);
					} catch (NumberFormatException nfe) {
						LoggingFW.log(40000, this, nfe.getMessage(), nfe);
					}
					if ( LoggingFW.isDebugEnabled( this ) ) {
						LoggingFW.log(10000, this, StringDecoder.decode("") + id + StringDecoder.decode("") + msg );
					}
				}
			}
			if ( LoggingFW.isDebugEnabled( this ) ) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + response );
			}
			// lastChecked is stamped only after the whole reply has been read.
			lastChecked= System.currentTimeMillis(); 

		} catch ( VelroniaException ste ) {
			// On a VelroniaException the failure is logged, the URL and message at debug level,
			// and lastChecked stays as it was.
			LoggingFW.log(40000, this, StringDecoder.decode("") );
			LoggingFW.log(10000, this, StringDecoder.decode("") + url + StringDecoder.decode("") + ste.getMessage() );
		}
	}


	

}
