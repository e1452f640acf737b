package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.InvitationBean;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.LinkRegistry;
import com.velronia.wefmanager.util.EmailSender;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import unnamed.StringDecoder;

/**
 * Generates an invitation to the user.<br />
 * <br />
 */
public class InviteHandler extends SynaManHandler {
	private static final String EMPTY = "";

	private InvitationBean sendInvite( InternetAddress emailAddress, String template, String subject, boolean showAdminSignUp, int linkValidityDays ) throws VelroniaException{
		String personalName = emailAddress.getPersonal();
		if ( personalName == null || personalName.isEmpty() ){
			personalName = EMPTY;
		}
		
		String token = createInviteToken( emailAddress.getAddress(), showAdminSignUp, linkValidityDays );
		
		Hashtable dict = new Hashtable();
		dict.put( StringDecoder.decode(""), personalName);
		dict.put( StringDecoder.decode(""), token );
		String myContent = FileUtil2.fillTemplate(template, dict, StringDecoder.decode(""));
		
		new EmailSender().sendMail(emailAddress.getAddress(), subject, myContent, true);
		return new InvitationBean(emailAddress.getAddress(), 2 );
	}
	
	@Override
	public boolean handle() {
		super.handle();
		setDeeperPageTitle(StringDecoder.decode("") );
		setBreadcrumbs( new String[][]{ new String[]{ EMPTY, "app" }, new String[]{ StringDecoder.decode(""), response.encodeURL(StringDecoder.decode("")) }, new String[]{ StringDecoder.decode(""), StringDecoder.decode("") }} );
		
		// Show a different page for lower licence types
		if ( LicBean.getInstance().getLicType() < 3 ){
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}
		
		String cmd = request.getParameter(StringDecoder.decode(""));
		if ( cmd == null || cmd.isEmpty() ){
			showInviteForm();
		}
		else{
			if ( cmd.equals(StringDecoder.decode("")) ){
				sendBulkInvites();
			}
			else{
				showInviteForm();
			}
		}
		
		return true;
	}

	/**
	 * Replaces characters in the supplied address text before it is parsed into addresses
	 * 
	 * @param addressText The raw line of addresses
	 * @return The sanitized text
	 */
	private String sanitizeAddress( String addressText ){
		String position1 = FileUtil2.replace( addressText, StringDecoder.decode(""), StringDecoder.decode("") );
		return FileUtil2.replace(position1, StringDecoder.decode(""), StringDecoder.decode("") );
	}
	
	/**
	 * Sends an invite to the specified email address. Returns null if the template is empty or the
	 * address cannot be parsed
	 * 
	 * @param toAddress The email address to send the invitation to
	 * @param subject The subject to use for the email
	 * @param showAdminSignUp Should we provide Admin sign up link in the message
	 * @param linkValidityDays How many days the link remains valid
	 * @return The {@link InvitationBean} object to describe the final status of the invite
	 */
	public InvitationBean sendInvitationEmail( String toAddress, String subject, boolean showAdminSignUp, int linkValidityDays ) throws IOException, VelroniaException{
		String template = FileUtil2.readFile(getInviteFile());
		InvitationBean bean;
		if ( template == null || template.trim().length() == 0 ){
			
			LoggingFW.log(40000, this, StringDecoder.decode("") );
			return null;
		}
		
		InternetAddress addy;
		try {
			addy = new InternetAddress( toAddress );
			return sendInvite( addy, template, subject, showAdminSignUp, linkValidityDays );
		} catch (AddressException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
		}

		return null;
	}
	
