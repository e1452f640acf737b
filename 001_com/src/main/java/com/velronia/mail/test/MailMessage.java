package com.velronia.mail.test;
import com.velronia.commons.net.mail.MailUtil;

import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

/**
 * An email message held as raw bytes. Header handling is done through the
 * JavaMail InternetHeaders class.
 */
public class MailMessage {
    protected byte[] content;
    private static final String lastLineKey = "LastEmailLine";

    public MailMessage( File file) throws IOException {
        this( FileUtils.readBytes( file));
    }

    /**
     * Builds an email instance using an array of bytes. This does not assume
     * the byte array to be the content of a text file. Therefore, it is OK to
     * build an Email of another object, for example an image, or some other
     * binary format.
     */
    public MailMessage (byte[] bytes) {
        content = bytes;
    }

    public MailMessage() {}

    /**
     * Returns the text portion of the email representing the header. Note that
     * the assumption here is that the early part of the email is a text
     * representation of the header.
     */
    public String getText() {
        int headerEndsAt = findHeaderEnd();
        String encoding = System.getProperty( unnamed.D.k(""), "UTF-8");
        return new String( content, 0, headerEndsAt, Charset.forName( encoding));
    }

    /**
     * Returns the byte value of email message in its entirety.
     */
         public byte[] getRawContent () {
    return content;
         }


    /**
     * Adds or sets the specified header, adding it if it is not present yet.
     */
    public boolean addOrSetHeader( String headerName, String headerValue) {
        return setHeader( headerName, headerValue, true);
    }

    /**
     * Sets the specified header. If headerValue is null, the header is set
     * with an empty value.
     *
     * @param sendHeadersExtended
     *            true if the header must be added when it is not
     *            already present.
     * @return true if the headers were changed
     */
    public boolean setHeader( String headerName, String headerValue, boolean sendHeadersExtended) {
        String newHeaders = buildHeaders( getText(), headerName, headerValue, sendHeadersExtended);
        if( newHeaders != null) { // Headers modified?
            setBody( newHeaders);
            return true;
        } else return false;
    }

    /**
     * Replaces the header part of the message with the given text and keeps
     * the bytes that follow the header.
     */
    public void setBody( String s) {
        int headerEndsAt = findHeaderEnd();
        s = s.trim() + unnamed.D.k("");
        ByteArrayOutputStream baos = new ByteArrayOutputStream( s.length() + content.length - headerEndsAt);
        try {
            baos.write( s.getBytes( "UTF-8"));
            baos.write( content, headerEndsAt, content.length - headerEndsAt);
            int newLength = (s.length() + content.length - headerEndsAt);
            content = baos.toByteArray();
            if( content.length != newLength && Logger2.isEnabled( this))
                Logger2.log( 10000, this, unnamed.D.k("") + newLength + unnamed.D.k("") + content.length + unnamed.D.k("") + headerEndsAt + unnamed.D.k("") + s + unnamed.D.k("")+ (content.length > 4096 ? new String(content, 0, 4096) : new String(content)));
        } catch( IOException e) { Logger2.logException( 40000, this, unnamed.D.k("") + e.getMessage(), e); }
    }

    /**
     * Replaces the raw message bytes, header and body.
     */
    public void setContent( byte[] bytes) {
        content = bytes;
    }

    /**
     * Returns the body of this email.
     */
    public String getBody() {
        int headerEndsAt = findHeaderEnd();
        String bodyMessage = new String( content).substring( headerEndsAt, content.length);
        return bodyMessage;
    }

    /**
     * Returns the body of this email as bytes.
     */
    public byte[] getBodyBytes() {
        int headerEndsAt = findHeaderEnd();
        byte[] b = Arrays.copyOfRange( content, headerEndsAt, content.length);
        return b;
    }

    /**
     * Looks at the content of the email and finds the blank line (CRLF CRLF)
     * that ends the header.
     *
     * @return the index of the first byte after that blank line, or the
     *         content length if there is none
     */
    public int findHeaderEnd() {
        int state = 0;
        int index=0;
        int length = content.length;
        while( index < length ) { // Loop until the last byte
            if ( content[index] == '\r') {
                if (state==0) state+=1;
                if (state==2) state+=1;
            } else
                if (content[index] == '\n') {
                    if (state==1)   state+=1;
                    if (state==3) { index++; break;} // Found it
                } else state = 0;   // Must reset
            index++;
        }
        return index;
    }

