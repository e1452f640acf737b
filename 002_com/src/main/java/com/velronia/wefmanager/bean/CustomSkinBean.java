/*
 * Exposes sections of the shared BrandingTemplate through bean getters. It keeps no state beyond
 * its lazily created singleton, and each call fetches the template anew.
 */
package com.velronia.wefmanager.bean;

import com.velronia.wefmanager.util.BrandingTemplate;

public class CustomSkinBean {
	private static CustomSkinBean instance = null;
	
	private CustomSkinBean() {
		
	}
	public static CustomSkinBean getInstance() {
		if ( instance == null ){
			instance = new CustomSkinBean();
		}
		return instance;
	}
	/**
	 * Reports enabled only when the template has licensed content; the other getters don't check
	 * this themselves.
	 */
	public boolean enabled() {		
		return BrandingTemplate.getInstance().hasLicensedContent();			
	}
	
	public String getEntireHeaderAfterBody() {
		return BrandingTemplate.getInstance().getBodySection();
	}
	
	public String getEndingHead() {
		return BrandingTemplate.getInstance().getHeaderSection();
	}
	
	public String getCustomCss() {
		return BrandingTemplate.getInstance().getBrandingContent();
	}
	
	public String getFooter() {
		return BrandingTemplate.getInstance().getTailSection();
	}
	
	public String getFromEndingHeadToBody() {
		return BrandingTemplate.getInstance().getFirstSection();
	}
}
