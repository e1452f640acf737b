/*
 * Writes the entries of a Settings object to AppConfig.xml in the server home directory, and reads
 * them back. Each entry becomes a parameter element inside a parameters element, and
 * AbstractConfig's document helpers do the work. Every parameter carries its name, value and type
 * code as attributes. Names in encryptedNames are written encrypted along with an encrypted
 * marker. Load decrypts each element whose marker matches and passes every entry to
 * Settings.define.
 */
package com.velronia.sradef.config;

import com.velronia.common.config.AbstractConfig;
import com.velronia.logging.Logger2;
import com.velronia.util.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Stores application parameters in an XML file.
 */
public class ParameterStore extends AbstractConfig {

	private static final String CONFIG_FILE_NAME ="AppConfig.xml";

	private Set<String> encryptedNames;

	public boolean save(Settings settings) {
		Logger2.log(10000, this, StringDecoder.decode("")+ getConfigFilePath());

		// The document is rebuilt from scratch, so the file holds only the current entries;
		// createIndent nodes add whitespace only.
		document = createDocument();
		
		Element root = document.createElement(StringDecoder.decode(""));
		document.appendChild(root);
		Element parameters = document.createElement("parameters");
		root.appendChild(createIndent(1));
		root.appendChild(parameters);
		for (ConfigParameter cp: settings.getEntries().values()) {
			Element parameter = document.createElement("parameter");
			parameter.setAttribute("name", cp.getName());
			if (encryptedNames.contains(cp.getName())) {
				parameter.setAttribute(StringDecoder.decode(""), FileUtils.encrypt(cp.getValue(), 16));
				parameter.setAttribute("encrypted", StringDecoder.decode(""));
			} else {
				parameter.setAttribute(StringDecoder.decode(""), cp.getValue());
			}
			parameter.setAttribute(StringDecoder.decode(""), cp.getType() +"");
			parameters.appendChild(createIndent(2));
			parameters.appendChild(parameter);
		}
		parameters.appendChild(createIndent(1));
		root.appendChild(createIndent(0));

		writeDocument(getConfigFilePath());
		return true;
	}

	private String getConfigFilePath() {
		// This is plain concatenation, so the home path must end with a separator.
		return ServerConfig.getInstance().getHomeDirPath() + CONFIG_FILE_NAME;
	}

	public boolean load(Settings settings) {
		File configFile = new File(getConfigFilePath());
		if (!configFile.exists()) {
			return false;
		}
		
		// A missing or unreadable file returns false and leaves settings untouched.
		if (!loadDocument(getConfigFilePath())) {
			return false;
		}

		try {
			Node parameters = getNode("parameters", 2);
			NodeList nl = parameters.getChildNodes();
			for (int loop=0; loop < nl.getLength(); loop++) {
				Node n = nl.item(loop);
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element parameter = (Element)n;
				// An element missing the name or either of the other two attributes is logged and
				// skipped.
				if (!parameter.hasAttribute("name") || !parameter.hasAttribute(StringDecoder.decode("")) || !parameter.hasAttribute(StringDecoder.decode(""))) {
					Logger2.log(30000, this, StringDecoder.decode(""));
					continue;
				}
				ConfigParameter cp = new ConfigParameter();
				cp.setName(parameter.getAttribute("name"));
				if (parameter.getAttribute("encrypted") != null && parameter.getAttribute("encrypted").equalsIgnoreCase(StringDecoder.decode(""))) {
					cp.setValue(FileUtils.decrypt(parameter.getAttribute(StringDecoder.decode("")), 16));
				} else {
					cp.setValue(parameter.getAttribute(StringDecoder.decode("")));
				}
				try {
					cp.setType(Short.parseShort(parameter.getAttribute(StringDecoder.decode(""))));
				} catch (NumberFormatException nfe) {
					Logger2.log(30000, this, StringDecoder.decode("")+ cp.getName() +StringDecoder.decode(""));
					cp.setType(ConfigParameter.TYPE_STRING);
				}
				settings.define(cp.getName(), cp.getValue(), cp.getType());
			}
		} catch (Exception ex) {
			Logger2.log(40000, this, ex.getMessage());
			return false;
		}

		return true;
	}

	public ParameterStore(Set<String> encryptedNames) {
		// A null set becomes an empty one, so save writes every value unencrypted.
		if (encryptedNames == null) {
			this.encryptedNames = new HashSet<String>();
		} else {
			this.encryptedNames = encryptedNames;
		}
	}
}
