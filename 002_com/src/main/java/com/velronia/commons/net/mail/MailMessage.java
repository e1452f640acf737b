package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;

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
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

import unnamed.StringDecoder;

/**
 * <p>Definition: This class represents an incoming or outgoing email message.</p>
 * 
 * <p>Justification: This is a data wrapper for the email message. It allows for easier manipulation of the headers
 * and content. 
 */

public class MailMessage {
  
  private static final String lastLineTag = "LastEmailLine";
  protected byte[] messageBytes;
  
  /** Cached result of parseContentType. */
  public String contentType = null;
  
  /**
   * Constructor - a mail message with messageBytes as the data
   * @param messageBytes
   */
  public MailMessage(byte[] messageBytes) {
    this.messageBytes = messageBytes;
  }
  
  /**
   * Constructor - a mail message with contents of the specified file as the messageBytes
   * 
   * @param f
   * @throws IOException
   */
  public MailMessage(File f) throws IOException {
    this(FileUtil2.readBytes(f));
  }
  
  /**
   * Constructor - start empty
   */
  public MailMessage() {
  }
  
  /**
   * Returns the value of the header with an empty name as an integer. Zero is returned
   * if such a header is not present or its value is not number.
   * 
   * @return An integer value of the header's value
   */
  public int getIntHeaderValue() {
    
    String headerText = getHeaderText();
    if (headerText == null) {
      return 0;
    }
    
    return FileUtil2.parseIntOrDefault(getHeaderValue(headerText, ""), 0);
    
  }

  /**
   * Parses the given header text, sets or adds the header with the given key to the folded value and
   * returns the resulting header text.
   * 
   * @param headerText
   *          The header text to parse
   * @param key
   *          The key
   * @param headerValue
   *          The new value
   * @param appendIfMissing
   *          If true and such a key does not exist, it's created right away
   * @return The new header text, or null if nothing was changed or the header could not be parsed
   */
  String formatHeader(String headerText, String key, String headerValue, boolean appendIfMissing) {
    if (key == null) {
      return null;
    }
    if (headerValue == null) {
      headerValue = "";
    }

    try {
      InputStream is = FileUtil2.toInputStream(headerText);
      InternetHeaders ih = new InternetHeaders(is);
      
      boolean headerModified = false;
      
      String candidate = com.velronia.commons.util.FileUtils.removeAll(headerValue, StringDecoder.decode(""));
      int keyLength = key.length() + 1; // Account for the separator
      headerValue = MimeUtility.fold(keyLength, candidate);

      if (ih.getHeader(key) == null) {
        if( !appendIfMissing) {
          return null;
        }
        
        ih.addHeader(key, headerValue);
        headerModified = true;
      } else {
        ih.setHeader(key, headerValue);
        headerModified = true;
      }
      
      if( headerModified) {
        StringBuffer buf = new StringBuffer();
        Enumeration en = ih.getAllHeaderLines();
        while (en.hasMoreElements()) {
          String hl = (String) en.nextElement();
          buf.append(hl).append("\r\n");
        }
        return buf.toString();
      } else {
        return null;
      }
    } catch (MessagingException me) {
      return null;
    }
  }  

  /**
   * Uses sByKey as a key to find the header lines of this message that start with it and replaces them with the
   * given sDefValue. If the header is not found and createNew is set to true, then a new header line is appended.
   * @param sByKey
   * @param sDefValue
   * @param createNew Whether a new header should be created if not found
   * @return True if the header was found or created, false otherwise
   */
  public boolean updateHeaderLine(String sByKey, String sDefValue, boolean createNew) {
    
    // Normalize the key
    String nl = "\r\n";
    if( !sByKey.trim().endsWith( StringDecoder.decode( ""))) {
      sByKey = sByKey.trim() + StringDecoder.decode( "");
    } else {
      sByKey = sByKey.trim();
    }

    boolean found = false;
    
    String hdr = getHeaderText();
    String keyLC = sByKey.toLowerCase();
    StringBuffer sbNewHeader = new StringBuffer( hdr.length() + 255);
    LineNumberReader lnr = new LineNumberReader( new StringReader( hdr));
    
    // A StringReader does not really throw the IOException
    String line = null;
    while(true){ try { line = lnr.readLine(); } catch( IOException ioe) { break;}
   
      if (line == null) {
        break;
      }
      if (line.toLowerCase().startsWith(keyLC)) {
        sbNewHeader.append( sByKey).append( StringDecoder.decode( "")).append( sDefValue).append(nl);
        found = true;
      } else {
        sbNewHeader.append(line).append(nl);
      }
    }
    
    if( !found && createNew) {
      String tmp = sbNewHeader.toString().trim();
      sbNewHeader.setLength( 0);
      sbNewHeader.append(tmp).append(nl).append( sByKey).append( sDefValue).append(nl);
      found = true;
    }
    
    if( found) {
      setHeaders( sbNewHeader.toString());
    }
    
    return found;
  }
  
