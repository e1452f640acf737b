/*
 * Holds the license state for a product and refreshes it from a remote verification address built
 * from the client id, license key, product id, a hash of the local host name and the version. The
 * response is parsed through the inherited load, getValue and findElement methods, and the child
 * elements of one element become the cached entries. getEntries starts a background refresh, then
 * filters the cached entries against an id list stored in Settings, which saveEntries extends. The
 * setters should be called before the first check, because the address is built from the current
 * field values.
 */
package com.velronia.sradef.backup;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.NetworkUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.common.config.AbstractConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.config.Settings;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Verifies the license against a remote server and keeps the list of entries
 * returned by it. Unless forced, the remote check is repeated at most once
 * every ten days.
 */
public class ActivationChecker extends AbstractConfig{
	
	/**
	 * Sent as part of the verification address.
	 */
	private int clientId;


	/**
	 * While true, refreshAsync returns without starting another check.
	 */
	private boolean busy = false;
	private static ActivationChecker instance = null;
	/**
	 * Time of the last completed check; zero means no check yet, so verifyRemote contacts the
	 * server whatever the interval.
	 */
	private long lastCheckMillis;
	private String licenseKey;
	private int productId;
	private int version;
	/**
	 * Refilled only by verifyRemote, which adds only entries whose id is above zero.
	 */
	private List<ServerSettings> entries = new ArrayList<ServerSettings>();

	public int getClientId() {
		return clientId;
	}

    /**
     * Joins the ids of the cached entries with a separator and appends them to the stored list, or
     * replaces it when it is blank. Ids already stored are not removed, so a repeated save can
     * store an id twice. An InvalidInputException is logged and the stored value is left as
     * Settings holds it.
     */
    public void saveEntries() {
    	String RestrictToSystems = Settings.getInstance().getValue( "", "" );
		// 1. Build up the id list from the entries
		StringBuffer sbU = new StringBuffer();
		for ( int i = 0; i < entries.size(); i ++ ) {
			if ( entries.get( i ).getId() >= 0 ) {
				if ( sbU.length() > 0 ) {
					sbU.append( unnamed.D.k("") );
				}
				sbU.append( entries.get( i ).getId() );
			}
		}
		
		String restrictTo = "";
		// A blank stored value takes only the new ids, so the result has no leading separator.
		if ( RestrictToSystems == null || RestrictToSystems.trim().length() == 0 ) {
			restrictTo = sbU.toString();
		} else {
			restrictTo = RestrictToSystems + unnamed.D.k("") +sbU.toString();
		}

		try {
			// When set reports false the key is created with define, then the settings are saved
			// in both cases.
			if ( ! Settings.getInstance().set( "", restrictTo ) ) {
				Settings.getInstance().define( "", restrictTo, (short) 1 );
			}
			Settings.getInstance().save();
		} catch (InvalidInputException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}
    	
    }

	/*
	 * Private constructor ensures that only one instance of this class
	 * exists at all times.
	 * 
	 */
	private ActivationChecker(  ) {
		entries = new ArrayList<ServerSettings>();
	}

	/**
	 * Returns a new list, so callers cannot change the cache. The refresh runs on another thread,
	 * so this call sees the entries from before it finishes. Entries whose id is in the stored
	 * list are left out of the result.
	 */
	public List<ServerSettings> getEntries() {
		refreshAsync( false );
		
		String RestrictToSystems = Settings.getInstance().getValue( "", "" );
		
		List<ServerSettings> list = new ArrayList<ServerSettings>( entries.size() );
		
		// If there are no stored entries then proceed with the cache list
		if ( RestrictToSystems == null || RestrictToSystems.trim().length() == 0 ) {
			list.addAll( entries );
			return list;
		}

		// Read the stored key, convert it to a list of integers
		Tokenizer t = new Tokenizer( RestrictToSystems, unnamed.D.k("") );
		List<Integer> listU = new ArrayList<Integer>( t.countTokens() );
		
		// Build up an array of integers
		for ( int i = 0; i < t.countTokens(); i ++ ) {
			try {
				listU.add( new Integer( t.getToken( i ) ) );
			} catch ( NumberFormatException e ) {
				// ignore the entry, continue
			}
		}

		for ( int i = 0; i < entries.size(); i ++ ) {
			// If not in the access list add it to the list that will be sent back
			if ( ! listU.contains( new Integer( entries.get( i ).getId() ) ) ) {
				list.add( entries.get( i ) );
			}
		}
		
		
		// Logic for previous versions
		File f = null;
		// The legacy file is used only when filtering leaves no entry. Its content becomes the
		// site name of one entry with id -1 in LEGACY mode; if reading fails, the entry keeps the
		// initial value.
		if ( ( f = new File( StaticConfig.getInstance().getConfigFolder(), unnamed.D.k("") ) ).exists() ) {
			// If there are no entries configured ... and adding this old one would allow access then add it to the list
			if ( list.size() == 0 ) {
				String licenceId = unnamed.D.k("");
				try {
					licenceId = FileUtil2.readFile( f );
				} catch (IOException e) {
					LoggingFW.log( 40000, this, unnamed.D.k("") + e.getMessage() );
				}
				ServerSettings scu = new ServerSettings();
				scu.setId( -1 );
				scu.setSiteName( licenceId );
				scu.setMode( Mode.LEGACY );
				list.add( scu );
			}
		}
		return list;
	}
	
	public static ActivationChecker getInstance() {
		if ( instance == null ) {
			instance = new ActivationChecker();
		}
		return instance;
	}