	/**
	 * Call from {@link #handle()}
	 */
	private void sendBulkInvites(){
		
		String emails = request.getParameter(StringDecoder.decode(""));
		if ( emails == null || emails.trim().length() == 0 ){
			displayError( StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		// Create a list to hold the bean information so we can display the status
		List beanList = new ArrayList();
		request.setAttribute(StringDecoder.decode(""), beanList);
		
		// Read all the email addresses from the request parameter
		LineNumberReader lnr = new LineNumberReader( new StringReader(emails) );
		try {
			
			// Read the invitation email template
			String inviteTemplate = FileUtil2.readFile(getInviteFile());
			if ( inviteTemplate == null || inviteTemplate.trim().length() == 0 ){
				
				displayError( StringDecoder.decode(""), StringDecoder.decode("") );
				return;
			}
			
			String email;
			while( (email = lnr.readLine()) != null ){
				
				// Skip empty lines
				if ( email.trim().length() == 0 ){
					continue;					
				}
				
				InternetAddress[] addresses = MailUtil.parseAddresses2(sanitizeAddress(email));
				if ( addresses == null ){
					beanList.add( new InvitationBean( email, 1 ) );
					continue;
				}
				
				for( int i=0; i < addresses.length; i++ ){
					InternetAddress addy = addresses[i];
					
					try{
						beanList.add( sendInvite(addy, inviteTemplate, request.getParameter(StringDecoder.decode("")), request.getParameter(StringDecoder.decode("")) != null ? true : false, Integer.parseInt(request.getParameter(StringDecoder.decode(""))) ) );
					}
					catch( VelroniaException ex ){
						
						// Record the failure for this line and continue with the next address
						LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
						beanList.add( new InvitationBean( email, 3 ) );						
					}
				}
			}
			
			// Display the result screen
			dispatchToJsp(StringDecoder.decode(""));
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			displayInternalServerError();
			return;			
		}

	}
	
	/**
	 * Writes the default invite file
	 * @param inviteFile The file to which we want to write the default message
	 */
	private void writeDefaultFile( File inviteFile ){
		
		// Default content
		String text = StringDecoder.decode("");

		// Try to download an update introduction
		String link = StringDecoder.decode("");
		String linkContent;
		try {
			linkContent = FileUtil2.fetchUrl(link, 3000);
			if ( linkContent != null && linkContent.length() > 0 ){
				text = linkContent;
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
		}
		
		FileUtil2.writeTextFile(inviteFile, text, EMPTY);

	}
	
	/**
	 * Displays the invite form. Call from {@link #handle()}
	 */
	private void showInviteForm(){

		request.setAttribute(EMPTY, AppConfig.getInstance().getStringValue(EMPTY ));

		// Pass the path of the invite template
		request.setAttribute(StringDecoder.decode(""), getInviteFile().getAbsolutePath());
		
		// Continue processing
		dispatchToJsp(StringDecoder.decode(""));
		
	}
	
	/**
	 * Creates the invitation token
	 * <br /><br />
	 * @param email The email address of the user who is being invited
	 * @param allowAdmin Indicates if we allow user to sign up as an admin also
	 * @param days Number of days the invitation is valid for. Specify 0 for no expiration
	 * @return The link to be included in the welcome email
	 * @throws VelroniaException 
	 */
	private String createInviteToken( String email, boolean allowAdmin, long days ) throws VelroniaException{
		
		String password = null;
		
		if ( days <= 0 ){
			days = System.currentTimeMillis() + 31536000L * 1000L * 100L;
		}
		else{
			days = System.currentTimeMillis() + 86400L * 1000L * days;
		}
 		
		password = AppConfig.getInstance().getStringValue(EMPTY) + EMPTY + days + EMPTY + (allowAdmin ? EMPTY : EMPTY) + EMPTY + email;
		password = FileEncryptor.encryptWithPassword(password, EMPTY);
		
		// Now encode this
		try {
			return LinkRegistry.getPrefix( true ) + StringDecoder.decode("") + new String( FileUtil2.encodeUrlSafe(password.getBytes(EMPTY)) );
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") );
			return LinkRegistry.getPrefix( true ) + StringDecoder.decode("") + new String( FileUtil2.encodeUrlSafe(password.getBytes()) );
		}
	}
	
	/**
	 * Returns the file in which we will save the invite template, writing the default one if it is missing.
	 * 
	 * @return The invite template file
	 */
	private File getInviteFile(){
		File inviteFile = new File( StaticConfig.getInstance().getConfigFolder(), EMPTY );
		if ( !inviteFile.exists() ){

			// Write default file
			writeDefaultFile( inviteFile );
		}

		return inviteFile;
	}
}