  /**
   * Removes the given header from this message
   * @param sKey The name of the header
   * @return
   */
  public boolean removeHeader(String sKey) {

    if( sKey == null || sKey.length() == 0) {
      return false;
    }
    
    // Drop anything from the colon on
    int i = sKey.indexOf( ':');
    if( i >= 0) {
      sKey = sKey.substring( 0, i);
    }      
    
    String header = getHeaderText();

    try {
      InternetHeaders ih = new InternetHeaders( FileUtil2.toInputStream( header));
      if( ih.getHeader(sKey) == null) {
        return false;
      }
      ih.removeHeader(sKey);
      
      Enumeration hls = ih.getAllHeaderLines();
      StringBuffer buf = new StringBuffer();
      while( hls.hasMoreElements()) {
        String line = (String) hls.nextElement();
        buf.append(line).append( "\r\n");
      }
      
      setHeaders( buf.toString());
    } catch( MessagingException me) {
      LoggingFW.log( 40000, this, StringDecoder.decode( "") + sKey + StringDecoder.decode( "") + me.getMessage());
    }
    return false;
  }
   
  /**
   * Returns the value derived from the Content-Type header of this email. The value is cached after
   * the first call.
   * 
   * @return
   */
  public String getContentType() {
    if (contentType != null) {
      return contentType;
    }

    String header = getHeaderText();
    return parseContentType(header);
  }

  /**
   * Returns the email body
   * @see #getBodyBytes()
   * @return
   */
  public String getBody() {
    int headerLength = findHeaderEnd();
    return new String(messageBytes, headerLength, messageBytes.length - headerLength);
  }

  /**
   * Returns the first occurrence of a certain header
   * @param header The header text
   * @param headerName The name of the header
   * @return
   */
  public static String getHeaderValue(String header, String headerName) {
    try {
      InternetHeaders ih = new InternetHeaders(FileUtil2.toInputStream(header));
      String[] values = ih.getHeader(headerName);
      
      if (values == null || values.length == 0) {
        return "";
      }
      return values[0];
    } catch (MessagingException me) {
    }
    return "";
  }

  /**
   * Updates or adds an new header
   * @param key
   * @param value
   */
  public boolean addOrUpdateHeader(String key, String value) {
    return updateHeader(key, value, true);
  }
  
  /**
   * Encodes the given string using UTF-8
   * @param sText
   * @return
   */
  public static String encodeHeaderUtf8(String sText) {
    String charset = "UTF-8";
    try {
      return MimeUtility.encodeText(sText, charset, StringDecoder.decode( ""));
    } catch (UnsupportedEncodingException e) {
      return sText;
    }
  }
  
  public String encodeHeader(String sText, String charset) {
    try {
      return MimeUtility.encodeText(sText, charset, StringDecoder.decode( ""));
    } catch (UnsupportedEncodingException e) {
      return sText;
    }
  }
  
  /**
   * Examines this message and uses the specified type to return the addresses stored inside it
   * @param addressType
   * @return
   */
  public List<String> getAddresses( int addressType) {
    List<String> ret = new ArrayList<String>();
    
    String headerText = getHeaderText();
    if( headerText == null) {
      return ret;
    }
    
    try {
      InternetHeaders ih = new InternetHeaders( FileUtil2.toInputStream( headerText));

      if( (addressType == 0) || (addressType == 1)) {
        ret.addAll( parseAddresses( ih.getHeader( "", StringDecoder.decode( "")) ));
      }
      if( (addressType == 0) || (addressType == 1)) {
        ret.addAll( parseAddresses( ih.getHeader( "", StringDecoder.decode( ""))));
      }
      if( (addressType == 0) || (addressType == 1)) {
        ret.addAll( parseAddresses( ih.getHeader( "", StringDecoder.decode( ""))));
      }
    } catch( MessagingException me) {
      LoggingFW.log( 30000, this, StringDecoder.decode( "") + headerText);
    }
    return ret;
  }

  /**
   * Splits the given header value into addresses and returns them in lower case. Invalid addresses are skipped.
   * @param to
   * @return
   */
  List<String> parseAddresses(String to) {
    List<String> ret = new ArrayList<String>();
    
    if( (to == null) || to.isEmpty() ) {
      return ret;
    }

    Iterator it = FileUtil2.splitTokens(to).iterator();
    while( it.hasNext()) {
      String email = (String) it.next();

      try {
        InternetAddress ia = new InternetAddress( email);
        email = ia.getAddress();
        ret.add( email.toLowerCase() );
      } catch( AddressException ex) {        
      }
    }
    return ret;
  }
  
