package com.velronia.sradef.template;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * A single resource item of a template, parsed from a pipe delimited line
 * of the form type|source|note|title|link.
 */
public class TemplateItem {

	public static final String TYPE_IMAGE = "Image";

	public static final String TYPE_TEXT = "Text";
	
	public static final String TYPE_ANCHOR = "Anchor";
	
	private String note = "";
	
	private String source;
	
	private String alt;

	private String title;
	
	private String link;
		
	private String type;

	public TemplateItem() {
		title = "";
		alt = "";
		type = "";
		source = "";
	}

	public void setAlt(String alt) {
		this.alt = alt;
	}

	public String getAlt() {
		return alt;
	}

	@Override
	public boolean equals(Object obj){
		return obj.toString().equals(source);
	}
	
	public String getNote() {
		return note;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean parse(String value) {
		Tokenizer tk = new Tokenizer(value, '|', true);
		if (tk.countTokens() < 2) {
			LoggingFW.log(40000, this, 
					StringDecoder.decode(""));
			return false;
		}
		type = tk.getToken(0);
		source = tk.getToken(1);
		note = tk.getToken(2);
		title = tk.getToken(3);
		link = tk.getToken(4);
		return true;
	}
	
	public String getLink(){
		return link;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Escaped form of the source
	 * 
	 * @return
	 */
	public String getEscapedSource() {
		return FileUtil2.escapeHtml(source);
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getType(){
		return type;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
		
	@Override
	public String toString(){
		return source;
	}
	
	/**
	 * Logic for identifying url to target. If alt exists then use it. If alt
	 * does not exist and note exists, then use that. If none exist, then
	 * considerate the source
	 * @return The target url
	 */
	public String getTargetUrl(){
		String alt = getAlt();
		if (alt == null || alt.trim().length() == 0){
			alt = getNote();
		}
		if (alt == null || alt.trim().length() == 0){
			alt = getSource();
		}
		if (alt.toLowerCase().startsWith(StringDecoder.decode("")) || alt.toLowerCase().startsWith(StringDecoder.decode(""))){
			return alt;
		}
		return FileUtil2.toAbsolutePath(alt, true);
	}
}