    /**
     * Cached Content-Type of the message, filled in by parseContentType.
     */
    public String contentType = null;

    private String parseContentType( String mailContent) {
        InternetHeaders header = null;
        try {
            InputStream is = FileUtils.toInputStream ( mailContent);
            header = new InternetHeaders( is);
            String contentType = header.getHeader( "Content-Type", unnamed.D.k(""));
            if( contentType == null || contentType.length() == 0) {
                this.contentType = "";
                return "";
            }
            contentType = MailUtil.normalize( contentType);
            this.contentType = contentType;
            return contentType;
        } catch( MessagingException me) {}
        // The headers could not be parsed, we return "".
        this.contentType = "";
        return "";
    }

    String buildHeaders(String mailContent, String headerName, String headerValue, boolean sendHeadersExtended) {
        // There is nothing to set, just return.
        if( headerName == null)
            return null;
        // Make sure we don't have null
        if( headerValue == null)
            headerValue = "";
        {
            // Extract headers and set the required header
            InternetHeaders headers = null;
            try {
                InputStream is = FileUtils.toInputStream ( mailContent);
                headers = new InternetHeaders( is);
                boolean headerModified = false;
                headerValue = FileUtils.removeAll( headerValue, unnamed.D.k(""));
                headerValue = MimeUtility.fold( headerName.length() + 1, headerValue);
                if( headers.getHeader( headerName) == null) {
                    if( sendHeadersExtended == false)  // Don't add if it is not already there
                        return null;
                    headers.addHeader( headerName, headerValue);
                    headerModified = true;
                } else {
                    headers.setHeader( headerName, headerValue);
                    headerModified = true;
                }
                // Now, we rebuild the header text
                if( headerModified) {
                    StringBuffer sb = new StringBuffer();
                    for( Enumeration<String> e = headers.getAllHeaderLines(); e.hasMoreElements(); ) {
                        String header = (String) e.nextElement();
                        sb.append( header).append( "\r\n");
                    }
                    return sb.toString();
                }
            } catch( MessagingException me) {}
        }
        return null;
    }

    /**
     * Replaces every header line that starts with the given name (matched
     * case insensitively) with the provided value. If none is found and
     * addIfNotFound is set to true, the header is added after the existing
     * headers. If addIfNotFound is false and the header is not found, it
     * simply does nothing.
     */
    public boolean updateHeader( String name, String value, boolean addIfNotFound) {
        if( !name.trim().endsWith( unnamed.D.k("")))
            name = name.trim() + unnamed.D.k("");
        else name = name.trim();

        // A flag to tell us whether headers were changed
        boolean updated = false;
        String s = getText();
        String lowerName = name.toLowerCase();
        StringBuffer sb = new StringBuffer( s.length() + 255);
        LineNumberReader lr = new LineNumberReader( new StringReader( s));
        while(true) {
            String line = null;
            try {
                line = lr.readLine();
            } catch( IOException e) { break; }
            if( line == null)
                break;
            if( line.toLowerCase().startsWith(lowerName)) {
                sb.append( name).append( unnamed.D.k("")).append(value).append("\r\n");
                updated = true;
            } else
                sb.append( line).append("\r\n");
        }
        // Did we find and update the header?
        if( !updated && addIfNotFound) {
            // Append the header after the existing ones
            s = sb.toString().trim();
            sb.setLength( 0);
            sb.append( s).append( "\r\n").
            append( name).append( value).append( "\r\n");
            updated = true;
        }
        if( updated)
            setBody( sb.toString());
        return updated;
    }

    /**
     * Reads one line from the given input stream
     *
     * @param in
     *            The input stream to read
     *
     * @return an array of bytes representing a line from the given input
     *         stream, or null at the end of the stream. The end of line
     *         characters are included; a lone LF is returned as CRLF.
     */
    public byte[] readLine( ByteArrayInputStream in)
    {
        int available = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int byteCount=0;
        boolean CROccurred = false;
        while( true) {
            available = in.read();
            if( available == -1) break;
            byteCount++;
            if( available == '\r') { CROccurred = true;
                out.write( available);
                continue;
            }
            if( available == '\n') {
                // A lone LF gets a CR in front of it
                if( CROccurred == false)
                    out.write( '\r');
                out.write( available); break;
            } else if( CROccurred) { // CR followed by something other than LF
                Logger2.log( 40000, this, unnamed.D.k(""));
                break;
            }
            // Any other character OK.
            out.write( available);
        }
        // Did we read anything?
        if( byteCount == 0) return null;
        return out.toByteArray();
    }