  /**
   * Is called to encode non-ascii characters in the outgoing subject line. Only done when enabled
   * by a system property.
   * 
   * @param headerText
   * @return
   */
  public boolean encodeSubject(String headerText) {

    if( System.getProperty(StringDecoder.decode( ""), "false").equals("false")) {
      return false;
    }

    if( headerText == null) {
      return false;
    }
    String charSet = getContentType();
    if( (charSet == null) || charSet.isEmpty()) {
      return false;
    }
    
    InternetHeaders ih;
    try {
      ih = new InternetHeaders( FileUtil2.toInputStream(headerText));
    } catch (MessagingException e) {
      LoggingFW.log( 40000, this, StringDecoder.decode( "") + headerText);
      return false;
    }
    
    String oldValue = ih.getHeader( "Subject", StringDecoder.decode( ""));
    if( oldValue == null) {
      return false;
    }

    String encodedSubject = encodeHeader( oldValue, charSet);
    if( !oldValue.equalsIgnoreCase( encodedSubject) ) {
      updateHeader( "Subject", encodedSubject, false);
      return true;
    }
    return false;
  }
  
  /**
   * A SMTP formatted message contains a header followed by a blank line and then the message body. This routine given 
   * a full SMTP message as messageBytes returns the index to the place where the body starts, i.e. right after the
   * first CRLFCRLF. If none is found, the length of messageBytes is returned.
   * @return
   */
  public int findHeaderEnd() {
    
    int state = 0; // Number of bytes of CRLFCRLF matched so far
    int length = messageBytes.length;
    for (int index = 0; index < length; index++) {
      if (messageBytes[index] == '\r') {
        if (state == 0) {
          state++;
        }
        if (state == 2) {
          state++;
        }
      } else if (messageBytes[index] == '\n') {
        if (state == 1) {
          state++;
        }
        if (state == 3) {
          return index + 1;
        }
      } else {
        state = 0;
      }
    }
    return length;
  }

  /**
   * @return the raw message bytes
   */
  public byte[] getData() {
    return messageBytes;
  }

  /**
   * 
   * @param ba
   */
  public void setData(byte[] ba) {
    this.messageBytes = ba;
  }
  
  /**
   * Writes messageBytes to a fixed file, if that file already exists
   */
  public void saveTempFile() {
    String filePath = StringDecoder.decode( "");
    File f = new File(filePath);
    if (f.exists()) {
      FileUtil2.writeBytes(new File(filePath), messageBytes);
    }
  }

  /**
   * A SMTP formatted message contains a header followed by a blank line and then the message body. This routine 
   * returns a String representation of the header only.  
   * @return
   */
  public String getHeaderText() {
    int headerEnd = findHeaderEnd(); // Mark end of header
    
    String charset = System.getProperty( StringDecoder.decode( ""), "UTF-8"); 
    return new String( messageBytes, 0, headerEnd, Charset.forName(charset));
  }  

  /**
   * Replace the entire header with the given header.
   * @param newHeader
   */
  public void setHeaders(String newHeader) {
    
    int headerEnd = findHeaderEnd();

    // Append the rest of the messageBytes to newHeader and set it back to messageBytes
    newHeader = newHeader.trim() + "\r\n\r\n"; 
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream( newHeader.length() + messageBytes.length - headerEnd);
    try {
      baos.write( newHeader.getBytes( "UTF-8"));
      baos.write( messageBytes, headerEnd, messageBytes.length - headerEnd);
      
      int expectedByes = newHeader.length() + messageBytes.length - headerEnd;
      messageBytes = baos.toByteArray();
      
      if( (messageBytes.length != expectedByes) && LoggingFW.isDebugEnabled(this)) {
        LoggingFW.log( 10000, this, StringDecoder.decode( "") + expectedByes + StringDecoder.decode( "") 
                                                                           + messageBytes.length + StringDecoder.decode( "") 
                                                                           + headerEnd 
                                                                           + StringDecoder.decode( "") 
                                                                           + newHeader + StringDecoder.decode( "") 
                                                                           + (messageBytes.length > 4096 
                                                                                                         ? new String( messageBytes, 0, 4096)
                                                                                                         : new String( messageBytes)));
      }
    } catch( IOException ioe) {
      LoggingFW.log( 40000, this, StringDecoder.decode( "") + ioe.getMessage(), ioe);
    }
  }
  
