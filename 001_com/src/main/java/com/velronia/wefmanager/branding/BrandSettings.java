package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import com.velronia.sradef.backup.Updater;
import com.velronia.sradef.config.ServerConfig;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/**
 * Singleton class that deals with branding (custom template, logo, header lines, explorer title).
 */
final public class BrandSettings {
	private final static  String LINE1_KEY   = "Line1";              
	private final static  String LINE2_KEY   = "Line2";              
	private final static  String LOGO_IMAGE_KEY = "LogoImage";              
	private final static  String LOGO_ANCHOR_KEY = "LogoAnchor";
	private final static  String CUSTOM_TEMPLATE_KEY = "CustomTemplateUrl";		
	private final static  String EXPLORER_TITLE_KEY = "ExplorerTitle";              
	private final static  String LOGGER_NAME = "com.velronia.wefmanager.y.m";
	private static BrandSettings instance = null;
	
	
	private String logoImage = "";
	private String logoAnchor;
	private String line1 = "";
	private String line2 = "";
	private String explorerTitle = null;
	private String customTemplateUrl = "";
	
	private String templateName = "";
	private String headerText = null;

	public String getLogoImage() {
		if (logoImage == null) return "";
		return logoImage;
	}
	public File getDataDir() {
		return new File(ServerConfig.getInstance().getHomeDir() + StringDecoder.decode(""));
	}
	
	private File getConfigFile() {
		return new File (getDataDir(), StringDecoder.decode(""));
	}
	
	public String getLine2() {
		if (line2 == null) return "";
		return line2;
	}
	
	public String getHeaderText() {
		return headerText;
	}
	
