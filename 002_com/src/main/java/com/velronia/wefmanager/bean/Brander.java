/*
 * Builds a branding string for page headers from a properties file kept in the branding folder
 * under the data folder. The singleton's constructor calls loadBrandString. That method writes the
 * file with empty defaults when it is absent, reads six keys into fields, and returns logo markup,
 * two text lines or the product version. createBrandingFile rewrites the file, but the fields
 * change only when a new instance loads it, as init(true) does. initializeImage copies selected
 * image files from a branding subfolder into the images folder, and only when the license type is
 * above 2.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public final class Brander {
	private static final String CUSTOM_TEMPLATE_URL_KEY = "CustomTemplateUrl";
	
	private static Brander instance = null;
	
	private String explorerTitle;
	private static final String LINE1_KEY = "Line1";
	private static final String 
		EXPLORER_TITLE_KEY = "ExplorerTitle",
				BRANDER_CLASS_NAME = "com.velronia.wefmanager.bean.Brander";
	/**
	 * Holds what loadBrandString returned, or null on an object whose init has been called.
	 */
	private String brandString = null;	
	private String logoImage;
	private static final String 
		LOGO_ANCHOR_KEY = "LogoAnchor";
	private String customTemplateUrl;	
	private static final String 
		LOGO_IMAGE_KEY = "LogoImage";
	private String rightImage;
	private static final String 
		LINE2_KEY = "Line2";
	private String line1;
	private String line2;
	private String anchor;
	
	public String getAnchor() {
		// anchor is not set by the constructor, so it stays null when the file was missing;
		// callers then get an empty string.
		return anchor == null? "": anchor;
	}

	public File getBrandingFolder() {
		// The path is joined by string concatenation, not as a parent and child File, so any
		// separator has to come from the two strings themselves.
		return new File(StaticConfig.getInstance().getDataFolder() + StringDecoder.decode(""));
	}
	public String getBrandString() {
		return brandString;
	}
	
	/**
	 * Fills the caller's props with empty values for all six keys and stores them, creating the
	 * parent folders first; a write failure is only logged.
	 */
	private void writeDefaults(File original, Properties props) {
		
		// Create folder
		original.getParentFile().mkdirs();
		
		props.setProperty(LINE1_KEY, "");
		props.setProperty(LINE2_KEY, "");
		props.setProperty(LOGO_IMAGE_KEY, "");
		props.setProperty(LOGO_ANCHOR_KEY, "");
		props.setProperty(EXPLORER_TITLE_KEY, "");
		props.setProperty(CUSTOM_TEMPLATE_URL_KEY, "");
		
		try {
			FileWriter fw = new FileWriter(original);
			props.store(fw, StringDecoder.decode(""));
			fw.close();
		} catch (IOException ex) {
			LoggingFW.log(40000, BRANDER_CLASS_NAME, ex.getMessage());
		} 
	}
	/**
	 *	Returns name of the file containing the image logo.
	 */
	public String getImageLogo() {
		return logoImage == null ? "" : logoImage;
	}
	private String loadBrandString() {		
		File original		= getBrandingFile();
		Properties props	= new Properties();
		
		// On a missing file the method returns before reading properties, so the fields keep their
		// constructor values and explorerTitle and anchor stay null.
		if ( ! original.exists() ) {			
			writeDefaults(original, props);
			return getVersionString();
		}
		
		try {
			FileReader fr = new FileReader(original);
			props.load(fr);
			fr.close();
		} catch (IOException e) {
			LoggingFW.log(40000, BRANDER_CLASS_NAME, e.getMessage());
		}
		
		logoImage = props.getProperty(LOGO_IMAGE_KEY, "");
		line1 = props.getProperty(LINE1_KEY, "");
		line2 = props.getProperty(LINE2_KEY, "");
		anchor = props.getProperty(LOGO_ANCHOR_KEY, "");
		explorerTitle = props.getProperty(EXPLORER_TITLE_KEY, "");
		customTemplateUrl = props.getProperty(CUSTOM_TEMPLATE_URL_KEY, "");

		// A blank logo with both lines blank gives the version string, and a blank logo with any
		// nonblank line gives the composed lines untrimmed; otherwise the logo path is tried.
		if ( logoImage.trim().length() == 0 ) {
			if ( line1.trim().length() == 0 && line2.trim().length() == 0) {
				return getVersionString();
			} else  {
				return StringDecoder.decode("") 
						+ line1 
						+ StringDecoder.decode("") 
						+ line2 
						+ StringDecoder.decode(""); 
			}
		}
		
		File orgLogo = new File(StaticConfig.getInstance().getDataFolder() + StringDecoder.decode("") + logoImage);
		File di = new File(StringDecoder.decode("") + logoImage);
		// A logo name that is missing under the data folder falls back to the version string
		// instead of failing.
		if ( ! orgLogo.exists() ) {
			LoggingFW.log(40000, BRANDER_CLASS_NAME, StringDecoder.decode("") + orgLogo.getAbsolutePath() + StringDecoder.decode(""));
			return getVersionString();
		}
		
		// Now copy the logo image
		try {
			FileUtil2.copyFile(orgLogo, di);			
			
			return getAnchor().trim().length() > 0 ?
					StringDecoder.decode("") + anchor + StringDecoder.decode("") + logoImage + StringDecoder.decode(""):
					StringDecoder.decode("") + logoImage + StringDecoder.decode("");
			
		} catch (IOException e) {
			LoggingFW.log(40000, BRANDER_CLASS_NAME, StringDecoder.decode("") + e.getMessage());
			return getVersionString();
		}					
	}
	private File getBrandingFile() {
		return new File(getBrandingFolder(), StringDecoder.decode(""));
	}
	public String getLine2() {
		return line2 == null ? "" : line2;
	}
	
	/**
	 * Joins the major and minor version with a decoded separator and wraps the result;
	 * loadBrandString falls back to it whenever it finds no usable branding.
	 */
	private String getVersionString() {
		String s = VersionManager.getInstance().getMajorVersion() + StringDecoder.decode("") +
		VersionManager.getInstance().getMinorVersion();
		return StringDecoder.decode("") + s + StringDecoder.decode("");
	}

	public static Brander getInstance() {
		if (instance == null) {
			instance = new Brander();
		}
		return instance;
	}
	public String getExplorerTitle() {
		return explorerTitle == null ? "" : explorerTitle;
	}
	public String getRightImage() {
		return rightImage == null ? "" : rightImage;
	}
	private Brander() {
		explorerTitle 		= null;
		logoImage			= "";
		line1				= "";
		line2				= "";
		rightImage			= "";
		customTemplateUrl	= "";
		
		brandString = loadBrandString();
	}
	/**
	 * 	Initializes Brander
	 * 
	 * @param forceReset true will create a new instance of Brander. 
	 */
	public void init(boolean forceReset) {
		// Clearing affects only this object. With forceReset a fresh instance rereads the file and
		// replaces the shared one, while references held to this object keep the null.
		brandString = null;
		if ( forceReset ) {
			instance = new Brander();
		}
	}

	public String getCustomTemplateUrl() {
		return customTemplateUrl;
	}
	
	/**
	 * Properties.setProperty rejects null, so all six stored arguments must be non-null. The write
	 * replaces the whole file and does not touch this object's fields.
	 */
	public void createBrandingFile(
			String line1, 
			String line2, 
			String logoImage, 
			String anchor, 
			String rightImage, 
			String explorerTitle, 
			String customTemplateUrl) {
		File original = getBrandingFile();
		
		Properties props	= new Properties();
		
		original.getParentFile().mkdirs();
		
		props.setProperty(LINE1_KEY, line1);
		props.setProperty(LINE2_KEY, line2);
		props.setProperty(LOGO_IMAGE_KEY, logoImage);
		props.setProperty(LOGO_ANCHOR_KEY, anchor);
		props.setProperty(EXPLORER_TITLE_KEY, explorerTitle);
		props.setProperty(CUSTOM_TEMPLATE_URL_KEY, customTemplateUrl);
		
		try {
			FileWriter fw = new FileWriter(original);
			props.store(fw, StringDecoder.decode(""));
			fw.close();
		} catch (IOException ex) {
			LoggingFW.log(40000, BRANDER_CLASS_NAME, ex.getMessage());
		} 		
	}
	
	public void initializeImage() {
		// License types of 2 and below return without touching either folder.
		if ( LicBean.getInstance().getLicType() <= 2 ) {
			return;
		}
		File brandingFolder = new File(getBrandingFolder(), StringDecoder.decode(""));		
		File imagesFolder = new File(StaticConfig.getInstance().getImagesFolder(true));
		
		// An absent or empty subfolder is created and given a readme file, and nothing is copied;
		// a later call with files present copies them.
		if ( (!brandingFolder.exists()) || brandingFolder.listFiles() == null || brandingFolder.listFiles().length == 0) {
			brandingFolder.mkdirs();
			File readme = new File(brandingFolder, StringDecoder.decode(""));
			String s = StringDecoder.decode("");
			FileUtil2.writeTextFile(readme, s);
			
			return;
		}
		
		try {
			FileUtil2.copyDirectory(
					brandingFolder,
					imagesFolder, 
					new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							// The lowercased name is tested against three decoded suffixes, and
							// any match admits the file to the copy.
							String s = pathname.getName().toLowerCase();
							if ( s.endsWith(StringDecoder.decode("")) 
									|| s.endsWith(StringDecoder.decode(""))
									|| s.endsWith(StringDecoder.decode(""))) {
								return true;
							} 
							
							return false;
						}
					}, 
					false);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}	
	}
	public String getLine1() {
		return line1 == null? "" : line1;
	}	
}
