package com.velronia.commons.rates;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.xml.XmlDocument;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * This class can be used to fetch holding feeds - amount being held, 
 * its denomination, its value etc. from an external data provider using
 * the XML format. 
 * 
 * This class gives you a foundation for writing your own holdings feed. 
 * 
 * @see HttpClient
 * @see Holding
 */
public abstract class HoldingsFeed {

	protected List<Holding> holdings = new ArrayList<Holding>();

	protected String error;

	protected boolean loaded;

	public List<Holding> getHoldings() {
		return holdings;
	}

	/**
	 * Sub-classes must advise the source URL. 
	 * 
	 * @return Source URL
	 */
	abstract protected String getSourceUrl();

	/**
	 * Returns true if the contents were fetched successfully
	 * 
	 * @return True if the holdings feed was loaded successfully
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Returns the error during load in case any
	 * 
	 * @return Error message encountered during HTTP get, XML processing etc.
	 */
	public String getError() {
		return error;
	}

	/**
	 * This method encapsulates the logic of fetching the holdings feed,
	 * parsing it and transforming it into an object model
	 * 
	 * @return Returns true if the holdings feed was fetched successfully
	 */
	protected boolean load() {
		HttpClient client = createHttpClient();

		XmlDocument xmlDoc;
		try {
			String content = client.fetchString(getSourceUrl(), 300000);
			xmlDoc = new XmlDocument(FileUtil2.toInputStream(content));

			NodeList nodes = xmlDoc.selectNodes("" + getQueryString() + StringDecoder.decode(""));
			for (int i = 0; i < nodes.getLength(); i++) {
				Holding holding = new Holding();

				holding.setCurrency(xmlDoc.getAttributeOrEmpty(nodes.item(i), ""));
				holding.setName(xmlDoc.getAttributeOrEmpty(nodes.item(i), StringDecoder.decode("")));
				holding.setPercent(Float.parseFloat(xmlDoc.getAttribute(nodes.item(i), StringDecoder.decode(""), "")));
				holding.setPrecision(Integer.parseInt(xmlDoc.getAttribute(nodes.item(i), "", "")));
				holding.setPrice(Float.parseFloat(xmlDoc.getAttribute(nodes.item(i), StringDecoder.decode(""), "")));
				holding.setQuantity(Integer.parseInt(xmlDoc.getAttribute(nodes.item(i), StringDecoder.decode(""), "")));
				holdings.add(holding);
			}

			loaded = true;
			return true;
		} catch (Exception e) {
			error = e.getMessage();
		}
		return false;
	}

	/**
	 * Creates and returns an instance of {@link HttpClient}.
	 * <br/>Sub-classes can override this to return a more suitable 
	 * ( like one with proxy settings ) instance of HttpClient
	 */
	protected HttpClient createHttpClient() {
		return new HttpClient();
	}

	/**
	 * This method must be implemented by the sub-classes to return the
	 * query used to select the holding nodes from the fetched XML document.
	 */
	abstract protected String getQueryString();

	/**
	 * Loads the holdings feed when the instance is created
	 */
	public HoldingsFeed() {
		super();
		load();
	}
}
