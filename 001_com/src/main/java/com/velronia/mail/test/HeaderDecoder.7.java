package com.velronia.mail.test;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.mail.smtp.SmtpClient;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import unnamed.StringDecoder;

public class HeaderDecoder implements ConnectionTester, MailHeaders {

    protected boolean changed=false;
    protected boolean bypassHeader;
    protected String fromAddress;
    protected boolean autoReconnect;
    protected String contentSubtype;

    protected Session session;
    protected  Store store;
    protected Folder folder;
    protected Hashtable<String, Folder> folders;
    
    protected String label;
    protected Hashtable<Integer, MimeMessage> messageCache;
    protected MimeMessage currentMessage;
    protected List<MessagePart> messages;
    protected String currentFolderName;         // Currently active folder
    
    /**
     * Creates a new MimeMessage object given the individual fields
     * 
     * @throws VelroniaException
     */
    private static MimeMessage createMessage( String from, String to, String cc
            , String bcc ,String subject,  String body, String charsetType, boolean importance, boolean confidentiality
            , boolean noReply, String headerInfo ) throws VelroniaException {
        
        return assembleMessage( from, to, cc, bcc, subject, body
                , charsetType, importance, confidentiality, noReply, headerInfo, null, null);
    }

    /**
     * Returns the names of attachments in a MIME message
     * @return A list of attachment names
     * @throws VelroniaException
     */
    public static List<String> listAttachmentNames(MimeMessage mimeMessage) throws VelroniaException{
        List<String> list = new ArrayList<String>(5);
        if (null != mimeMessage ){
            Vector<MailPart> v = new Vector<MailPart>(20, 20);
            int num = HeaderDecoder.collectParts( mimeMessage, v, false);
            LoggingFW.log(10000, "" , "" + StringDecoder.decode("") + num );
            
            MailPart p = null;
            for( int i = 0 ; i < v.size() ; i ++ ){
                p = (MailPart) v.elementAt(i);
                LoggingFW.log(10000, "" , "" + StringDecoder.decode("") + p.getContentType() );
                if ( null != p.getSubject() && p.getSubject().length() > 0 ){
                    list.add(p.getSubject());
                    LoggingFW.log(10000, "" , "" + StringDecoder.decode("") + p.getSubject() );
                }
            }
        }
        return list;
    }

    /**
     * Parses the <code>bytes</code> in the raw message and returns 
     * an instance of <code>MimeMessage</code>. 
     * 
     * @return MimeMessage 
     * @throws MessagingException
     * @throws UnsupportedEncodingException
     */
    public MimeMessage parseMessage( byte[] rawBytes, String ignoreCharset, String ignoreEncoding ) throws MessagingException, UnsupportedEncodingException{
        MimeMessage mimeMessage = parseRawMessage( rawBytes );
        mimeMessage = wrapInMessage( mimeMessage, ignoreCharset, ignoreEncoding );
        return mimeMessage;
    }
    
    public javax.mail.Session getSession() {
        return session;
    }

