package com.velronia.mail.test;
import com.velronia.commons.net.mail.MailUtil;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.commons.util.net.DnsResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class MailHeaderReader {

	
	final static String ORIGINATING_IP_HEADER	= "x-originatingip";
	public final static String RECEIVED_HEADER 	= "received";
	public final static String SUBJECT_HEADER	= "Subject";
	
	private InternetHeaders headers;
	private File file= null;
	private boolean loaded= false;
	


	/**
	 * Returns a validated IP address found in the given header value, or null if none is found.
	 */
	public String extractValidIp( String hdrValue){
		
		if( hdrValue == null || hdrValue.length() == 0){
			return null;
		}
		
		String s= null;
		if(( s= extractAddress( hdrValue)) != null && FileUtil2.isIpAddress(s)){
			return s;
		}else if(( s= extractIpFromReceived( hdrValue)) != null && FileUtil2.isIpAddress(s)){
			return s;
		}else{
			return null;
		}
	}
	
	
	public String getHeader( String headerName, String defaultValue){
		return headers.getHeader( headerName, defaultValue);
	}
	
	private void loadFromFile(){
		InputStream isMessage= null;
		try {
			isMessage = new FileInputStream( file);
			headers = new InternetHeaders(isMessage);
			isMessage.close();
			loaded= true;
		} catch (IOException ioExp) {
			loaded= false;
		} catch( MessagingException msgExp){
			loaded= false;
		}
	}
	
	public MailHeaderReader( String headerContent){

		loaded= false;		
		if( headerContent != null && headerContent.length() > 0){
			loadFromString( headerContent);
		}		
	}
	
	private void loadFromString( String headerContent){
		try {
			headers = new InternetHeaders(FileUtil2.toInputStream( headerContent));
			loaded= true;
		} catch( MessagingException msgExp){
			loaded= false;
		}		
	}
	
	
	/**
	 * Tries its best to extract the email address from the raw string.
	 * This is not a perfect operation. Several token patterns are tried in turn,
	 * and surrounding quote characters are stripped from the first match.
	 */
	public String extractAddress( String raw){
						
		boolean tryParsing= true;
		String answer= RegexUtils.firstMatch( raw, unnamed.D.k(""));		
		answer= answer.length() == 0 ? RegexUtils.firstMatch( raw, unnamed.D.k("")) : answer.substring(1, answer.length() -1);
		
		tryParsing= answer.length() == 0 ? true: false;
		String answer2= tryParsing ? RegexUtils.firstMatch( raw, unnamed.D.k("")) : answer;
		
		if( !tryParsing && ( answer2.startsWith( unnamed.D.k("")) || answer2.startsWith( unnamed.D.k("")))){
			answer2= answer2.substring(1, answer2.length() -1);
		}
		
		tryParsing= answer2.length() == 0 ? true: false;
		String answer3= tryParsing ? RegexUtils.firstMatch( raw, unnamed.D.k("")) : answer2;
		
		return answer3;
	}
	
	
	/**
	 * This method works as follows:
	 * 1. If a valid originating ip header is present (and enabled), then use it
	 * 2. Otherwise, get the first valid ip from the Received headers that is not in the list of excludes
	 * 3. If no excludes are given, then return one from the default method
	 * 
	 * @param excludeIp addresses to skip
	 * @return the ip found, or null
	 */
	public String findIpExcluding( Set<String> excludeIp){
		
		String ip= null;
		if(( ip= getOriginatingIpHeader()) != null){
			return ip;
		}
		
		if( excludeIp == null || excludeIp.size() == 0){
			return getReceivedIp();
		}
				
		// Loop through all received lines and retrieve a valid ip
		String[] ipHeaders;
		
		if(( ipHeaders= headers.getHeader( RECEIVED_HEADER)) != null){
			for( String header: ipHeaders){
				// note, extractValidIp() only returns null or a validated ip
				if(( ip= extractValidIp( header)) != null && !excludeIp.contains( ip)){
					return ip;
				}
			}
		}else{			
			return null;
		}
		
		return null;
	}
		
	
	public String getRawHeader( String headerName){
		return headers.getHeader( headerName, null);		// FUTURE:  What if there are multiple values?
	}
	
	/**
	 * Will return null if it can't find any ip information in the header.
	 */
	private String getOriginatingIpHeader(){

		if( System.getProperty(unnamed.D.k(""), unnamed.D.k("")).equals(unnamed.D.k(""))){
			String value= headers.getHeader( ORIGINATING_IP_HEADER, null);
			if( value != null && value.length() > 0){
				if( FileUtil2.isIpAddress( value)){
					return value;
				}
			}else{
				return null;
			}
		}
		return null;
	}
	
	public String getRecipients(){
		
		String xSmrcpt= null;
		if(( xSmrcpt= getHeaderValue( "X-SMRecipient")) != null && xSmrcpt.trim().length() > 0){
		    return xSmrcpt;
		}
		
		String[] recipientsTypes= {
				"", unnamed.D.k("")			
		};
                
        Enumeration headerList= headers.getMatchingHeaders( recipientsTypes);

        StringBuffer sb= new StringBuffer();
        while( headerList.hasMoreElements()){
            
        	Header hdr=null;
        	if(( hdr= (Header) headerList.nextElement()) == null){
        		continue;
        	}
        	
            String value= MailUtil.decodeHeader( hdr.getValue() );
            if( sb.length() == 0){
                sb.append( value );
            }else{
                sb.append( unnamed.D.k("") ).append(value);
            }
        }
        
        return sb.toString();
	}
	
	/**
	 * Read a Received header. If it finds a valid originating ip header, it will use that.
	 */
	public String getReceivedIp(){

		String xHdrIp= null;
		if(( xHdrIp= getOriginatingIpHeader()) != null){
			return xHdrIp;
		}
		return extractValidIp( headers.getHeader( RECEIVED_HEADER, null) );		// FUTURE: What if there are multiple Received headers?
	}
	
	private String extractIpFromReceived( String rcvHdr){
		
		if( rcvHdr== null){
			return null;
		}
		
		
		rcvHdr= FileUtil2.sanitize( rcvHdr);
		
		String newHdrValue= null;
		try{
			newHdrValue= rcvHdr.toLowerCase();
			int pos1= newHdrValue.indexOf( unnamed.D.k(""));
			int pos2= newHdrValue.indexOf( unnamed.D.k(""));

			if( pos1 == -1 || pos2 == -1 || pos2 < pos1){
				return null;
			}
							
			String ip= newHdrValue.substring( pos1 + 4, pos2);
			ip= ip.trim();					
			if( ip.indexOf( ' ') != -1){
				// Check to see if there is space
				// If there is space, it does not belong to us
				return null;
			}
		
			return DnsResolver.getInstance().lookupValue(  null, ip);
		}catch( Throwable tt){
			return null;
		}
	}
	
	
	public String getHeaderValue( String headerName){
		return getHeader( headerName, unnamed.D.k(""));
	}
	
	public MailHeaderReader(File fileObj){
		this.file= fileObj;
		this.loaded= file.exists() ? true: false;
		if( loaded){
			loadFromFile();
		}
	}
	
	public String getSubject(){
		return getHeader( SUBJECT_HEADER, unnamed.D.k(""));
	}
	
	
	public boolean isLoaded(){
		return loaded;
	}

}