	public String getExplorerTitle() {
		if ( explorerTitle == null ) {
			return "";
		}
		return explorerTitle;
	}
	
	
	/**
	 * If the templates directory holds files, copies the matching ones to the backup directory.
	 * Otherwise creates the directory and writes a default file into it.
	 */
	public void backupTemplates() {
		if ( LicenseLimits.getInstance().getLevel() <= 2 ){
			return;
		}
		
		File dataDir = new File (getDataDir(), StringDecoder.decode(""));
		File configBackupDirectory = new File(ServerConfig.getInstance().buildJvmArgs(true));
		
		
		if ( dataDir.exists() && 
			dataDir.listFiles() != null && 
			dataDir.listFiles().length != 0 ) {
			try {
				// Copy the files with the accepted extensions from the data directory to the backup dir.
				FileUtils.copyFiltered(dataDir, configBackupDirectory, new FileFilter() {
					public boolean accept(File file) {
						String lc = file.getName().toLowerCase();
						if (lc.endsWith(StringDecoder.decode(""))|| lc.endsWith(StringDecoder.decode("")) || lc.endsWith(StringDecoder.decode("")))
							return true;
						return false;
					}
				}, false);
			} catch (IOException e) {
				Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
			
		} else {
			dataDir.mkdirs();
			String fulltext = StringDecoder.decode("");
			FileUtils.writeText(new File(dataDir, StringDecoder.decode("")), fulltext);
		}
		
		
	}
	
	
	
	/**
	 * Singleton
	 * @return the shared instance
	 */
	public static BrandSettings getInstance() {
		if (instance == null)
			instance = new BrandSettings();
		return instance;
	}
	
	
	/**
	 * Clears the header text.
	 * @param recreate if set, replaces the shared instance with a newly loaded one
	 */
	public void reset(boolean recreate) {
		headerText = null;
		if (recreate)
			instance = new BrandSettings(); 			
	}

	
	
	public String getLine1() {
		if (line1 == null) return "";
		return line1;
	}
	
	/**
	 * Loads values from the config file (writing defaults if it is missing) and copies the logo image file.
	 * @return the header text
	 */
	private String load() {
		File configFile = getConfigFile();
		Properties props = new Properties();
		if (configFile.exists() == false) {
			writeDefaults(configFile, props);
			return defaultHeader();
		}
		
		
		try {
			final FileReader reader = new FileReader(configFile);
			props.load(reader);
			reader.close();
		} catch (IOException e) {
			Logger2.log(40000, LOGGER_NAME, e.getMessage());
		}
		logoImage     = props.getProperty(LOGO_IMAGE_KEY,"");
		line1         = props.getProperty(LINE1_KEY,"");
		line2         = props.getProperty(LINE2_KEY,"");
		logoAnchor    = props.getProperty(LOGO_ANCHOR_KEY,"");
		explorerTitle = props.getProperty(EXPLORER_TITLE_KEY, "");
		customTemplateUrl = props.getProperty(CUSTOM_TEMPLATE_KEY, "");
		
		// Without a logo the header is built from the two text lines, or the default header if both are empty
		if (logoImage.trim().length() == 0) {
			if (line1.trim().length() == 0 && line2.trim().length() == 0)
				return defaultHeader();
			else
				return StringDecoder.decode("") + line1 + StringDecoder.decode("") + line2 + StringDecoder.decode("");
		}

		File logoImageFile = new File(ServerConfig.getInstance().getHomeDir() + StringDecoder.decode("") + logoImage);
		File customLogoFile = new File(StringDecoder.decode("") + logoImage);
		
		if (logoImageFile.exists() == false) {
			Logger2.log(40000, LOGGER_NAME, StringDecoder.decode("") + logoImageFile.getAbsolutePath() + StringDecoder.decode(""));
			return defaultHeader(); 
		}
		
		// Copy the logo image file
		try {
			FileUtils.copyFile(logoImageFile, customLogoFile);
			if (getLogoAnchor().trim().length() > 0) {
				return StringDecoder.decode("") + logoAnchor + StringDecoder.decode("") + logoImage + StringDecoder.decode("") ;
			} else {
				return StringDecoder.decode("") + logoImage + StringDecoder.decode("");
			}
		} catch (IOException e) {
			Logger2.log(40000, LOGGER_NAME, StringDecoder.decode("") + e.getMessage());
			return defaultHeader();
		}
		
		
		
	}
	
	public String getCustomTemplateUrl() {
		return customTemplateUrl;
	}
	
	
	private String defaultHeader() {
		String ver = Updater.getInstance().getName() + StringDecoder.decode("") + Updater.getInstance().getVersion();
		return StringDecoder.decode("") + ver + StringDecoder.decode("");
	}
	
	/**
	 * Saves settings to a file. The altText value is not stored.
	 */
	public void saveSettings(String line1, String line2, String logo, String logoAnchor, String altText, String explorerTitle, String customTemplateUrl) {
		File configFile = getConfigFile();
		Properties props = new Properties();
		configFile.getParentFile().mkdirs();
		props.setProperty(LINE1_KEY, line1);
		props.setProperty(LINE2_KEY, line2);
		props.setProperty(LOGO_IMAGE_KEY, logo);
		props.setProperty(LOGO_ANCHOR_KEY, logoAnchor);
		props.setProperty(EXPLORER_TITLE_KEY, explorerTitle);
		props.setProperty(CUSTOM_TEMPLATE_KEY, customTemplateUrl);
		
		try {
			FileWriter writer = new FileWriter(configFile);
			props.store(writer, StringDecoder.decode(""));
			writer.close();
		} catch (IOException e) {
			Logger2.log(40000, LOGGER_NAME, e.getMessage());
		}		
		
	}

	
	/**
	 * Private constructor so that users can't create new objects of this class
	 *
	 */
	private BrandSettings() {
		headerText = load();
	}
	
	/**
	 * Writes out the config file with default values.
	 * @param configFile the file to write
	 * @param props the properties to fill with the defaults
	 */
	private void writeDefaults(File configFile, Properties props) {
		configFile.getParentFile().mkdirs();
		props.setProperty(LINE1_KEY, "");
		props.setProperty(LINE2_KEY, "");
		props.setProperty(LOGO_IMAGE_KEY, "");
		props.setProperty(LOGO_ANCHOR_KEY, "");
		props.setProperty(EXPLORER_TITLE_KEY, "");
		props.setProperty(CUSTOM_TEMPLATE_KEY, "");
		
		try {
			FileWriter writer = new FileWriter(configFile);
			props.store(writer, StringDecoder.decode(""));
			writer.close();
		} catch (IOException e) {
			Logger2.log(40000, LOGGER_NAME, e.getMessage());
		}		
	}
	
	public String getTemplateName() {
		if (templateName == null) return "";
		return templateName;
	}
	public String getLogoAnchor() {
		if (logoAnchor == null) return "";
		return logoAnchor;
	}
	
}
