/*
 * Sends email through the mailer from RequestHelper and can retry through ActivationClient when
 * SMTP delivery fails. sendNotification and sendMailWithDefaults wrap sendMail or
 * sendMailWithOptions. The wrappers fill in the configured adminEmail as sender and take the
 * sender name from the default.email.sender.name system property. Each send returns one of the
 * three RESULT_ codes or, where the caller allows it, throws. sendMailWithOptions picks the From
 * address, sets UTF-8 and sends; on any Throwable it tries the web fallback before logging or
 * rethrowing. renderTemplate and buildSignature are static helpers that build message text from
 * the host name, the local IPv4 address and, for the template, a file under the web root.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ActivationClient;
import com.velronia.commons.util.AnonymityPolicy;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class EmailSender implements AnonymityPolicy
{
    /**
     * Return codes of the send methods: 1 for direct SMTP delivery, 2 for delivery through the
     * ActivationClient fallback, 3 for failure.
     */
    public static final int RESULT_SENT = 1;
    public static final int RESULT_FALLBACK_SENT = 2;
    public static final int RESULT_FAILURE = 3;
    private static final String TEMPLATE_PATH = "";

    public int sendNotification( String adminEmail, String subject,
            String body )
    {
        // Stays RESULT_FAILURE when sendMail throws, so the caller gets 3 instead of an exception.
        int result = RESULT_FAILURE;

        try
        {
            // sendMail passes true as throwExceptions here, so a VelroniaException from the mailer
            // is rethrown after the fallback attempt and lands in the catch below.
            result = sendMail( adminEmail, subject, body, true );
        }
        catch ( VelroniaException e )
        {
            LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + e.getMessage() );
        }

        return result;
    }
    
    /**
     * Builds a signature that includes the host name and the local IP address.
     */
    public static String buildSignature()
    {
        // The host name and the local IPv4 address are looked up on every call and concatenated
        // between decoded text pieces.
        StringBuffer sb = new StringBuffer();
        sb.append( StringDecoder.decode( "" ) ).append( StringDecoder.decode( "" ) ).append(Exemptions.getHostNameQuietly()).append(StringDecoder.decode( "" )).append(Exemptions.getLocalIpv4Address()).append(StringDecoder.decode( "" )).append(
                StringDecoder.decode( "" ) ).append(
                StringDecoder.decode( "" ) );
        return sb.toString();
    }
    
    public static String renderTemplate( String subject, String body )
    {
        String renderedBody;
        File file;
        // The template file sits in the web root; when it does not exist, the body is returned
        // unchanged, with no subject or host added.
        if( ! ( file = new File( StaticConfig.getInstance().getWebRootDir( false ), StringDecoder.decode( "" ) ) ).exists() )
        {
            return body;
        }
        
        try
        {
        	String template = FileUtil2.readFileToString( file );
        	String hostaddress = Exemptions.getHostNameQuietly();
        	
            // Hashtable rejects null values, so a null subject, body or host name makes put throw
            // NullPointerException, which none of the catches below handle.
            Hashtable tokens = new Hashtable();
            tokens.put( StringDecoder.decode( "" ), hostaddress );
            tokens.put( StringDecoder.decode( "" ), subject );
            tokens.put( StringDecoder.decode( "" ), body );
            // Replaces the three tokens in the file text with the host name, subject and body.
            renderedBody = FileUtil2.fillTemplate( template, tokens, StringDecoder.decode( "" ) );
        }
        catch ( FileNotFoundException e )
        {
            // The file can vanish between the exists check and the read; that case falls back to
            // the plain body without logging.
            return body;
        }
        catch (IOException e )
        {
            // Other read errors are logged at level 40000 and also fall back to the plain body.
            LoggingFW.log( 40000, "", StringDecoder.decode( "" ) + e.getMessage() );
            return body; 
        }
        
        return renderedBody;
    }

    public int sendMail( String adminEmail, 
                          String subject,
                          String body, 
                          boolean failOver ) throws VelroniaException
    {
        // The sender name comes from a system property with a decoded default, and the sender
        // address is always the configured adminEmail.
        String defaultSenderName = System.getProperty( "default.email.sender.name", StringDecoder.decode( "" ) );
        // Fixed choices: no cc, bcc or attachments, signature attached, SMTP fallback on, and
        // failOver passed as throwExceptions. For example, sendNotification passes true, so a
        // VelroniaException propagates out of here.
        return sendMailWithOptions( AppConfig.getInstance().getStringValue( "adminEmail" ),
                                     defaultSenderName, 
                                     adminEmail, 
                                     "", 
                                     "", 
                                     subject, 
                                     body, 
                                     null, true, true, failOver );
        
    }

    public int sendMailWithOptions( String fromEmail, 
                                     String fromName, 
                                     String toEmailAddresses,
                                     String ccEmailAddresses,
                                     String bccEmailAddresses,
                                     String subject, 
                                     String body, 
                                     List<File> attachments,
                                     boolean attachSignature,
                                     boolean smtpFailOver,
                                     boolean throwExceptions ) throws VelroniaException
    {
        int result;
        
        MailUtil mailUtil = RequestHelper.getMailer( fromName );

        // A null or invalid fromEmail is ignored, and the mailer keeps whatever sender it came
        // with.
        if ( fromEmail != null && MailUtil.isValidEmail( fromEmail ) )
        {
            mailUtil.setFrom( fromEmail );
        }
        
        // Use the admin address as sender when the system property asks for it
        if ( System.getProperty( "use.admin.email.in.from", "false" ).equalsIgnoreCase( StringDecoder.decode( "" ) ) )
        {
            // Runs after the fromEmail step, so when the property matches, adminEmail overrides
            // even a valid fromEmail.
            mailUtil.setFrom( AppConfig.getInstance().getStringValue( "adminEmail" ) );
        }
        
        mailUtil.setEncoding("UTF-8");
        
        try
        {
            if( AppConfig.getInstance().getBooleanValue( "useAdminAsSender" ) )
            {
                // With useAdminAsSender set, adminEmail is also stored in the mail session
                // properties under a decoded key.
                mailUtil.getSession().getProperties().put( StringDecoder.decode( "" ), AppConfig.getInstance().getStringValue( "adminEmail" ) );
            }
            
            // Any Throwable from here, runtime errors included, goes to the fallback branch.
            mailUtil.sendMessage( toEmailAddresses, ccEmailAddresses, bccEmailAddresses, subject, body, attachSignature, attachments );
            result = RESULT_SENT;
        }
        catch ( Throwable e )
        {
            // The fallback needs both the caller's smtpFailOver flag and the useWebSmtp config
            // value.
            if ( smtpFailOver && AppConfig.getInstance().getBooleanValue( "useWebSmtp" ) )
            {
                ActivationClient helper = new ActivationClient();

                // submitBatch results 1 and 2 both count as fallback success and return 2 at once.
                // A result of -4 is logged at level 30000, and any other value falls through to
                // the failure handling below.
                if ( ( result = helper.submitBatch(2,
                        AppConfig.getInstance().getStringValue( "company" ),
                        AppConfig.getInstance().getStringValue( "" ),
                        fromEmail, fromName, toEmailAddresses, subject, body, attachSignature, this, attachments ) ) == 1 || result == 2)
                {
                    return RESULT_FALLBACK_SENT;
                }
                else if ( result == -4 )
                {
                    LoggingFW.log( 30000, 
                            this, 
                            StringDecoder.decode( "" ) );
                }
            }

            // Only a VelroniaException is rethrown, and only when throwExceptions is set. Other
            // Throwables are logged and reported as failure, even after a failed fallback.
            if ( throwExceptions && e instanceof VelroniaException )
            {
                throw ( VelroniaException ) e;
            }

            LoggingFW.log( 40000, this, e.getClass().getName() + StringDecoder.decode( "" ) + e.getMessage() );
            // Overwrites the submitBatch value held in result, so callers never see its raw codes.
            result = RESULT_FAILURE;
        }

        return result;
    }
    
    @Override
    public boolean isAnonymousAllowed()
    {
        // Any positive stored day count from LicenseChecker2 allows anonymous access; zero or a
        // negative count denies it.
        int days = new LicenseChecker2().getStoredDays();
        if ( days > 0 )
        {
            return true;
        }
        return false;
    }

    public int sendMailWithDefaults(String templateParam, String headerParam, String footerParam)
    {
        int returnValue = 0;
        try
        {
            String defaultSenderName = System.getProperty("default.email.sender.name",
                    StringDecoder.decode(""));
            // The three parameters are used, in order, as the recipient list, the subject and the
            // body. No signature is attached, the fallback is on, and exceptions are not rethrown.
            returnValue = sendMailWithOptions(
                    AppConfig.getInstance().getStringValue("adminEmail"), defaultSenderName,
                    templateParam, "", "", headerParam, footerParam, null,
                    false, true, false);
        }
        catch (VelroniaException e)
        {
            LoggingFW.log(40000, this,
                    StringDecoder.decode("") + e.getMessage());
            // 3 is the same value as RESULT_FAILURE.
            returnValue = 3;
        }

        return returnValue;
    }
}
