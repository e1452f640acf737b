package com.velronia.sradef.config;

import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Responsible for generating the XML based AppConfig.xml file and reading it from the file-system. This class has two 
 * public methods: {@link AppConfigAdapter#saveConfig(AppConfig)} and {@link AppConfigAdapter#readConfig(AppConfig)}. Both methods
 * follow the XML DOM Model to construct the in-memory representation of the underlying XML file. The code relies heavily 
 * on XmlConfigDocument.
 * 
 */
public class AppConfigAdapter extends XmlConfigDocument {
	
	private static final String CONFIG_FILE_NAME = "AppConfig.xml"; 	// Name of the configuration file where the settings are stored permanently. 

	private Set<String> encryptedNames; 

	/**
	 * Constructs the path to the configuration file.  The path for the configuration file is obtained from {@link StaticConfig} class.  
	 * The name of the configuration file is CONFIG_FILE_NAME.  
	 * @return
	 */
	private String getConfigFilePath() {
		return StaticConfig.getInstance().getConfigFolder() + CONFIG_FILE_NAME;  
	}

	/**
	 * Creates a new adapter used for reading and writing configuration settings
	 * @param encryptedNames
	 */
	public AppConfigAdapter( Set<String> encryptedNames ) {
		if ( encryptedNames == null ) this.encryptedNames = new HashSet<String>(); 
		else this.encryptedNames = encryptedNames; 
	}

	
	/**
	 * Reads the contents of the configuration file on the file-system and to the provided object. 
	 * @param appConfig
	 * @return
	 */
	public boolean readConfig( AppConfig appConfig ) {
		
		if ( new File( getConfigFilePath()).exists() == false ) {
			return false; 
		} else {
			
			if ( this.readConfigFile( getConfigFilePath()) == false ) {
				return false; 
			}
			
			try {
				Node params = goDeepAndGetElementNode("parameters", 2 );
				
				// Each element child of the parameters node is a parameter...
				NodeList nlRoles = params.getChildNodes();
				for ( int j = 0; j < nlRoles.getLength(); j ++ ) {
					Node nod = nlRoles.item( j ); 
					if ( nod.getNodeType() == Node.ELEMENT_NODE ) {
						Element e = (Element) nod; 
						
						if ( e.hasAttribute("name") && e.hasAttribute(StringDecoder.decode("")) && e.hasAttribute(StringDecoder.decode(""))) {
							ConfigHolder ch = new ConfigHolder(); 
							ch.setName( e.getAttribute("name") ); 
							if ( e.getAttribute("encrypted") != null && e.getAttribute("encrypted").equalsIgnoreCase(StringDecoder.decode("") )  ) {
								ch.setValue( FileUtils.decryptString( e.getAttribute(StringDecoder.decode("")), 16) );
							} else {
								ch.setValue( e.getAttribute(StringDecoder.decode("")));
							}
							try {
								
								ch.setType( Short.parseShort( e.getAttribute(StringDecoder.decode("")))); 
							} catch ( NumberFormatException nfe ) {
								// Set the type to string
								LoggingFW.log( 30000, this, StringDecoder.decode("") + ch.getName() + StringDecoder.decode("") ); 
								ch.setType( ConfigHolder.CT_STRING);
								
							}
							appConfig.addConfigValue( ch.getName(), ch.getValue(), ch.getType());  
							
						} else {
							LoggingFW.log( 30000, this, StringDecoder.decode("")); 
						}
						
					}
				}

				return true; 
			} catch ( Exception ioe ) {
				LoggingFW.log( 40000, this, ioe.getMessage() ); 
				return false; 
			}
			
		}
	}

	/**
	 * Saves (writes to file-system) the contents of the configuration to the configuration file. 
	 * @param appConfig
	 * @return
	 */
	public boolean saveConfig(AppConfig appConfig ) {
		LoggingFW.log( 10000, this, StringDecoder.decode("") + this.getConfigFilePath() ); 
		document = createNewDocument(); 
		
		
		Node root = document.createElement( StringDecoder.decode("") );
		document.appendChild( root ); 
		
		// Create the parameters tag... 
		Node params = document.createElement( "parameters" ); 
		root.appendChild( this.extraPadding( 1 )); 
		root.appendChild( params ); 
		
		Map<String, ConfigHolder > holders = appConfig.getHolders(); 
		Iterator<ConfigHolder> iterator = holders.values().iterator(); 
		while ( iterator.hasNext()) {	
			ConfigHolder ch = iterator.next(); 
			Element e = document.createElement( "parameter" ); 

			e.setAttribute("name", ch.getName());
			
			if ( this.encryptedNames.contains(ch.getName()))  {
				e.setAttribute(StringDecoder.decode(""), FileUtils.encryptString( ch.getValue(), 16)); 
				e.setAttribute("encrypted", StringDecoder.decode("") );
			} else {
				e.setAttribute(StringDecoder.decode(""), ch.getValue());
			}
			
			e.setAttribute(StringDecoder.decode(""), ch.getType() + "" ); 
			
			params.appendChild( this.extraPadding( 2 )); 
			params.appendChild( e ); 
			
		}
		params.appendChild( this.extraPadding( 1 )); 
		root.appendChild( this.extraPadding( 0 )); 
		
		this.saveDocument(  this.getConfigFilePath()); 
		return true; 
		
	}
}
