package com.velronia.sradef.util;

/**
 * Patch file name, description and state
 *
 */
public class PatchInfo 
 {			
	//
	// patch file's name
	//
	private String name;

	//
	// description for the patch
	//
	private String description;
		
	//
	// Whether this patch was applied?
	//
	private boolean active;
	
	public void setActive(boolean active) 
	 {
		this.active = active;
	 }

	public void setName(String name) 
	 {
		this.name = name;
	 }

	
	public boolean isActive() 
	 {
		return active;
	 }
	

	public String getDescription() 
	 {
		return this.description;
	 }
	

	public String getName() 
	 {
		return this.name;
	 }
	

	public void setDescription(String description) 
	 {
		this.description = description;
	 }
	
 } // End of class
