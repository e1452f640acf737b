/*
 * Holds one entry of name, port, path and comment, plus a selection flag. It can be built from
 * fields, from a space-separated line (port then path) or by parseLine from a comma-separated
 * line. serialize writes the four fields back out with separators. Entries sort by port through
 * compareTo, and the accessors return these fields under the names shown.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Tokenizer;
import unnamed.StringDecoder;

public class DnsRecord implements Comparable<DnsRecord> {
	
	private boolean enabled;
	/**
	 * The sort key used by compareTo, and the value that getPriority and setPriority read and
	 * write.
	 */
	private int port;
	private String path;
	
	public String getDomain() {
		return name;
	}

	private String name;
	private String comment;

	public DnsRecord(){
		
	}
	
	public String toString(){
		// Returns the comment field, or "" when it is null.
		return comment == null ? "" : comment;
	}
	
	public void setAddress(String comment){
		this.comment = comment;
	}
	
	public String getHostName(){

		if (path == null){
			return null;
		}
		
		if (path.endsWith(StringDecoder.decode(""))){
			// Drops exactly one trailing character, whatever the suffix's length.
			return path.substring(0, path.length() - 1);
		}
		
		return path;
	}
	
	public void setDomain(String name) {
		this.name = name;
	}
	
	public DnsRecord(int port, String name, String path, String c){
		this.port = port;
		this.name = name;
		this.path = path;
		this.comment = c;
	}
	
	public String serialize(){
		
		StringBuilder sb = new StringBuilder();
		// Fields are joined in the order name, port, path, comment; a null field is written as
		// "null" by StringBuilder.
		sb.append(name).append(StringDecoder.decode("")).append(port).append(StringDecoder.decode("")).append(path).append(StringDecoder.decode("")).append(comment);
		return sb.toString();
		
	}
	
	public void setHost(String path) {
		this.path = path;
	}

	public boolean isSelected() {
		return enabled;
	}
	
	public DnsRecord(String input) throws InvalidInputException{
		
		// Null and empty input are rejected before tokenising.
		if (input == null || input.isEmpty()){
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		
		Tokenizer t = new Tokenizer(input, ' ', false);
		port = FileUtil2.parseIntOrDefault(t.getToken(0), -1);
		// -1 counts as a parse failure, so an input whose port really is -1 is rejected too.
		if (port == -1){
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		
		// Only port and path come from this input; name and comment stay null.
		path = t.getToken(1);
	}
	
	public void setSelected(boolean enabled) {
		this.enabled = enabled;
	}

	public int getPriority() {
		return port;
	}
	
	public boolean parseLine(String text){
		
		Tokenizer tokenizer = new Tokenizer(text, ',', true);
		// Fewer than four comma-separated tokens fails without changing any field.
		if (tokenizer.countTokens() < 4){
			return false;
		}
		
		name       = tokenizer.getToken(0);
		// The name is already replaced when a bad port makes this return false.
		port       = tokenizer.getInt(1, -1);
		if (port == -1){
			return false;
		}
		path       = tokenizer.getToken(2);
		comment    = tokenizer.getToken(3);
		return true;
	}
	
	public String getAddress() {
		return comment;
	}

	public String getHost() {
		return path;
	}
	
	public void setPriority(int port) {
		this.port = port;
	}
	
	/**
	 * Orders by port, lowest first: ports 10 and 20 give -1. Equal ports compare as 0 whatever the
	 * other fields are.
	 */
	public int compareTo(DnsRecord se){
	      
	      if (se.port < port){
	         return 1;
	      }
	      else if (se.port > port){
	         return -1;
	      }
	      else {
	         return 0;
	      }
	   }
}
