/*
 * Fetches text from a URL given by a subclass and parses it as XML. Each node matched by the
 * subclass's item tag becomes a LineItem with name, code, discount, index, unit price and
 * quantity. load runs from the constructor, so subclass overrides of getFeedUrl and getItemTag are
 * called before subclass fields are initialized. Any failure is caught and its message kept in
 * error, with loaded left false. Items parsed before a failure stay in the list.
 */
package com.velronia.x.order;

import com.velronia.commons.util.FileUtil2;
import com.velronia.common.config.XPathHelper;
import com.velronia.web.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public abstract class ItemFeed {
	
	protected boolean loaded;
	protected List<LineItem> items = new ArrayList<LineItem>();
	protected String error;

	public ItemFeed(){
		load();
	}
	
	public String getError(){
		return error;
	}
	
	protected abstract String getFeedUrl();
	
	protected boolean load(){
		HttpClient fetcher = createFetcher();
		try {
			String content = fetcher.fetchTextWithTimeout( getFeedUrl(), 300000);
			XPathHelper xph = new XPathHelper(FileUtil2.stringToStream(content));
			NodeList nl;
			
			nl = xph.selectNodes("" + getItemTag() + StringDecoder.decode(""));

			for (int idx = 0; idx < nl.getLength(); idx++){
				LineItem e = new LineItem();
				e.setName( xph.getAttribute( nl.item(idx), ""));
				e.setCode( xph.getAttribute( nl.item(idx), StringDecoder.decode("")));
				// Missing attributes fall back to the given default before parsing; an unparsable
				// value throws NumberFormatException, which leaves the loop through the catch
				// below.
				e.setDiscountPercent( Float.parseFloat(xph.getAttributeOrDefault( nl.item(idx), StringDecoder.decode(""), "")));
				e.setIndex(Integer.parseInt(xph.getAttributeOrDefault( nl.item(idx), "", "")));	
				e.setUnitPrice( Float.parseFloat(xph.getAttributeOrDefault( nl.item(idx), StringDecoder.decode(""), "")));
				e.setQuantity(Integer.parseInt(xph.getAttributeOrDefault( nl.item(idx), StringDecoder.decode(""), "")));
				items.add(e);
			}
			// loaded becomes true only after every matched node has been parsed and added.
			return loaded = true;
		}
		catch (Exception e){
			error = e.getMessage();
			return false;
		}	
	}
	
	protected HttpClient createFetcher(){
		return new HttpClient();
	}
	
	/**
	 * Returns the tag on which the search on each node of the XML is performed.
	 * 
	 * @return The item tag
	 */
	protected abstract String getItemTag();
	
	public List<LineItem> getItems(){
		return items;
	}
	
	public boolean isLoaded(){
		return loaded;
	}
}
