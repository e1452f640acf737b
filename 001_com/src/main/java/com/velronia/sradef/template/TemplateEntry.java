/*
 * Holds one entry read from a pipe-separated line: type, key, caption, description and link, plus
 * a title that only a setter fills. Equality and toString both go through the key. getDisplayName
 * picks the first non-blank of title, caption and key, and passes it through FileUtil.formatText
 * unless it starts with one of two fixed prefixes.
 */
package com.velronia.sradef.template;

import com.velronia.util.FileUtil;
import com.velronia.util.Tokenizer;
import com.velronia.logging.Logger2;

public class TemplateEntry {
	private String description, title;
	private String type, link, key;

	public static final String imageType = "Image";
	public static final String textType  = "Text";
	public static final String anchorType  = "Anchor";
	
	/**
	 * Starts as empty so getCaption is non-null before parse runs.
	 */
	private String caption = "";

	/**
	 * Compares the other object's toString with this key, so a plain String equal to the key also
	 * matches; a null argument throws NullPointerException.
	 */
	public boolean equals(Object obj){
		return obj.toString().equals(key);
	}

	public String getCaption() {
		return caption;
	}

	public String toString(){
		return key;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	/*
	 * Returns the title of this entry, else the caption. If all the values
	 * are missing, use the key 
	 */
	public String getDisplayName(){
		String title = getTitle();
		
		if (title == null || title.trim().length() == 0){
			title = getCaption();				
		}

		if (title == null || title.trim().length() == 0){
			title = getKey();				
		}
		
		// A title starting with either prefix is returned unformatted.
		if (title.toLowerCase().startsWith(unnamed.D.k(""))
				|| title.toLowerCase().startsWith(unnamed.D.k(""))){
			return title;
		}
		
		return FileUtil.formatText(title, true);	
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getLink() {
		return link;
	}

	public String getEncodedKey() {
		return FileUtil.encode(key);
	}


	/**
	 * Title, description, key and type start empty; link stays null until parse or setLink sets
	 * it.
	 */
	public TemplateEntry(){
		title = description = "";
		key = type = "";
	}
	
	public boolean parse(String data){
		Tokenizer tokens = new Tokenizer(data, '|', true);
						
		// Fewer than two tokens logs and returns false, leaving every field unchanged.
		if (tokens.countTokens() < 2){
			Logger2.log(40000, this, unnamed.D.k(""));
			return false;
		}
		
		// Tokens 0 to 4 map by position to type, key, caption, description and link; parse never
		// sets the title.
		type = tokens.getToken(0);
		key = tokens.getToken(1);
		caption = tokens.getToken(2);
		description = tokens.getToken(3);
		link = tokens.getToken(4);
		
		return true;
	}
	
	public String getTitle(){
		return title;
	}

	public String getKey() {
		return key;
	}
	
	public String getDescription(){
		return description;
	}

	public void setDescription(String description){
		this.description = description;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getType() {
		return type;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setTitle(String title){
		this.title = title;	
	}
}