    /**
     * Writes the whole message as SMTP DATA: lines starting with a dot are
     * dot-stuffed and the terminating dot line is added at the end.
     *
     * @return the number of bytes written
     */
    public long writeSmtpData( OutputStream out)
    {
        long byteCount=0;
        ByteArrayInputStream in = new ByteArrayInputStream( content);
        byte[] x = null;
        // Replacement for a line holding only a dot
        byte[] data_escape = { '.', '.', '\r','\n' };
        // End of data after a line that ended in CRLF
        byte[] data_last = { '.', '\r', '\n' };
        // End of data after a line without CRLF
        byte[] data_last2 = { '\r', '\n', '.', '\r','\n' };

        byte[] last_line = null;
        boolean lineEndsCRLF = false;
        while( true) {
            x = readLine( in);
            if( x == null) break;
            // Escape a leading dot
            if( x.length >= 2)
                if( x[0] == '.') {
                    byte[] d2 = new byte[ x.length+1];
                    System.arraycopy( x, 0, d2, 1, x.length);
                    d2[0] = '.';
                    x = d2;
                }
            lineEndsCRLF = (x.length >= 2 ? (x[ x.length - 2] == '\r' && x[ x.length - 1] == '\n') : false);
            // A line of just a dot is written escaped, any other line as it is
            try {
                if(      ( x.length == 2 && x[0] == '.' && x[1] == '\r') ||
                        ( x.length == 3 && x[0] == '.' && x[1] == '\r' && x[2] == '\n')) {
                    out.write( data_escape);
                    byteCount += data_escape.length;
                }
                else {
                    out.write( x);
                    byteCount += x.length;
                }
            } catch( IOException e) {
                // Keep writing the remaining lines
            }
            last_line = x;
        }
        try {
            if( Logger2.isEnabled( lastLineKey)) {
                Logger2.log( 10000, lastLineKey, unnamed.D.k("") + FileUtils.joinBytes( last_line, unnamed.D.k("")) + unnamed.D.k("")); }
            if( lineEndsCRLF) {
                out.write( data_last); // Follow the closing of the data by CRLF
                byteCount += data_last.length;
            } else {
                out.write( data_last2);
                byteCount += data_last2.length;
            }
        } catch( IOException e) {
            // The count so far is returned
        }
        return byteCount;
    }

    public void save() {
        File f = new File( unnamed.D.k(""));
        // Writes the raw message only if the first file exists
        if( f.exists())
            FileUtils.writeBytes( new File( unnamed.D.k("")),
                    content);
    }

    /**
     * Returns the lower case addresses found in the address headers of the
     * email message. A type of 0 or 1 reads all three address headers; any
     * other type reads none.
     */
    public List<String> getAddresses( int type) {
        List<String> addresses = new ArrayList<String>();
        String s = getText();
        if( s == null)
            return addresses;
        try {
            InputStream is = FileUtils.toInputStream ( s);
            InternetHeaders headers = new InternetHeaders( is);
            if( type == 0 || type == 1)
                addresses.addAll( parseAddresses( headers.getHeader( "", unnamed.D.k(""))));
            if( type == 0 || type == 1)
                addresses.addAll( parseAddresses( headers.getHeader( "", unnamed.D.k(""))));
            if( type == 0 || type == 1)
                addresses.addAll( parseAddresses( headers.getHeader( "", unnamed.D.k(""))));
        } catch( MessagingException me) {
            Logger2.log( 30000, this, unnamed.D.k("") + s);
        }
        return addresses;
    }