    public void setOpened(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /**
     * @return int The number of messages in the given folder of this account
     */
    public int getMessageCount(String folderName) throws MessagingException {
        return countMessages( folderName, false );
    }

    /**
     * Establishes connection to the mail store
     */
    public boolean connect( String folderName, boolean firstTime) throws VelroniaException {
        try {
            messages = null;
            if ( null != messageCache ){
                messageCache.clear();     
            }
            store.connect();
            loadRootFolder();
            if (firstTime) {
                openFolder(folderName);
            }
            return true;
            
        } catch (AuthenticationFailedException e) {
            throw new VelroniaException( StringDecoder.decode("") + e.getMessage(), e);
        } catch (MessagingException e) {
            throw new VelroniaException(e.getMessage(), e);
        } catch (Exception e) {
            throw new VelroniaException(e.getMessage(), e);
        }
    }
    
    
    public boolean isOpened(){
        return autoReconnect;
    }
    

    /**
     * Collects the MIME parts and attachments of <code>part</code> into <code>v</code>
     * 
     * @param part
     * @param v
     * @param includeMessage
     * @throws VelroniaException
     */
    public static void collectAttachments(Part part, Vector<MailPart> v, boolean includeMessage, String attachmentNameFilter, String textTypeFilter) throws VelroniaException{
        collectMatchingParts( part, v, includeMessage, attachmentNameFilter, textTypeFilter, true );
    }

    /**
     * @param message
     * @param delimiter Placed between the addresses
     * 
     * @return String The sender addresses, or an empty string on failure
     */
    public String joinFromAddresses( MimeMessage message, String delimiter){
        StringBuffer buffer = new StringBuffer(512);
        try {
            Address[] addresses = message.getFrom();
            for( int i = 0 ; i < addresses.length ; i ++ ){
                if ( i == 0 ){
                    buffer.append( addresses[i].toString() );
                }else{
                    buffer.append( delimiter ).append( addresses[i].toString() );
                }
            }
            return buffer.toString();
        } catch (MessagingException e) { }
        return "";
    }
    
    
    /**
     * Retrieves the text portion of the body of the message at <code>messagePosition</code> (0 based). Unless
     * <code>isIndexing</code> is <code>true</code>, plain text is wrapped and HTML is converted to text
     * 
     * @param messagePosition
     * @return String The text of the message body
     */
    public String getMessageBody( int messagePosition, boolean isIndexing ) {
        MimeMessage loadThis = (MimeMessage) fetchMessage( messagePosition, true );
        StringBuffer strBuff = new StringBuffer(4096);
        String fromHTML = null;
        boolean knownTextMessageType = false;
        
        if (isIndexing) {
            getTextContent(loadThis, strBuff);
            String extractedIndexingContent = cleanText( strBuff, true );
            return StringDecoder.decode("") + extractedIndexingContent + StringDecoder.decode("");
            
        } else {
            knownTextMessageType = HeaderDecoder.appendBodyText( loadThis, strBuff );
            if( knownTextMessageType ){
                fromHTML = FileUtils.wrapText2( strBuff.toString(), 100, "\r\n" );      // 100 is the column
            } else {
                try {                                                                                                              
                    fromHTML = FileUtils.htmlToText2( strBuff.toString() );
                } catch (Exception e) {
                    LoggingFW.logError(40000, this, StringDecoder.decode("") + e.getMessage(), e );
                    fromHTML = StringDecoder.decode("");
                }
            }
            
            if ( fromHTML != null && fromHTML.length() > 0 ){
                LineNumberReader lr = new LineNumberReader(new StringReader(fromHTML));
                strBuff.setLength(0);
                try {
                    String aLine = null;
                    while( ( aLine = lr.readLine() ) != null ){
                        strBuff.append( StringDecoder.decode("") ).append( aLine ).append( "\r\n" );
                    }
                } catch (IOException e) { }
                return StringDecoder.decode("") + strBuff.toString();
            }
            return fromHTML;
        }

    }

    
    
    /**
     * Deletes the <code>ith</code> message from current folder
     * 
     * @param ith Index in the list of message currently loaded in memory
     * @param expungeNow Specifies whether the folder should be expunged as well
     * @throws VelroniaException
     */
    public void deleteMessage( int ith, boolean expungeNow ) throws VelroniaException {
        Message msg = fetchMessage( ith, false );
        
        try {
            msg.setFlag(Flags.Flag.DELETED, true);
            if ( expungeNow) {
                folder.expunge();
            }
        } catch (MethodNotSupportedException e) {
            LoggingFW.log(40000, this, e.getMessage() );
        } catch (MessagingException e) {
            LoggingFW.log(40000, this, e.getMessage() );
            throw new VelroniaException(e.getMessage());
        } catch (Exception e) {
            LoggingFW.log(40000, this, e.getMessage() );
        }
    }
    
    /**
     * @return MimeMessage The current message
     */
    public MimeMessage getCurrentMessage() {
        return currentMessage;
    }

    /**
     * Extracts and decodes the given part (such as a file attachment) and returns it
     * as an array of bytes
     * 
     * @param bodyPart The message part to retrieve (decode) and return
     * @param fileName Name of the file (without the path)
     * @return byte[] The attachment
     * @throws VelroniaException
     */
    public static byte[] readPartBytes( Part bodyPart, String fileName ) throws VelroniaException{
        try {
            byte[] buffer = HeaderDecoder.extractAttachment( bodyPart, fileName, 0 );
            return buffer; 
        } catch (Exception e) {
            throw new VelroniaException(e.getMessage(), e );
        }
    }

    /**
     * Returns the subject of the <code>messageIndex</code>
     * @param messageIndex Actual message index within account
     */
    public String getSubject2(int messageIndex) throws VelroniaException{
        String retVal = null;
        
        if ( messageIndex >= messages.size() ){
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return "";
        }
        
        try{
            retVal = fetchMessage(messageIndex, false).getSubject();
        }catch( MessagingException e){
            LoggingFW.log(10000, this , StringDecoder.decode("") + messageIndex + StringDecoder.decode("") + e.getMessage() );
            retVal = "";
        }
        if ( null == retVal ){
            retVal = "";
        }
        return retVal;
    }

    /**
     * Extracts the body of the message and appends it to <code>strBuff</code>
     * 
     * @param message
     * @param strBuff StringBuffer to which the output (e.g. the contents of the mail, if there is one) is appended
     * @return boolean Flag that indicates whether a known text based message type was encountered. If
     * <code>false</code> is returned, then the caller of this method should strip the HTML and 
     * add line breaks etc. 
     */
    public static boolean appendBodyText( javax.mail.internet.MimeMessage message, StringBuffer strBuff ){
        
        if (null == message) {
            return false;
        }
        
        boolean knownMsgType = true;
        int origSize = strBuff.length();

        Vector<MailPart> v = new Vector<MailPart>( 20, 20);
        MailPart part = null;
        try {
            HeaderDecoder.collectParts( message, v, false);
            for( int i = 0 ; i < v.size() ; i ++ ){
                part = (MailPart) v.elementAt(i);
                String contentType = part.getContentType();
                contentType = contentType.toLowerCase();
                if ( contentType.indexOf("") >= 0) {
                    strBuff.append( part.getText() );
                    knownMsgType = true;
                }
            }
        } catch (VelroniaException e) {
            LoggingFW.logError(30000, "", e.getMessage(), e );
            strBuff.append( e.getMessage() );
        }

        // If text was not extracted from the MIME parts
        if ( strBuff.length() == origSize) {                            
            HeaderDecoder.extractTextPlain( (Message) message, strBuff );
            knownMsgType = false;
        }
        return knownMsgType;
    }
    
    public String getFolderName() {
        return folder.getFullName();
    }

    /**
     * @param sampleMessage
     * @return String The raw message, decoded with its charset where one is given
     */
    public static String messageToString(MimeMessage sampleMessage) {
        
        ByteArrayOutputStream byteArrOS = new ByteArrayOutputStream( 2048 );
        try {
            sampleMessage.writeTo( byteArrOS );
            byte[] bytes = byteArrOS.toByteArray();
            try {
                String encdng = HeaderDecoder.decodeMimeDefault( sampleMessage.getContentType() );
                if ( null != encdng && encdng.trim().length() > 0 ){
                    return new String(bytes, encdng );
                }
                LoggingFW.log(10000, "" , "" + StringDecoder.decode("") + sampleMessage.getContentType());
                return new String( bytes );
            } catch (Exception e) {
                LoggingFW.log(30000, "" 
                        , StringDecoder.decode("") + sampleMessage.getEncoding() + StringDecoder.decode("") + sampleMessage.getContentType() );
                return new String( bytes );
            }
        } catch (MessagingException e) {
            LoggingFW.log(30000, "" , e.getMessage() );
        } catch (IOException e) {
            LoggingFW.log(30000, "" , e.getMessage() );
        }
        return "";
    }

    /**
     * Builds a new message based on the given parameters and adds the 
     * <code>attachments</code>, if any
     * 
     * @param sender
     * @param to
     * @param cc
     * @param subject
     * @param content
     * @param addSignatrue
     * @param attachments
     * @return Message
     */
    public MimeMessage composeMessage( String sender, String to, String cc, String subject,String content
            , boolean addSignatrue, List<?> attachments ) throws VelroniaException{
        
        MimeMessage mimeMessage = buildMessage( sender, to, cc, subject, content );
        if( null == mimeMessage ){
            return null;
        }
        
        if( addSignatrue ){   
            try {
                if( null != contentSubtype ){
                    mimeMessage.setContent(content, StringDecoder.decode("") + contentSubtype );
                }else{
                    mimeMessage.setText( content , "", StringDecoder.decode(""));
                }
            } catch ( MessagingException e) {
                LoggingFW.logError(40000, this, e.getMessage(), e );
            }
        }
        
        if (null != attachments) {
            try {
                addAttachments(mimeMessage, content, attachments, addSignatrue, false );
            } catch (MessagingException e) {
                throw new VelroniaException( e.getMessage(), e);
            }
        }
        
        return mimeMessage;
    }
    
    /**
     * Forwards the given raw message to <code>dest</code>, or to its own recipients
     * if no destination is given
     * 
     * @param messageNumberStr The raw message
     * @param dest
     * @return Message
     */
    public MimeMessage forwardMessage( String messageNumberStr, String dest ) throws VelroniaException {
        
        try{
        MimeMessage original = parseMessageText(messageNumberStr);
        
        MimeMessage copy = new MimeMessage( this.session );
        copy.setContent( original.getContent(), original.getContentType() );

        String[] header = original.getHeader( "" );
        if( null != header && header.length > 0 ){
            copy.setHeader( "" , header[0] );
        }

        if( null != original.getFrom() && original.getFrom().length > 0 ){
            copy.setFrom( original.getFrom()[0] );
        }else{
            copy.setFrom( new InternetAddress( StringDecoder.decode(""), false ));
        }

        String subject_str = "";
        String subject = original.getSubject();
        if( subject == null ){
            subject = "";
        }
        subject_str += subject;
        copy.setSubject( subject_str );

        // Destination
        if( null != dest && dest.length() != 0){
            copy.setRecipients( javax.mail.Message.RecipientType.TO, dest );
        }else{
            copy.setRecipients( javax.mail.Message.RecipientType.TO, original.getRecipients(javax.mail.Message.RecipientType.TO) );
            copy.setRecipients( javax.mail.Message.RecipientType.CC, original.getRecipients(javax.mail.Message.RecipientType.CC) );
            if( null != original.getRecipients(javax.mail.Message.RecipientType.TO) 
                    && original.getRecipients(javax.mail.Message.RecipientType.TO).length > 0 ){
                dest = original.getRecipients(javax.mail.Message.RecipientType.TO)[0].toString();
                
            } else if( null != original.getRecipients(javax.mail.Message.RecipientType.CC) 
                    && original.getRecipients(javax.mail.Message.RecipientType.CC).length > 0 ){
                dest = original.getRecipients(javax.mail.Message.RecipientType.CC)[0].toString();
            }
        }
        
        if ( bypassHeader ) {
            copy.addHeader( "", generateId() );
        }
        
        try {
            sendToRecipients( (Message) copy );
        } catch (VelroniaException error) {
            if ( error.getMessage() != null && error.getMessage().indexOf( StringDecoder.decode("")) < 0 ) {
                throw error;
            }
            
            // Deliver the raw text directly over SMTP
            SmtpClient smtpClient = new SmtpClient();
            String content = messageNumberStr;
            if ( bypassHeader ) {
                content = StringDecoder.decode("") + generateId() + "\r\n" + messageNumberStr.trim();
            }
            String from = ((InternetAddress) copy.getFrom()[0]).getAddress();
            MailMessage mailMessage = new MailMessage( content.getBytes() );
            smtpClient.deliver( mailMessage, dest, from );
        }
        
        return copy;
        
        } catch ( IOException e) {
            throw new VelroniaException( StringDecoder.decode("") + e.getMessage(), e);
        } catch ( VelroniaException e) {
            throw new VelroniaException( StringDecoder.decode("") + e.getMessage(), e);
        } catch ( javax.mail.MessagingException e) {
            throw new VelroniaException( StringDecoder.decode("") + e.getMessage(), e);
        } catch (Exception e) {
            throw new VelroniaException( StringDecoder.decode("") + e.getMessage(), e);
        }
    }

    /**
     * @param file The file holding the message
     */
    public static MimeMessage loadMessage(File file) throws IOException, javax.mail.MessagingException {
        MimeMessage retVal = null;
        if ( file.exists() ){
            InputStream inStrm = new FileInputStream( file );
            retVal = HeaderDecoder.readMessage( inStrm );
            inStrm.close();
            return retVal;
        }else{
            throw new FileNotFoundException();
        }
    }

    /**
     * Checks if the message is valid, and if so, sends it through the account
     * described by its header
     * 
     * @param mailMessage
     * @throws VelroniaException
     */
    public static void importMessage( MailMessage mailMessage ) throws VelroniaException{
        HeaderInfo headerInfo = new HeaderInfo( mailMessage );
        if ( ! headerInfo.isValid() ) {
            throw new VelroniaException(StringDecoder.decode(""));
        }
        // Create the labelToUse
        boolean probablyUsingLabel = ( null != headerInfo.getLabel() && headerInfo.getLabel().trim().length() > 0 );
        String labelToUse = headerInfo.getServer();
        if( headerInfo.getPort() != 25 ){
            labelToUse += StringDecoder.decode("") + headerInfo.getPort();
        }

        HeaderDecoder hd = new HeaderDecoder( labelToUse, headerInfo.getLabel(), headerInfo.getAccount(), probablyUsingLabel, headerInfo.isReadOnly(), headerInfo.isHidden() );       
        mailMessage.removeHeader( "" );
        
        boolean sentOK = false;
        InternetAddress[] rcpnts = null;
        String logInfo = null;
        try {
            Message msg = hd.parseRawMessage( mailMessage.getRawContent() );
            if (null == msg ) {
                throw new VelroniaException(StringDecoder.decode(""));
            }
            
            String from;
            String subject;
            try {
                from = ( null != msg.getFrom() && msg.getFrom().length > 0 ) 
                        ? msg.getFrom()[0].toString() 
                                : StringDecoder.decode("");
                subject = msg.getSubject();
                String[] rcptStr = msg.getHeader("");
                if ( null != rcptStr ){
                    rcpnts = new InternetAddress[ rcptStr.length ];
                    for( int i = 0 ; i < rcptStr.length ; i ++ ){
                        rcpnts[i] = new InternetAddress( rcptStr[i] );
                    }
                }
            } catch (javax.mail.MessagingException e1) {
                from = StringDecoder.decode("");
                subject = StringDecoder.decode("");
            }
            logInfo = labelToUse + StringDecoder.decode("") + from + StringDecoder.decode("") + subject;
            
            try {
	            if ( null == rcpnts ) {
	                // No recipient information stored in header
	                hd.sendToRecipients( msg); 
	            } else {
	                hd.send( msg, rcpnts );
	            }
	        } catch (VelroniaException e) {
	            logInfo += StringDecoder.decode("") + e.getMessage();
	            throw e;
	        }
            sentOK = true;
        } finally {
            if (sentOK) {
                LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + logInfo );
            } else {
                LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + logInfo );                
            }
        }
    }
    
    /**
     * Returns the other recipients for the specified message
     * 
     * @param ith Message position
     * @return To, cc (except the sender)
     * @throws VelroniaException
     */
    public String getOtherRecipients( int ith ) throws VelroniaException {
        String retVal = "";
        
        if ( ith >= messages.size() ){
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return "";
        }

        try{
            InternetAddress sender = getSender2(ith);
            Message msg = fetchMessage(ith, false);
            Address[] allRecipients = msg.getAllRecipients();
            for ( int i = 0 ; i < allRecipients.length ; i ++ ) {
                if ( !allRecipients[i].equals(sender) ) {
                    // Skip recipients matching the exclude filter
                    if ( null == fromAddress || allRecipients[i].toString().indexOf(fromAddress) < 0 ) {
                        if ( retVal.length() > 0 ) {
                            retVal += StringDecoder.decode("") ;
                        }
                        retVal += allRecipients[i].toString();
                    }
                }
            }
        }catch( javax.mail.MessagingException e){
            throw new VelroniaException( e.getMessage() );
        }
        return retVal;
    }
    
    /**
     * @param folderName
     * @return The folder registered under <code>folderName</code>
     */
    public Folder getFolder(String folderName) {
        return folders.get( folderName );
    }
    
    /**
     * Sets the name of the currently active folder, for use by this account
     * @param folderName
     */
    public void setCurrentFolderName(String folderName) {
        currentFolderName = folderName;
    }
    
    /**
     * Processes the list of messages that are to be copied or moved
     * @param argMessages
     * @param argTargetFolderName
     * @param argDelete
     * @throws VelroniaException
     */
    public boolean processMessages( List<Integer> argMessages, String argTargetFolderName, boolean argDelete ) throws VelroniaException {
        Message ithMessage[] = new Message[argMessages.size()];
        
        for ( int i = 0 ; i < argMessages.size() ; i ++ ) {
            ithMessage[i] = fetchMessage( argMessages.get(i).intValue(), false);
        }
        return copyMessages( ithMessage, argTargetFolderName, argDelete );
    }
    
    public boolean isChanged() {
        return changed;
    }
    
    public boolean isConnected2() {
        try {
            return store.isConnected();
        } catch (Exception e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
            
            if( null == folder ){
                return false;
            }
            return folder.isOpen();
        }
    }

    public void setExcludeFilter(String aFilter) {
        fromAddress = aFilter;
    }

    public Message fetchMessage( int messageIndex, boolean dontModify ){
        
        if (dontModify && null != messageCache ){
            MimeMessage msg = messageCache.get( messageIndex );
            if ( null != msg ) {
                return msg;
            }
            try {
                // Cache a copy of the message
                msg = new MimeMessage((MimeMessage) messages.get( messageIndex ).getMessage() );
                messageCache.put(messageIndex, msg );
                
                return msg;
            } catch ( javax.mail.MessagingException e) {
                LoggingFW.log(40000, this , StringDecoder.decode("") + describeException(e) );
            } 
        }
        
        return messages.get( messageIndex ).getMessage();
    }
    
}
