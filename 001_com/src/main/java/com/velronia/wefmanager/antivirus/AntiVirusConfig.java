/*
 * Holds the process-wide antivirus settings, loads and saves them as XML in the server home
 * directory, and runs files past the configured providers. The first getInstance call either loads
 * the file or, when it is absent, builds three disabled default providers and writes them out.
 * Providers sit in one list whose order is both the file order and the scan order. Each typed
 * setter updates the matching entry in place or appends a new one. Changes reach disk only when
 * saveConfig is called, which rewrites the whole document from memory.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.common.exceptions.StoreException;
import com.velronia.util.FileUtils;
import com.velronia.util.OperatingSystem;
import com.velronia.common.config.AbstractConfig;
import com.velronia.logging.Logger2;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.wefmanager.license2.AlertManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class AntiVirusConfig extends AbstractConfig {
	public static final String ANTI_VIRUS_CONFIG_NAME = "AntiVirus";
	private static final String CONFIG_KEY = "AvConfig";
	private static AntiVirusConfig instance = null;
	
	private static final String PROVIDERS_KEY = "Providers";
	
	/**
	 * Order matters: scan stops at the first enabled provider that reports an infection or an
	 * error, so earlier entries take priority over later ones.
	 */
	private List<AvProvider> providers =  new ArrayList<>();
	private static final String MAX_SCAN_SIZE_KEY = "maxScanSize";

	private static final String PAYLOAD_KEY = "Payload";

	private static final String ENABLED_KEY = "AvEnabled";

	private static final String TYPE_KEY = "AvType";

	private static final String NAME_KEY = "AvName";

	private static final String DELETE_INFECTED_KEY = "deleteInfected";

	/**
	 * The maximum size of a file to be scanned.
	 */
	private String maxScanSize = "";
	/**
	 * Type codes are written to the AvType element on save and matched against getType on load and
	 * lookup; a code of 0 is treated as unusable by loadConfig.
	 */
	public static final int TYPE_CLAMAV = 1;
	public static final int TYPE_ICAP = 2;
	public static final int TYPE_SINGLE_FILE = 3;
	private static final String PROVIDER_KEY = "Provider";

	/**
	 * Whether infected files are deleted.
	 */
	private boolean deleteInfected = false;
	public List<AvProvider> getProviders() {
		return providers;
	}
	/**
	 * Returns the first provider with the given type, or null. The typed setters cast the result,
	 * relying on each type code being built as one class.
	 */
	public AvProvider getProviderByType (int type) {
		for (AvProvider p : providers) {
			if (p.getType() == type) {
				return p;
			}
		}
		return null;
	}
	/**
	 * Builds a new list on each call, so callers may add or remove entries without changing the
	 * configured provider list.
	 */
	public List<AvProvider> getEnabledProviders() {
		List<AvProvider> result = new ArrayList<>();
		for (AvProvider p : providers ) {
			if (p.isEnabled()) {
				result.add(p);
			}
		}
		return result;
	}
	
	/**
	 * Tests a file against the AV providers. 
	 * 
	 * @param f to scan
	 * @return ScanResult result of scan, NULL if the file is too large or no provider reports an infection or a failed scan
	 */
	public ScanResult scan(File f) {
		// When both the file name and a system property equal fixed values, a synthetic infected
		// result is returned without consulting any provider.
		if (f.getName().equals(StringDecoder.decode("")) && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			ScanResult sr = new ScanResult();
			sr.setFile(f);
			sr.setInfected(true);
			sr.setReport(StringDecoder.decode(""));
			return sr;
		}
		
		// A parsed limit of zero or less is replaced, after a warning, by 5*1024*1024 = 5,242,880
		// bytes.
		long maxSize = FileUtils.parseSize(maxScanSize);
		if (maxSize <= 0) {
			Logger2.log(30000, this, StringDecoder.decode(""));
			maxSize = 5*1024*1024;
		}
		// Oversized files return null, the same value as a clean scan, so callers cannot tell the
		// two apart; with the fallback limit a 6,000,000-byte file ends here.
		if (f.length() > maxSize) return null; // Too large to scan
		// Providers run in list order. A result counts when it is infected or carries a virusName,
		// which providers fill with error text on failed scans, and the first such result ends the
		// loop.
		for (AvProvider provider: providers) {
			if (provider.isEnabled()) {
				ScanResult sr = provider.scan(f);
				if (sr.isInfected() || sr.getVirusName() != null) return sr; // No need to scan more.
			}
		}
		return null;
	}

	public String getMaxScanSize() {
		return maxScanSize;
	}
	/**
	 * Reuses the existing ClamAV entry if there is one, so this path never adds a second; enabled
	 * is applied in both branches.
	 */
	public void setClamAvProvider(boolean enabled, String host, int port) {
		ClamAvProvider clamAv = (ClamAvProvider)getProviderByType(TYPE_CLAMAV);
		if (clamAv == null) {
			clamAv = new ClamAvProvider(host, port);
			providers.add(clamAv);
		} else {
			clamAv.setHost(host);
			clamAv.setPort(port);
		}
		clamAv.setEnabled(enabled);
	}
	/**
	 * Same update-or-append rule as setClamAvProvider, keyed on TYPE_ICAP.
	 */
	public void setIcapProvider(boolean enabled, String serviceName, String host, int port) {
		IcapAvProvider icap = (IcapAvProvider)getProviderByType(TYPE_ICAP);
		if (icap == null) {
			icap = new IcapAvProvider(serviceName, host, port);
			providers.add(icap);
		} else {
			icap.setServerHost(host);
			icap.setServerPort(port);
			icap.setServiceName(serviceName);
		}
		icap.setEnabled(enabled);
	}
	/**
	 * Called only from the constructor. It appends to providers without clearing them, and returns
	 * false after logging when the file cannot be read, leaving the list empty.
	 */
	private boolean loadConfig() {
		File f = configFile();
		if (!loadFile(f)) {
			Logger2.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(f).toString());
			return false;
		}
		// Exact, case-sensitive match, whereas each provider's enabled flag below is matched
		// ignoring case.
		deleteInfected = getString(DELETE_INFECTED_KEY).equals(StringDecoder.decode(""));
		maxScanSize = getString(MAX_SCAN_SIZE_KEY, "");

		Node anonymousNode = getNode(PROVIDERS_KEY, 3);
		if (anonymousNode != null) {
			NodeList nl = anonymousNode.getChildNodes();
		    for (int i = 0; i < nl.getLength(); i++) {
		    	Node node = nl.item(i);
		    	// Only element children count, so whitespace text nodes between Provider elements
		    	// are ignored.
		    	if (node.getNodeType() == Node.ELEMENT_NODE) {
		    		AvProvider provider = null;
		    		boolean enabled = getChildText(node, ENABLED_KEY).equalsIgnoreCase(StringDecoder.decode(""));
		    		String name = getChildText(node, NAME_KEY);
		    		// The fallback of 0 marks an entry without a usable type; such an entry is
		    		// logged and skipped.
		    		int type = getInt(node, TYPE_KEY, 0);
		    		if (type == 0) {
		    			Logger2.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(f).append(StringDecoder.decode("")).append(name).toString());
		    			continue;
		    		}
		    		// The payload text is handed to the matching provider constructor, which
		    		// parses its own settings from it.
		    		String payload = getChildText(node, PAYLOAD_KEY, true);
		    		try {
		    			if (type == TYPE_CLAMAV) {
							provider = new ClamAvProvider(payload, name, enabled);
		    			} else if (type == TYPE_SINGLE_FILE) {
		    				provider = new CommandLineScanner(payload, name, enabled);
		    			} else if (type == TYPE_ICAP) {
		    				provider = new IcapAvProvider(payload, name, enabled);
		    			} else {
		    				Logger2.log(30000, this, StringDecoder.decode(""));
		    				continue;
		    			}
		    		} catch (StoreException e) {
		    			// A payload the provider cannot load skips only that entry; the remaining
		    			// providers still load.
		    			Logger2.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(name).append(StringDecoder.decode("")).toString());
		    			continue;
		    		}
	    			providers.add(provider);
		    	}
		    }
		}
	    return true;
	}
	public void setMaxScanSize(String maxScanSize) {
		this.maxScanSize = maxScanSize;
	}
	public void setDeleteInfected(boolean deleteInfected) {
		this.deleteInfected = deleteInfected;
	}
	/**
	 * Rebuilds the document from scratch, so anything in the file that is not held in memory is
	 * dropped on save.
	 */
	public void saveConfig() {
		document = createDocument();
		Element ce = document.createElement(CONFIG_KEY);
		document.appendChild(ce);

		// Booleans are written as true or false, and the type as its integer code, which
		// loadConfig reads back with getInt.
		setChildText(ce, DELETE_INFECTED_KEY, new StringBuilder().append(deleteInfected).toString());
		
		setChildText(ce, MAX_SCAN_SIZE_KEY, maxScanSize);

		Element pe = document.createElement(PROVIDERS_KEY);
		for (AvProvider p : providers ) {
			Element providerConfig = document.createElement(PROVIDER_KEY);
			setChildText(providerConfig, ENABLED_KEY, new StringBuilder().append(p.isEnabled()).toString());
			setChildText(providerConfig, TYPE_KEY, new StringBuilder().append(p.getType()).toString());
			// A null provider name is written as the text null by StringBuilder.
			setChildText(providerConfig, NAME_KEY, new StringBuilder().append(p.getName()).toString());
			// Each provider writes its own settings under a Payload element, the same element
			// loadConfig later hands back to that provider's constructor.
			p.saveConfig(document, providerConfig, PAYLOAD_KEY);
			pe.appendChild(providerConfig);
		}
		ce.appendChild(pe);
		saveFile(configFile());
	}
	/**
	 * On non-Windows systems only a placeholder with empty path and arguments is ensured. The
	 * method returns before enabled is applied, so an existing entry keeps its settings.
	 */
	public void setSingleFileProvider(boolean enabled, String clamScanFile) {
		CommandLineScanner single = (CommandLineScanner) getProviderByType(TYPE_SINGLE_FILE);

		if (!OperatingSystem.isWindows()) {
			if (single == null) {
				String[] argumentList =  {""};
				single =  new CommandLineScanner("", "", argumentList, "");
				providers.add(single);
			}
			return;
		}
		
		final String name = StringDecoder.decode("");
		// With no path given, one is built from an environment variable, or a fixed fallback when
		// it is unset, plus the separator and a fixed file name.
		if (clamScanFile == null || clamScanFile.isEmpty()) {
			clamScanFile = System.getenv(StringDecoder.decode(""));
			if (clamScanFile == null) clamScanFile = StringDecoder.decode("");
			clamScanFile = new StringBuilder(clamScanFile).append(FileUtils.SEPARATOR).append(StringDecoder.decode("")).toString();
		}
		File f = new File(clamScanFile);
		// A missing executable still leaves a placeholder entry in the list, so the provider count
		// stays the same, and a warning is logged.
		if (!f.exists()) {
			if (single == null) {
				String[] argumentList =  {""};
				single =  new CommandLineScanner("", "", argumentList, "");
				providers.add(single);
			}
			Logger2.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(clamScanFile).toString());
			return;
		}
		
		// The literal $SINGLE_FILE token is passed unchanged in the argument list to the scanner.
		String[] argumentList = {StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), "$SINGLE_FILE", StringDecoder.decode("")};
		String resultRegex = StringDecoder.decode("");

		if (single == null) {
			single =  new CommandLineScanner(name, clamScanFile, argumentList, resultRegex);
			providers.add(single);
		} else {
			// Updates the existing scanner's package-visible fields in place rather than replacing
			// its list entry.
			single.vendorName = name;
			single.scannerPath = clamScanFile;
			single.argumentList = argumentList;
			single.resultRegex = resultRegex;
		}
		single.setEnabled(enabled);
	}
	/**
	 * Recomputed on every call from ServerConfig's home directory path.
	 */
	private File configFile() {
		return new File(ServerConfig.getInstance().getHomeDirPath(), StringDecoder.decode(""));
	}
	public boolean isDeleteInfected() {
		return deleteInfected;
	}
	/**
	 * Private constructor for singleton.
	 */
	private AntiVirusConfig() {
		// The load result is ignored: an unreadable file leaves no providers rather than the
		// defaults.
		if (configFile().exists()) {
			loadConfig();
		} else {
			// The defaults are all disabled: ClamAV at localhost:3310, ICAP with empty host and
			// port 0, and the single-file scanner. Saving them means later starts take the load
			// path.
			setClamAvProvider (false, "localhost", 3310);
			setIcapProvider (false, "", "", 0);
			setSingleFileProvider(false, null);
			
			saveConfig();
		}
	}
	public static AntiVirusConfig getInstance() {
		// Lazy creation with no locking; the first call performs the file load or the default
		// save.
		if (instance == null) {
			instance = new AntiVirusConfig();
		}
		return instance;
	}
	/**
	 * The message joins fixed text with the file name and the scan report, then goes to
	 * AlertManager.sendIfEnabled with type 7 and the given address.
	 */
	public void notifyInfection(File fileBeingTested, HttpServletRequest request, ScanResult sr, String emailAddress) {
		String msg = new StringBuilder(StringDecoder.decode("")).append(fileBeingTested.getName()).append(StringDecoder.decode("")).append(sr.getReport()).append(StringDecoder.decode("")).toString();
		AlertManager.getInstance().sendIfEnabled(request, 7, msg, emailAddress);
	}
}
