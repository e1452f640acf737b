package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.client.AuthTicket;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.SessionTokenManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Serves the EB page, filled in from a cached template in the config folder<br />
 * <br />
 */
public class LoadEb extends SynaManHandler {
	private static final String EMPTY = "";

	@Override
	public boolean handle() {
		
		String reqType = request.getParameter(StringDecoder.decode(""));

		if ( reqType == null || !reqType.equals(StringDecoder.decode("")) ){
			serveEbPage();
		}
		else{
			dispatchToJsp(StringDecoder.decode(""));
		}
		
		return true;
	}

	/**
	 * Serves the EB page. Call from {@link #handle()}
	 */
	private void serveEbPage(){
		
		// If the file is missing or older than a day, try to write a new one.
		File fn = getEbFile();
		if ( !fn.exists() || fn.lastModified() < System.currentTimeMillis() - 86400000 ){
			writeDefaultFile( fn );
		}
		
		if ( !fn.exists() ){
			LoggingFW.log(40000, this, StringDecoder.decode("") + fn + StringDecoder.decode("") );
			send404();
			return;			
		}
		    
		// Check if there is a custom title
		String explorerTitle = Brander.getInstance().getExplorerTitle();
		if ( explorerTitle == null || explorerTitle.isEmpty() ){
			explorerTitle = StringDecoder.decode("");
		}

		Hashtable<String,String> dict = new Hashtable();
		dict.put(StringDecoder.decode(""), getCodeBase());
		dict.put(StringDecoder.decode(""), explorerTitle );
		
		String sessionUserName = worker.getSessionToken();
		if ( UserManager.getInstance().fetchUserByLogin(sessionUserName) == null){
			dict.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		else{
			// Create the authentication ticket for known users
			AuthTicket ticket = new AuthTicket();
			try {
				
				String sessionToken = SessionTokenManager.getInstance().createToken(worker.getSessionToken(), ClientAddressResolver.getClientIp(request));
				
				// Create the URL
				ticket.setBaseUrl( new URL( getCodeBase() ) );
				ticket.setSessionToken(sessionToken);
				ticket.setIssuedAt( "" + System.currentTimeMillis() );
				dict.put(StringDecoder.decode(""), ticket.createToken() );
				
			} catch (MalformedURLException e) {
				LoggingFW.log( 40000, this, StringDecoder.decode("") + getCodeBase() + StringDecoder.decode("") + e.getMessage() );
				dict.put(StringDecoder.decode(""), StringDecoder.decode("") );
			}
		}
		
		String content;
		try {
			content = FileUtil2.readFile( fn );
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + fn + StringDecoder.decode("") + e.getMessage() );
			send404();
			return;
		}
		content = FileUtil2.fillTemplate(content, dict, StringDecoder.decode(""));
		
		response.setHeader( EMPTY, StringDecoder.decode("") );
		response.setContentType( StringDecoder.decode("") );
		response.setHeader( StringDecoder.decode(""), StringDecoder.decode("") );
		response.setHeader( StringDecoder.decode(""), EMPTY );
		
		try {
			ServletOutputStream out = response.getOutputStream();
			out.write( content.getBytes() );
			out.flush();
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
		}

		
 	}
 	
	/**
	 * Returns the file in which we will save the EB page.
	 * 
	 * @return The EB page file in the config folder
	 */
	private File getEbFile(){
		return new File( StaticConfig.getInstance().getConfigFolder(), EMPTY);
	}
	
	/**
	 * Writes the default EB page
	 * @param fn The file to which we want to write the default message
	 */
	private void writeDefaultFile( File fn ){
		try {
			
			String linkContent = FileUtil2.fetchUrl( StringDecoder.decode(""), 4000 );
			
			if ( linkContent == null || linkContent.isEmpty() ){
				return;
			}
			
			FileUtil2.writeFile(fn, linkContent);
	
		} catch (VelroniaException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
		}
	}
}
