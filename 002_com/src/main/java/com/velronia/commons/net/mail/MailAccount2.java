package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

/**
 * <P>An instance of this class represents a remote mail account. It contains
 * information that are necessary to access the account on a remote mail
 * server. Each mail account has the following properties</P>
 * <UL>
 * <LI>Mail Server Host Name, used to establish network connection</LI>
 * <LI>Port Number, used to establish network connection</LI>
 * <LI>Secure Flag, indicates whether the connection should use SSL.</LI>
 * <LI>Enabled Flag, indicates whether you want to periodically check mail</LI> 
 * <LI>User, the user credential which is used to access the mail account</LI>
 * <LI>Password, the user authentication which is used to access the mail account</LI>
 * </UL>
 * 
 * <P>You can <B>serialize</B> the contents of this object to and from a string.
 */

public class MailAccount2
{
    /** Indicates the protocol is unknown */public static final int PROTOCOL_UNKNOWN   = 0;

    /** Indicates the protocol is POP3. */
    public static final int PROTOCOL_POP3 = 1;

    /** Indicates the protocol is IMAP. */
    public static final int PROTOCOL_IMAP = 2;
    
    /** Indicates the protocol is SMTP */
    public static final int PROTOCOL_SMTP = 3;
    
    /** Indicates that the mail account is on a Microsoft Exchange Server */
    public static final int PROTOCOL_EXCHANGE = 4;

    /** Indicates that the mail account is marked for local user, not on a remote server */
    public static final int PROTOCOL_LOCAL = 5;


    //---------------------------------------------------------------------------------
    // Parameters that define a remote e-mail account
    //---------------------------------------------------------------------------------
    /** Name of the remote mail server */
    public String host;

    /** User Name, used to access the mail account on remote server */
    private String user;

    /** Password, used to access the mail account on remote server */
    private String password;

    /** Port number to use when connecting to the remote server */
    private int    port;

    /** Flag indicating whether the connection should be SSL or a regular connection */
    private boolean secure;

    /** Flag indicating whether we want to perform periodic check of mails */
    private boolean enabled;


    /** Field delimiter for this mail account */
    private String delimiter = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    
    /** Flag indicating whether this mail account contains valid information */
    private boolean valid;


    /**
     * Default constructor
     */
    public MailAccount2()
    {
        super();
        valid = false;
    }


    /**
     * Creates an instance from information that was previously stored. The format
     * for this String is the same as the output of toString(). 
     */
    public MailAccount2( String strMailSettings)
    {
        super();
        valid = parseFields( strMailSettings);
    }


    /**
     * Creates an instance from information embedded into a mail message as a header.
     * The format of the header value is the same as the output of toString(). 
     */
    public MailAccount2( MailMessage pop3Mail)
    {
        super();

        // Get the header text which is stored in the String.
        String headers = pop3Mail.getHeaderText();

        try
        {
            // Load the string into an Internet Headers and get the header value
            // that contains the mail account settings
            InternetHeaders ih = new InternetHeaders( FileUtil2.toInputStream( headers));
            String mailSettings = ih.getHeader( "", StringDecoder.decode(""));

            // Now lets parse the mail setting header
            valid = parseFields( mailSettings);
        }
        catch( MessagingException me)
        {
            // Nothing to do
        }
    }


    private boolean parseFields( String strFormat)
    {
        if( strFormat == null) return false;

        // There are at least six parameters separated by a delimiter
        Tokenizer st = new Tokenizer( strFormat.trim(), delimiter, true);
        if( st.countTokens() < 6) return false;
        
        host = st.getToken(0);
        user = st.getToken(1);
        password = st.getToken(2);
        port = Integer.parseInt( st.getToken(3));
        secure = st.getToken(4).equals("");
        enabled = st.getToken(5).equals("");
        return true;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    public boolean isSecure()
    {
        return secure;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setHost( String value)
    {
        this.host = value;
    }

    public void setPort( int value)
    {
        this.port = value;
    }

    public void setPassword( String value)
    {
        this.password = value;
    }

    public void setSecure( boolean value)
    {
        this.secure = value;
    }

    public void setEnabled( boolean value)
    {
        this.enabled = value;
    }

    public void setUser( String value)
    {
        this.user = value;
    }

    public void setValid( boolean value)
    {
        this.valid = value;
    }

    public boolean isValid()
    {
        return valid;
    }
    

    /**
     * Return a String that captures the contents of the variables defined in this class
     */
    @Override
    public String toString()
    {
        StringBuffer bStr = new StringBuffer();
        bStr.append( host).append( delimiter);
        bStr.append( user).append( delimiter);
        bStr.append( password).append( delimiter);
        bStr.append( port).append( delimiter);
        bStr.append( secure ? "" : "").append( delimiter);
        bStr.append( enabled ? "" : "");

        return bStr.toString();
    }


    /** 
     * Serialize the contents of the variables defined in this class
     */
    public String serialize()
    {
        StringBuffer bStr = new StringBuffer( StringDecoder.decode(""));
        bStr.append( toString());
        return bStr.toString();
    }

}
