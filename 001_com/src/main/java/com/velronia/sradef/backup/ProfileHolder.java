package com.velronia.sradef.backup;

public class ProfileHolder {
	private String profile;

	private ProfileHolder(){}
	public static ProfileHolder getInstance(){
		if(instance == null){
			instance = new ProfileHolder();
		}
		return instance; 
	} private static ProfileHolder instance = null;

	/**
	 * Stores the specified profile
	 * @param theme
	 */	
	public void setProfile(String theme){
		this.profile = theme;
	}

	/**
	 * Returns the profile
	 * @return
	 */
	public String getProfile(){
		return profile;
	}

}