    List<String> parseAddresses( String value) {
        List<String> addresses = new ArrayList<String>();
        // The header might not exist, which is OK.
        if( value == null || value.isEmpty()) return addresses;
        List<String> headerElements = FileUtils.tokenize( value);
        for( int j=0; j < headerElements.size(); j++) {
            try {
                InternetAddress ia = new InternetAddress( (String)headerElements.get( j));
                String a = ia.getAddress().toLowerCase();
                addresses.add( a);
            } catch( AddressException ae) {
                // Addresses in the wrong format are skipped.
            }
        }
        return addresses;
    }

    /**
     * Returns the Content-Type of this message, parsing it on first use.
     */
    public String getContentType() {
        if( contentType != null) // Set to "" by parseContentType when missing
            return contentType;
        return parseContentType( getText());
    }

    /**
     * Encodes the Subject header read from the given header text, using the
     * Content-Type of this message as charset, and sets it on this message.
     * Does nothing unless enabled through a system property.
     *
     * @return true if the subject was changed, false if not or on an error.
     */
    public boolean encodeSubject( String contentTypex) {
        if(System.getProperty( unnamed.D.k(""), "false").equals("false"))
            return false;
        if( contentTypex == null) return false; // Nothing to read the subject from
        String charset = getContentType();
        if( charset == null || charset.isEmpty()) return false; // We won't proceed without a Content-Type
        InternetHeaders headers;
        try {
            InputStream is = FileUtils.toInputStream ( contentTypex);
            headers = new InternetHeaders( is);
        } catch( MessagingException e) {
            Logger2.log( 40000, this , unnamed.D.k("") + contentTypex);
            return false;
        }
        String subject = headers.getHeader( "Subject", unnamed.D.k(""));
        String encoded = encodeText( subject, charset);
        if( !subject.equalsIgnoreCase( encoded)) {
            setHeader( "Subject", encoded, false);
            return true;
        }
        return false;
    }

    /**
     * Encodes the text passed to it as per the encoding specified by a charset.
     * Returns the text unchanged if the charset is not supported.
     */
    public String encodeText( String text, String charset) {
        try {
            charset = MimeUtility.encodeText( text, charset, unnamed.D.k(""));
            return charset;
        } catch( UnsupportedEncodingException e1) {
            return text;
        }
    }

    /**
     * Returns the first value of the named header in the given header text,
     * or an empty string if the header is missing or the text cannot be
     * parsed.
     */
    public static String getHeaderValue( String text, String headerName) {
        try {
            InputStream is = FileUtils.toInputStream ( text);
            InternetHeaders headers = new InternetHeaders( is);
            String[] header = headers.getHeader( headerName);
            if( header == null || header.length == 0)
                return "";
            else return header[0];
        } catch( MessagingException e) {
            // The headers could not be parsed.
            return "";
        }
    }

    /**
     * Returns the text passed to it encoded in UTF-8.
     *
     * @see <code>MimeUtility.encodeText();</code>
     */
    public static String encodeHeaderText( String text) {
        try {
            text = MimeUtility.encodeText( text, "UTF-8", unnamed.D.k(""));
        } catch( UnsupportedEncodingException e1) {
            // Encoding is an added value; the text is returned unchanged.
        }
        return text;
    }

    /**
     * Returns the value of a header parsed as an int, with 0 as the default.
     */
    public int getHeaderAsInt() {
        String header = getText();
        if ( header == null)
            return 0;

        return FileUtils.parseInt(MailMessage.getHeaderValue( header, ""), 0);
    }

    /**
     * Removes a header completely by its name. Anything from a colon on in the
     * given name is ignored. Always returns false.
     */
    public boolean removeHeader( String header) {
        if( header == null || header.length() == 0)
            return false;
        int index = -1;
        if( (index = header.indexOf( ':')) >= 0)
            header = header.substring( 0, index);
        String text = getText();
        InputStream is;
        try {
            is = FileUtils.toInputStream ( text);
            InternetHeaders headers = new InternetHeaders( is);
            if( headers.getHeader( header) == null)
                return false;
            headers.removeHeader( header);
            Enumeration<String> e = headers.getAllHeaderLines();
            StringBuffer sb = new StringBuffer();
            for(; e.hasMoreElements(); )
                sb.append( (String)e.nextElement()).append( "\r\n");
            setBody( sb.toString());
        } catch( MessagingException e) {
            Logger2.log( 40000, this, unnamed.D.k("") + header + unnamed.D.k("") + e.getMessage());
        }
        return false;
    }


}
