/*
 * Describes one found record by title, key, description, count, rank and weight, and builds its
 * URL from a prefix and trailer the caller supplies.
 */
package com.velronia.sradef.web2;

/**
 * Information about a found record.
 */
public interface RecordInfo {

	public String getTitle(); 
	
	public long getCount(); 

	public Integer getRank(); 
	
	public String getKey(); 
	
	public String buildUrl(String prefix, String trailer);

	public String getDescription();

	public Integer getWeight();

}
