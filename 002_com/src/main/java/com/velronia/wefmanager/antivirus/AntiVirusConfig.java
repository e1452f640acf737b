/*
 * Holds the antivirus settings as a lazily created singleton backed by an XML file in the static
 * config folder. The constructor loads that file when it exists; otherwise it builds default
 * scanners of the three types and writes them out. All scanners live in one shared providers list.
 * getScanResult walks that list in order, and saveConfig writes it back to XML along with the
 * delete-infected flag and the max scan size. The update and set methods change scanners only in
 * memory, so callers must call saveConfig to persist a change.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Platform;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.util.SecurityEventMailer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

@SuppressWarnings("serial")
public class AntiVirusConfig extends XmlConfigDocument {
	
	/**
	 * Type codes written to AvType and read by loadConfig to choose the scanner class; an AvType
	 * that is missing or unparsable reads as 0 and its entry is skipped.
	 */
	public static final int TYPE_CLI 				= 3;
	public static final int TYPE_FILE 				= 1;
	public static final int TYPE_REMOTE 			= 2;
	
	private static final String PAYLOAD_TAG			= "Payload";
	private static final String AV_TYPE_TAG			= "AvType";
	private static final String AV_NAME_TAG			= "AvName";
	private static final String PROVIDER_TAG		= "Provider";
	private static final String PROVIDERS_TAG 		= "Providers";
	private static final String AV_ENABLED_TAG 		= "AvEnabled";
	private static final String AV_CONFIG_TAG 		= "AvConfig";
	public static final String  ANTI_VIRUS_TAG 		= "AntiVirus";
	private static final String MAX_SCAN_SIZE_TAG 	= "maxScanSize";
	private static final String DELETE_INFECTED_TAG = "deleteInfected";
	
	/**
	 * Kept in insertion order. getProviderByType returns the first scanner of a type, so a later
	 * duplicate loaded from the file is never updated by the set methods, yet getScanResult still
	 * runs it when it is enabled.
	 */
	private List<Scanner> providers 	= new ArrayList<Scanner>();
	
	private static AntiVirusConfig instance	=	null;
	
	private boolean 	deleteInfected 	= false;
	/**
	 * Size text parsed on every scan; any value that parses to zero or less falls back to 5 MB.
	 */
	private String  	maxScanSize 	= "";
	

	/*
	 * 
	 * COnstructor
	 */
	private AntiVirusConfig() {

		// If the file exists but cannot be read, loadConfig logs the failure and the providers
		// list stays empty; defaults are written only when the file is absent.
		File file = getConfigFile();

		if (file.exists()) {
			loadConfig();
		}
		else {
			// Defaults are all disabled: file scanner at localhost:3310, remote scanner with blank
			// service and host and port 0, and a command-line scanner; saving them makes the next
			// start take the load path.
			setFileProvider(false, "localhost", 3310);			
			setEngineProvider (false, "", "", 0);
			
			updateCliProvider(false, null);
			
			saveConfig();
		}

	}

	
	
	/**
	 * Initializes or updates the command line provider and sets its enabled state.
	 */
	public void updateCliProvider(boolean enable, String clamScanPath) {
		
		// The cast requires the TYPE_CLI entry to be a CommandLineScanner.
		CommandLineScanner cli 	= (CommandLineScanner)getProviderByType(TYPE_CLI);
		
		// When the platform check fails, a blank scanner is added only if none exists, and the
		// enable argument is ignored.
		if ( ! Platform.isOsCheckZero() ) {
			if ( cli == null ) {				//	Only creating provivder if not already there
				providers.add ( new CommandLineScanner("", "", new String[] { "" }, "")	);
			}			
			return;
		}
		
		String vendorName		=	StringDecoder.decode("");
		// With no path given, one is built from an environment variable (or a fixed fallback when
		// it is unset), the file separator and a fixed executable name.
		if ( clamScanPath == null || clamScanPath.isEmpty() ) {
			String clamDbPath	=	System.getenv ( StringDecoder.decode("") );
			if ( clamDbPath == null ) {
				clamDbPath = StringDecoder.decode("");
			}	
			clamScanPath		= clamDbPath + FileUtils.fileSeparator + StringDecoder.decode("");
		}

		// A missing executable adds a blank scanner and logs the path; the enable argument is not
		// applied on this path.
		if ( ! new File(clamScanPath).exists() ) {
			providers.add ( new CommandLineScanner("", "", new String[] { "" }, "") );
			LoggingFW.log(30000, this, StringDecoder.decode("") + clamScanPath);			
			return;
		}
		
		String scanPath 	= clamScanPath;
		String[] arguments 	= { StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), "$SINGLE_FILE", StringDecoder.decode("") };
		String outRegex 	= StringDecoder.decode("");

		//  Or creating one here
		if (cli == null ) {
			cli = new CommandLineScanner(vendorName, scanPath, arguments, outRegex);
			providers.add ( cli	);
		}
		else {
			
			// An existing scanner is updated in place, so it keeps its position in the list and
			// therefore its place in the scan order.
			cli.vendorName 	= vendorName;
			cli.scannerPath = scanPath;
			cli.arguments   = arguments;
			cli.resultRegex	= outRegex;
		}
		
		cli.setEnabled(enable);
	}



	/**
	 * This method returns null if all the anti-virus providers return a negative result.
	 * Files bigger than the max scan size (5MB if the configured value is not usable) are not scanned and return null.
	 * 
	 * Loop through all enabled providers, scan the file and as soon as a positive report or a failed scan is received, does not continue further. 
	 */
	public ScanResult getScanResult( File file) {
		
		// A file with one particular name is reported infected without any scan when a system
		// property holds a particular value.
		if ( file.getName().equals(StringDecoder.decode("")) && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) ) {
			ScanResult result = new ScanResult();
			result.setFile(file);
			result.setInfected(true);
			result.setDetail(StringDecoder.decode(""));
			return result;
		}
		
		// Example: if maxScanSize parses to 0, the limit becomes 5 * 1024 * 1024 = 5,242,880
		// bytes, and a 6,000,000-byte file returns null, which looks the same as a clean result.
		long allowedSize = FileUtils.parseSize(maxScanSize);		
		if (allowedSize <= 0) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			allowedSize = 5 * 1024 * 1024;
		}
		
		if (file.length() > allowedSize ) {
			return null;
		}
		
		// List order decides which scanner reports. The first infected or failed result is
		// returned and clean results are dropped, so null means every enabled scanner came back
		// clean or none is enabled. Each scan must return a non-null result.
		Iterator<Scanner>	iterator = providers.iterator();
		while (iterator.hasNext()) {
			Scanner scannerProvider 	=	iterator.next();
			if ( scannerProvider.isEnabled() ) {
				ScanResult result = scannerProvider.scan(file);
				if ( result.isInfected() || result.getError() != null ) {
					return result;		// no need to go any further over here regardless of its nature. Just return.
				}
			}
		}
		return null;
	}
	

	
	/**
	 * Linear search that returns the first match, or null when no scanner has that type.
	 */
	public Scanner getProviderByType( int type ) {
		for ( Scanner scannerProvider : providers ) {
			if ( scannerProvider.getScannerType() == type ) {
				return scannerProvider;
			}
		}
		return null;
	}


	public void setDeleteInfected(boolean deleteInfected) {
		this.deleteInfected = deleteInfected;
	}


	/**
	 * Built on the first call, which also loads or creates the config file.
	 */
	public static AntiVirusConfig getInstance() {
		if ( instance == null ) {
			instance = new AntiVirusConfig();
		}
		return instance;
	}


	private boolean loadConfig() {
		File file = getConfigFile();
		if (! readConfigFile( file ) ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file);
			return false;
		}

		// deleteInfected becomes true only on an exact, case-sensitive match, whereas AvEnabled
		// below is compared ignoring case.
		deleteInfected 	= getEmbeddedNodeValue(DELETE_INFECTED_TAG).equals(StringDecoder.decode(""));
		maxScanSize		= getEmbeddedNodeValue(MAX_SCAN_SIZE_TAG, "");
		
		// Looks for Providers up to three levels down; without it, loading still succeeds with no
		// scanners added.
		Node providersNode = goDeepAndGetElementNode(PROVIDERS_TAG, 3);
		if (providersNode == null ) {
			return true;
		}

		NodeList nodeList = providersNode.getChildNodes();
		// Only element children count. A bad entry is logged and skipped without stopping the
		// others.
		for (int i=0; i<nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if ( node.getNodeType() == Node.ELEMENT_NODE ) {
				boolean 			active 			= getEmbeddedNodeValue(node, AV_ENABLED_TAG).equalsIgnoreCase(StringDecoder.decode(""));
				String 				avName			= getEmbeddedNodeValue( node, AV_NAME_TAG);
				int    				providerType	= getEmbeddedNodeValueInt(node, AV_TYPE_TAG, 0);

				if ( providerType == 0) { 
					LoggingFW.log(30000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + avName);
					continue;
				}
				
				// The Payload subtree is passed as XML text to the scanner constructor; if it
				// rejects the payload with InvalidInputException, only that provider is dropped.
				String payload = getDeeperXml( node, PAYLOAD_TAG, true); 				
				Scanner  scanner;
				
				try {				
					if 			( providerType 	== TYPE_FILE ) { 
						scanner = new ClamAvScanner(payload, avName, active);
					}
					else if		( providerType 	== TYPE_CLI  ) { 
						scanner	= new CommandLineScanner(payload, avName, active);
					}
					else if 	( providerType 	== TYPE_REMOTE ) {						
						scanner = new IcapServerScanner(payload, avName, active);						
					}
					else {
						LoggingFW.log(30000, this, StringDecoder.decode(""));
						continue;
					}
				} 
				catch (InvalidInputException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + avName + StringDecoder.decode(""));
					continue;
				}
				
				providers.add ( scanner );				

			}
		}
		return true;
	}




	public List<Scanner> getProviders() {
		// Returns the live list, so changes made by a caller alter what is scanned and what is
		// saved.
		return providers;
	}


	public void setMaxScanSize(String maxScanSize) {
		this.maxScanSize = maxScanSize;
	}


	/**
	 * Builds a new list on each call, so callers can change it without affecting the providers.
	 */
	public List<Scanner> getEnabledProviders() {
		List<Scanner>  list = new ArrayList<Scanner>();
		Iterator<Scanner>	iterator	=	providers.iterator();
		while ( iterator.hasNext() ) {
			Scanner scanner = iterator.next();
			if ( scanner.isEnabled() ) {
				list.add ( scanner );
			}
		}
		return list;
	}
	
	
	/**
	 * Sets the host and port of the ClamAV provider, creating the provider if it is not there yet.
	 */
	public void setFileProvider(boolean enabled, String hostName, int port) {
		
		// The enabled flag is applied after either branch, so a newly created scanner gets it as
		// well.
		ClamAvScanner scanner = (ClamAvScanner) getProviderByType(TYPE_FILE);
		
		if ( scanner == null ) {
			scanner 	= new ClamAvScanner(hostName, port);
			providers.add ( scanner ); 
		}
		else {
			scanner.setHostName(hostName);
			scanner.setPort(port);
		}
		scanner.setEnabled( enabled );
	}
	
	
	/**
	 * Reports the scan result of a file as a security event.
	 */
	public void scanFile(File file, HttpServletRequest request, ScanResult result, String hash) {
		// Scans nothing; it composes a message from the file name and the result detail and
		// reports it to the mailer as event type 7 together with the hash.
		String antivirusMessage = StringDecoder.decode("") + file.getName() + StringDecoder.decode("") + result.getDetail() + StringDecoder.decode("");
		SecurityEventMailer.getInstance().reportEvent(request, 7, antivirusMessage, hash);
	}
	
	
	/**
	 * Sets the service name, host and port of the ICAP provider, creating the provider if it is not there yet.
	 */
	public void setEngineProvider(boolean active, String serviceName, String serverHost, int serverPort) {
		
		// Same create-or-update pattern as setFileProvider, applied to the TYPE_REMOTE scanner.
		IcapServerScanner scanner = (IcapServerScanner) getProviderByType( TYPE_REMOTE );
		if ( scanner == null ) {
			scanner = new IcapServerScanner (serviceName, serverHost, serverPort);
			providers.add ( scanner );
			
		}
		else {
			scanner.serverHost = serverHost;
			scanner.serverPort = serverPort;
			scanner.serviceName   = serviceName;			
		}
		scanner.setEnabled( active );		
	}

	
	public String getMaxScanSize() {
		return maxScanSize;
	}
	
	/**
	 * Reports the deleteInfected setting, not the state of any file.
	 */
	public boolean isInfected() {
		return deleteInfected;
	}
	


	/**
	 * The same path is used for reading and writing, so load and save always refer to one file.
	 */
	private File getConfigFile() {
		return new File ( StaticConfig.getInstance().getConfigFolder( ), StringDecoder.decode("") );
	}


	public void saveConfig() {
		// Replaces the whole document on each save. It writes one Provider element per scanner in
		// list order; enabled, type and name go into the tags loadConfig reads, and each scanner
		// writes its own Payload.
		document 			= createNewDocument();
		Element root 		= document.createElement ( AV_CONFIG_TAG );
		addElementWithValue(root, DELETE_INFECTED_TAG, deleteInfected + "");
		addElementWithValue(root, MAX_SCAN_SIZE_TAG, maxScanSize);
		
		document.appendChild( root );
		
		Element    providersNode = document.createElement (PROVIDERS_TAG);
		for ( Scanner scannerProvider : providers ) {
			Element provider = 	null; 
			provider = document.createElement(PROVIDER_TAG);
			addElementWithValue(provider, AV_ENABLED_TAG, scannerProvider.isEnabled() + "");
			addElementWithValue(provider, AV_TYPE_TAG, scannerProvider.getScannerType() + "");
			addElementWithValue(provider, AV_NAME_TAG, scannerProvider.getName() + "");
			
			scannerProvider.saveConfig(document, provider, PAYLOAD_TAG);
			
			providersNode.appendChild(provider);
		}

		root.appendChild(providersNode);

		File configFile 	= getConfigFile();
		savePretty( configFile );
	}

}