	public int getProductId() {
		return productId;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	/**
	 * Makes the next verifyRemote contact the server even without forcing.
	 */
	public void resetLastCheck() {
		lastCheckMillis = 0;
	}
	
	/**
	 * lastCheckMillis starts at zero, so this unforced run still contacts the server.
	 */
	public static void main( String args[] ) {
		ActivationChecker.getInstance().setClientId( 1 );
		ActivationChecker.getInstance().setProductId( 345 );
		ActivationChecker.getInstance().setLicenseKey( unnamed.D.k("") );
		ActivationChecker.getInstance().verifyRemote( false );
	}
	
	public void setVersion( int version ){
		this.version = version;
	}
		
	/**
	 * A forced refresh runs on the caller's thread and returns after it completes; an unforced one
	 * starts a new thread and returns at once.
	 */
	private void refreshAsync( final boolean forceRefresh ) {
		
		if ( busy ) {
			return;
		}
		
		if ( forceRefresh ) {
			busy = true;
			verifyRemote( true );
			busy = false;
			return;
		}

		Runnable r = new Runnable() {
			public void run()  {
				busy = true;
				verifyRemote( false );
				busy = false;
			}
		};
		Thread t = new Thread( r );
		t.start();
	}
	
	
	/**
	 * Prefix of the verification request
	 */
	private String getSeed() {
		return unnamed.D.k("");
	}
	
	/**
	 * Goes through getEntries, so it also starts a refresh and counts a legacy entry when one is
	 * added.
	 */
	public int getEntryCount() {
		return getEntries().size();
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}


	public void setProductId(int productId) {
		this.productId = productId;
	}

	private void verifyRemote( boolean forceRefresh ) {
		
		// 1000l*60*60*24*10 is 864,000,000 ms, ten days; the long literal keeps the product in
		// long arithmetic.
		if ( lastCheckMillis != 0 && lastCheckMillis > System.currentTimeMillis() - 1000l * 60 * 60 * 24 * 10 && ! forceRefresh ) {
			// Make sure that the last check was less than 10 days ago, otherwise
			// always refresh
			return;
		}

		String finalAddress = getSeed() + unnamed.D.k("") + clientId + unnamed.D.k("") + licenseKey + unnamed.D.k("") + productId + unnamed.D.k("") + NetworkUtils.getLocalHostName().hashCode() + unnamed.D.k("") + version;
		
		try {
			String s = FileUtil2.fetchUrl( finalAddress, 5000 );

			// Parse failure returns without updating lastCheckMillis, so the next call retries.
			if ( ! load( FileUtil2.toInputStream( s ) ) ) {
				LoggingFW.log( 40000, this, unnamed.D.k("") );
				return;
			}
			
			String status = getValue( "", unnamed.D.k("") );
	    	// This status and the next only record the check time, and leave the cached entries as
	    	// they were; the second also notifies the license listener.
	    	if ( status.equalsIgnoreCase( unnamed.D.k("") ) ) {
	    		LoggingFW.log( 40000, this, unnamed.D.k("") + s );
				lastCheckMillis = System.currentTimeMillis();
				return;
				
	    	}

			if ( status.equalsIgnoreCase( unnamed.D.k("") ) ) {
	    		LoggingFW.log( 20000, this, unnamed.D.k("") );
				LicenseStatus.getInstance().getListener().onVerified();
				lastCheckMillis = System.currentTimeMillis();
	    		return;
	    	} 

			// Only these two statuses rebuild the entries; any other is logged with the raw
			// response and still counts as a check.
			if ( status.equalsIgnoreCase( unnamed.D.k("") ) || status.equalsIgnoreCase( unnamed.D.k("") ) ) {
				// continue
			} else {
	    		LoggingFW.log( 40000, this, unnamed.D.k("") + s );
				lastCheckMillis = System.currentTimeMillis();
				return;
			}

			// Cleared before the rebuild, so entries from an earlier response do not remain.
			entries.clear();
			Element root = findElement( unnamed.D.k(""), 2 );
			NodeList nl = root.getChildNodes();
			for ( int i = 0; i < nl.getLength(); i ++ ) {
				Node n = nl.item( i );
				// Text and other non-element children between the entry elements are skipped.
				if ( n.getNodeType() != Node.ELEMENT_NODE ) {
					continue;
				}
				Element e = (Element) n;
				String id = e.getAttribute( unnamed.D.k("") );
				String flag = e.getAttribute( unnamed.D.k("") );
				
				String siteName = getNodeText( n );
				try {
					siteName = URLDecoder.decode( siteName, "" );

					ServerSettings scu = new ServerSettings();
					if ( flag != null && flag.equals( "" ) ) {
						scu.setMode( Mode.FLAGGED );
					}
					// A non-numeric id throws here, so that child is logged and not added; ids of
					// zero or below are parsed but dropped.
					scu.setId( Integer.parseInt( id ) );
					scu.setSiteName( siteName );
					if ( scu.getId() > 0 ) {
						entries.add( scu );
					}
				} catch (UnsupportedEncodingException e1) {
					LoggingFW.log( 40000, this, e1.getMessage(), e1 );
				} catch ( NumberFormatException e1 ) {
					LoggingFW.log( 40000, this, e1.getMessage(), e1 );
				}
				
				
				if ( LoggingFW.isDebugEnabled( this ) ) {
				
					LoggingFW.log( 10000, this, unnamed.D.k("") + id + unnamed.D.k("") + siteName );
				}
					
			}
			
			if ( LoggingFW.isDebugEnabled( this ) ) {
				LoggingFW.log( 10000, this, unnamed.D.k("") + s );
			}
			
			lastCheckMillis = System.currentTimeMillis();
		
		} catch ( VelroniaException e ) {
    		LoggingFW.log( 40000, this, unnamed.D.k("") );
			LoggingFW.log( 10000, this, unnamed.D.k("") + finalAddress + unnamed.D.k("") + e.getMessage());
	    } 

	}

}