  /**
   * Attempts to read a line from BAIS. A line ending with a bare line feed gets a carriage return added before it.
   * If a carriage return is followed by anything but a line feed, the line read so far is returned.
   */
  public byte[] readLineBytes( ByteArrayInputStream bais) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    boolean crFound = false;
    int dataFound = 0;
    int c = 0;
    while( (c = bais.read()) != -1) {
      dataFound++;
      if( c == '\r') {
        crFound = true;
        baos.write( c);
      } else if( c == '\n') {
        if( !crFound) {
          baos.write( '\r');
        }
        baos.write( c);
        return baos.toByteArray();
      } else if( crFound) { // C is neither \r nor \n
        LoggingFW.log( 40000, this, StringDecoder.decode( ""));
        return baos.toByteArray();
      } else { // data in the middle of the line
        baos.write( c);
      }
    }    
    if( dataFound == 0) {
      return null;
    }
    return baos.toByteArray();
    
  }
  
  public byte[] getBodyBytes() {
    int headerLength = findHeaderEnd();
    return Arrays.copyOfRange(messageBytes, headerLength, messageBytes.length);
  }
  
  public boolean updateHeader(String sHdrToUpdate, String sNewValue, boolean updateIfPresent) {
    String headerText = getHeaderText();
    
    headerText = formatHeader( headerText, sHdrToUpdate, sNewValue, updateIfPresent); // A null result means nothing was updated
    if( headerText != null) {
      setHeaders(headerText);
      return true;
    } else {
      return false;
    }
  }
  
  private String parseContentType(String header) {
    try {
      InternetHeaders ih = new InternetHeaders( FileUtil2.toInputStream(header));
      String contentType = ih.getHeader( "Content-Type", StringDecoder.decode( ""));

      if( contentType == null || contentType.length() == 0) {
        this.contentType = "";
        return "";
      }
      this.contentType = MailUtil.getCharset( contentType);

      return this.contentType;
    } catch( MessagingException me) {
      this.contentType = "";
      return "";
    }
  }
  
  /**
   * Reads data from messageBytes and writes it out as SMTP data. Steps taken are detailed below:
   * 1. A line starting with a period gets another period prepended, and
   * 2. The data is terminated with CRLF.CRLF (or .CRLF if the last line already ended with CRLF).
   * @return the number of bytes written
   */
  public long writeSmtpData(OutputStream out) {
    ByteArrayInputStream bais = new ByteArrayInputStream( messageBytes);

    byte[] escapedEOLByte = new byte[]{(byte)'.', '.', '\r','\n'};
    byte[] lastEOLBytes = new byte[]{(byte)'.', '\r','\n'};
    byte[] diskEOLBytes = new byte[]{(byte)'\r','\n', '.', '\r', '\n'};

    byte[] lastLine = null;
    byte[] line = null;
    boolean marked = false;
    long bytesRead = 0;
    
    while (true) {
      
      line = readLineBytes( bais);
      if (line == null) {
        break;
      }

      if ((line.length >= 2) && line[0] == '.') {
        // Prepend with a . ( a period)
        byte bline[] = new byte[line.length + 1];
        System.arraycopy( line, 0, bline, 1, line.length);
        bline[0] = '.';
        line = bline;
      }

      if (line.length >= 2
          && (line[line.length - 2] == '\r')
          && line[line.length - 1] == '\n') {
        marked = true;
      } else {
        marked = false;
      }

      try {
        if( (line.length == 2 && (line[0] == '.' && line[1] == '\r')) || 
            (line.length == 3 && (line[0] == '.' && line[1] == '\r' && line[2] == '\n'))) {
          out.write( escapedEOLByte);
          bytesRead += escapedEOLByte.length;
          
        } else {
        
          // Send the line as is
          out.write( line);
          bytesRead += line.length;
          
        }
      } catch( IOException ioe) {
        
      }
      lastLine = line;

    }
    
    if( LoggingFW.isDebugEnabled( lastLineTag)) {
      LoggingFW.log( 10000, lastLineTag, StringDecoder.decode( "") + FileUtil2.escapeBytes(lastLine, StringDecoder.decode( "")) + StringDecoder.decode( ""));
    }

    // If the last line did not end with CRLF, send CRLF.CRLF, else just .CRLF
    try {
      if( !marked) {
        out.write( diskEOLBytes);
        bytesRead += diskEOLBytes.length;
      } else {
        out.write( lastEOLBytes);
        bytesRead += lastEOLBytes.length;
      }
    } catch( IOException ioe) {    
    }
    
    return bytesRead;

  }

}
