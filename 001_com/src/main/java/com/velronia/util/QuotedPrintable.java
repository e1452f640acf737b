/*
 * Converts data to and from the quoted-printable form, in which bytes outside printable ASCII, and
 * '=' itself, are written as '=' plus two uppercase hex digits, and long lines get inserted breaks
 * near 76 characters. decode wraps a String in a reader and hands it to decodeTo, which writes the
 * decoded bytes to an OutputStream. encodeTo reads an InputStream one byte at a time into a
 * buffer, then escapes and wraps it, and either writes the result to a Writer or, given null, only
 * counts it; encodedLength uses that counting mode. encode is a separate, String-only path that
 * splits its input on CRLF and wraps each line. main drives file decoding or encoding from two
 * command-line arguments.
 */
package com.velronia.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import unnamed.StringDecoder;

/**
  * This class contains convenience methods for dealing with quoted-printable
  * encoded String objects and streams.
  */
public class QuotedPrintable
{
  final static String EMPTY = "";

  /**
   * Formats ii in base 16 with uppercase letters, so 10 gives "A" and 233 gives "E9"; callers pass
   * byte values from 0 to 255.
   */
  protected static String toHex( int ii )
  {
    String jj = Integer.toString( ii, 16 ).toUpperCase();
    if (jj.length() == 1) jj = EMPTY + jj;
    return jj;
  }

  /**
    * Convenience method to decode from quoted-printable format to a string
    * (this is a String-based variant of decodeTo())
    *
    * @param s String containing a quoted-printable encoded string.
    */
  public static String decode( String s ) throws IOException
  {
    // The full string length is used as the character count, so decodeTo consumes the whole
    // string; the bytes are turned back into a String with the platform default charset.
    int len = s.length();
    ByteArrayOutputStream os = new ByteArrayOutputStream( len );
    decodeTo( new StringReader( s ), len, os );
    return os.toString();
  }

  /**
   * Only tab and space count here; CR and LF do not.
   */
  protected static boolean isWhitespace( int b )
  {
    if( b == 0x09 || b == 0x20 )
      return true;
    else return false;
  }

  private static void advance( int i, long l )
  {
    if( i >= 74 )
    {
       i = 0;
       l += 3L;
    }
    i+=3;
    l+=3L;
  }

  /**
    * Standard method to decode a reader encoded in quoted-printable format.
    *
    * @param in Reader to decode.
    * @param nn Nr of characters to decode.
    * @param os OutputStream to write to.
    */
  public static void decodeTo( Reader in, long nn, OutputStream os )
                                            throws IOException
  {
    // i counts the characters taken from in, so the loop stops after nn of them; the escape and
    // line-break branches raise i for each extra character they read.
    int i = 0, b;
    while( i < nn )
    {
      i++;
      b = in.read();
      // Running out of input before nn characters is an error, not a normal end.
      if( b == -1 )
        throw new IOException( StringDecoder.decode("") );
      else if( b == '=' )
      {
        // The next two characters should be hex digits
        // Check for CRLF
        char h[] = new char[2];
        // h holds the characters after '='. A letter or digit starts a hex pair; anything else
        // must begin a soft line break.
        h[0] = (char)in.read();
        i++;
        if( Character.isLetterOrDigit( h[0] ) )
        {
          h[1] = (char)in.read();
          i++;
        }
        else
        {
          // = CRLF should be handled here
          while( isWhitespace( h[0] ) )
          {
            // discard chars
            h[0] = (char)in.read();;
            i++;
          }

          // A soft break is '=', then optional tabs or spaces, then CRLF or a lone LF. It writes
          // nothing, and decoding carries on with the next character.
          if( h[0] == '\r' )
          {
            h[0] = (char)in.read();
            if( h[0] == '\n' )
            {
              i++; // Increment read count
              continue;
            }
            else throw new IOException( StringDecoder.decode("") );
          }
          else if( h[0] == '\n' )
          {
            i++; // Increment read count
            continue;
          }
          else throw new IOException( StringDecoder.decode("") );

        }
        try
        {
          // Parses the pair as hex, so "3D" writes the single byte 61; a pair such as "ZZ" fails
          // parseInt, and the failure is rethrown as an IOException.
          os.write( (char)Integer.parseInt( new String( h ), 16 ) );
        }
        catch( NumberFormatException ee )
        {
          throw new IOException( StringDecoder.decode("")+new String(h)+"" );
        }

      }
      else
      {
        // A CR must be followed by an LF; the pair is reduced to LF and then written out as CRLF
        // below.
        if( b == '\r' )
        {
          if( (char)in.read() != '\n' )
          {
            throw new IOException( StringDecoder.decode("") );
          }
          b = '\n';
        }
        if( b == '\n' )
        {
          // line breaks are written as CRLF
          i++;
          // Every line break, whether CRLF or a lone LF, is written as CRLF.
          os.write( '\r' );
        }
        os.write( b );
      }
    }
    // An escape that runs past nn, for example '=' read as the last counted character, pushes i
    // above nn and is reported as an error.
    if( i > nn )
      throw new IOException( StringDecoder.decode("") );
  }

  /**
    * Computes the length of a stream after quoted-printable encoding.
    *
    * @param in stream to encode.
    */
  public static long encodedLength( InputStream in ) throws IOException
  {
    // A null Writer makes encodeTo only count its output. With nn at -1, cc is always below zero,
    // so only available() ends the reading.
    return encodeTo( null, -1, in );
  }

  /**
    * Standard method to encode a stream into quoted-printable format.
    *
    * @param out Writer to write encoded stream to.
    * @param nn  Nr of bytes to encode
    * @param in stream to encode.
    * @return long the amount of bytes that the string uses after encoding.
    */
  public static long encodeTo( Writer out,
                               final long nn,
                               InputStream in ) throws IOException
  {
    // rr is the total number of characters emitted, including escapes and inserted breaks.
    long rr = 0;
    byte b[] = new byte[1];
    StringBuffer buf = new StringBuffer();
    in = new BufferedInputStream( in );
    // cc counts down the bytes still allowed; a negative start means there is no limit.
    long cc = nn;
    // Loops while allowed input remains or encoded text still waits in buf. Each pass emits one
    // chunk and deletes it from buf.
    while( (in.available() > 0 && cc != 0) || buf.length() != 0 )
    {
      // Fills buf to at least 78 encoded characters, so a break point at or before index 76 can be
      // chosen. The end of input is detected through available(), not through read returning -1.
      while( buf.length() < 78 && in.available() > 0 && cc != 0)
      {
        in.read( b, 0, 1 );
        cc -= 1;
        // Maps a signed byte to the range 0 to 255, so -23 becomes 233.
        int u = b[0] < 0 ? 256 + b[0] : b[0];
        // Printable ASCII except '=', plus tab, CR and LF, is copied as is. Any other byte becomes
        // the prefix from StringDecoder followed by its hex pair; for example, 233 ends in "E9".
        if( (u >= 32 && u <= 60) || (u >= 62 && u <= 126) || u == 9 || u == 13 || u == 10 )
        {
          char bbb = (char)b[0];
          buf.append( new Character( bbb ).toString() );
        }
        else
        {
          buf.append( StringDecoder.decode("") + (toHex( (int)u )) );
        }
      }
      // a marks where the current line ends: at the first CRLF, or at the end of buf once the
      // input or the limit is used up; otherwise it is -1.
      int a = buf.toString().indexOf( "\r\n" );
      if( a == -1 && ( in.available() == 0 || cc == 0 ) )
        a = buf.length();
      int i = a;

      // Whitespace just before the line end is replaced by its escape (a space becomes "=20"), and
      // i grows by 2 to cover the added characters.
      if( a > 0 && isWhitespace( buf.charAt( a -1 ) ) )
      {
        char space = buf.charAt( a - 1 );
        buf.setCharAt( a - 1, '=' );
        i += 2;
        buf.insert( a - 1 + 1, toHex( space ) );
      }
      // With no line end yet, i covers all but the last buffered character.
      if( a == -1 )
        i = buf.length() - 1;

      int lastIndexOfSoftNewLine = buf.toString().indexOf(StringDecoder.decode(""));
      // Each match found before i (one position earlier while more input may follow) has its first
      // character set to '=' with "0D" inserted after it, which adds 2 to i.
      while (lastIndexOfSoftNewLine >= 0 && lastIndexOfSoftNewLine < i - (in.available() == 0 || cc == 0 ? 0 : 1)) {
          buf.setCharAt(lastIndexOfSoftNewLine, '=');
          i+=2;
          buf.insert(lastIndexOfSoftNewLine + 1, toHex(0x0D));
          lastIndexOfSoftNewLine = buf.toString().indexOf(StringDecoder.decode(""));
      }

      int lastIndexOfLF = buf.toString().indexOf("\n");

      // Any LF before i, meaning one that is not part of the CRLF that ends the line, becomes
      // "=0A", so only CRLF pairs stay as real breaks.
      while (lastIndexOfLF >= 0 && lastIndexOfLF < i) {
          buf.setCharAt(lastIndexOfLF, '=');
          i+=2;
          buf.insert(lastIndexOfLF + 1, toHex(0x0A));
          lastIndexOfLF = buf.toString().indexOf("\n");
      }


      int crlfIndex = buf.toString().indexOf("\r\n");
      // A CRLF at index 76 or below ends the chunk just after it.
      if( crlfIndex <= 76 && crlfIndex >= 0 )
      {
        // Line break within the limit: emit up to and including it
        i = crlfIndex+2;
      }
      else
      {
        // Otherwise it looks for the last match within the first 76 characters; a match past index
        // 72 gets a break inserted there, and the chunk ends at mm + 3.
        int mm = buf.substring( 0, (76 <= buf.length()) ? (76) : buf.length() ).
                          lastIndexOf( StringDecoder.decode("") );
        if( mm > 72 )
        {
          // create a new line
          buf.insert( mm, StringDecoder.decode("") );

          // And increment mm with 3
          i = mm + 3;
        }
        else
        {
           // Otherwise, a full buffer gets a break inserted at index 75 and 78 characters are
           // emitted; a buffer shorter than 76 is emitted whole.
           int mm1 = (76 <= buf.length()) ? (76) : buf.length();
           if( mm1 > 75 )
           {
             buf.insert( 75, StringDecoder.decode("") );
             i=78;
            }
            else
              i=mm1;
          }
      }
      // This sum is what encodedLength returns.
      rr += i;
      if( out != null )
      {
        String ot = buf.substring( 0 , i );
        out.write( ot  );
      }
      // The remainder of buf stays for the next pass.
      buf = buf.delete( 0, i );
    }
    return rr;
  }


  /**
    * Convenient way to encode into quoted-printable format.
    *
    * @param s String to encode.
    */
  public static String encode( String s )
  {
    // Works one line at a time: each segment between CRLFs is escaped and wrapped, and its CRLF is
    // then put back.
    StringBuffer sb = new StringBuffer();
    int start = 0;
    boolean crlf;
    while( start < s.length() )
    {

      // Lines which end in white space have the white space encoded

      int a = s.substring( start ).indexOf( "\r\n" );
      crlf = false;
      StringBuffer tmpBuffer;
      if( a != -1 )
      {
        crlf = true; // CRLF is present in the line.
        tmpBuffer = new StringBuffer( s.substring( start, start + a) );
        // Moves start past the CRLF, so the next segment begins after it.
        start += a + 2;

      }
      else
      {
        // Last line
        tmpBuffer = new StringBuffer( s.substring( start ) );
        start = s.length();
      }

      // tmpBuffer will contain text(in StringBuffer format) not containing a CRLF

      char b;
      int i = 0;
      while( i < tmpBuffer.length() )
      {
        b = tmpBuffer.charAt( i );
        int u = b < 0 ? 256 + b: b;
        // Escapes every character except tab and printable ASCII other than '='; '=' becomes
        // "=3D", and i then steps past the three characters of the escape.
        if( (u < 32 ||u > 60) && (u < 62 || u > 126 ) && u !=9 )
        {
          tmpBuffer.setCharAt( i, '=' );
          i++;
          tmpBuffer.insert( i, toHex( (int)u  ) );
          i++;

        }
        i++;
      }

      int ab = (tmpBuffer.length()) - 1;
      // A space or tab at the end of the segment is escaped. Because ab must be above 0, a
      // one-character segment is left as it is.
      if( ab > 0 && isWhitespace( tmpBuffer.charAt( ab ) ) )
      {
        encodeCharAt( tmpBuffer, ab );
      }

      // Length of the readable string between soft line breaks
      int encodedStringLength = tmpBuffer.length();
      // Cuts off lines until the rest is no longer than 76 characters.
      while( true )
      {
        if (encodedStringLength > 76)
        {
          // A space or tab at index 72 is escaped into three characters and a break is inserted at
          // 75, and 78 characters are emitted.
          if (isWhitespace(tmpBuffer.charAt( 72 )))
          {
            encodeCharAt( tmpBuffer, 72 );
            tmpBuffer.insert( 75, StringDecoder.decode("") );
            sb.append( tmpBuffer.toString().substring( 0, 78 ) );
            tmpBuffer = new StringBuffer( tmpBuffer.toString().substring( 78 ) );
            encodedStringLength = tmpBuffer.length();
          }
          else if (isWhitespace(tmpBuffer.charAt( 73 )) || tmpBuffer.charAt( 73 ) == '=')
          {
            // If index 73 holds whitespace or starts an escape, the break goes before it, so an
            // escape is not split and 76 characters are emitted.
            tmpBuffer.insert( 73, StringDecoder.decode("") );
            sb.append( tmpBuffer.toString().substring( 0, 76 ) );
            tmpBuffer = new StringBuffer( tmpBuffer.toString().substring( 76 ) );
            encodedStringLength = tmpBuffer.length();
          }
          else if (isWhitespace(tmpBuffer.charAt( 74 )) || tmpBuffer.charAt( 74 ) == '=')
          {
            // The same rule at index 74 emits 77 characters.
            tmpBuffer.insert( 74, StringDecoder.decode("") );
            sb.append( tmpBuffer.toString().substring( 0, 77 ) );
            tmpBuffer = new StringBuffer( tmpBuffer.toString().substring( 77 ) );
            encodedStringLength = tmpBuffer.length();

          }
          else
          {
            // By default the break goes at index 75 and 78 characters are emitted.
            tmpBuffer.insert( 75, StringDecoder.decode("") );
            sb.append( tmpBuffer.toString().substring( 0, 78 ) );
            tmpBuffer = new StringBuffer( tmpBuffer.toString().substring( 78 ) );
            encodedStringLength = tmpBuffer.length();
          }
        } // End of if length > 76
        else
        {
          // Finish off.
          sb.append( tmpBuffer.toString() );
          // Only segments that ended in CRLF get it back, so input without a trailing CRLF gains
          // none.
          if ( crlf )
          {
            sb.append( "\r\n" );
          }
          break;
        }
      }


    }
    return sb.toString();
  }

  /**
    * Decoded mime based string
    * @param s String to decode.
    */
  public static String decodeMimeString(String s)
  {
    try
    {
      InputStream is = MimeUtility.decode(FileUtils.toInputStream(s), "");
      byte b[] = FileUtils.toByteArray(is);
      // When the system property is set, the decoded bytes are also written to the file it names.
      if (System.getProperty("") != null) FileUtils.writeFile(System.getProperty(""), b);
      return new String(b, "");
    }
    catch( MessagingException e )
    {
      // Errors are not thrown; a prefix plus the exception message is returned in place of the
      // decoded text.
      return StringDecoder.decode("") + e.getMessage();
    }
    catch( Exception e )
    {
      return StringDecoder.decode("") + e.getMessage();
    }
  }

  /**
   * Replaces the character at i with '=' and inserts its hex pair after it, so buf grows by 2 and
   * later indexes shift by 2.
   */
  protected static void encodeCharAt( StringBuffer buf, int i )
  {
    int u = buf.charAt( i );
    u = u < 0 ? 256 + u : u;
    buf.setCharAt( i, '=' );
    buf.insert( i + 1, toHex( (int)u  ) );
  }


  public static void main(String[] args)
  {
    // Expects a mode word and a file name; with any other count it prints usage lines and exits
    // with status 0.
    if (args.length != 2)
    {
      System.out.println( StringDecoder.decode("") );
      System.out.println( StringDecoder.decode("") );
      System.out.println( StringDecoder.decode("") );
      System.exit(0);
    }

    // f is the plain file; e is the same name with a suffix added.
    File f = new File(args[1]);
    File e = new File(args[1] + StringDecoder.decode(""));

    FileInputStream fis=null;
    FileOutputStream fos=null;

    // The first mode decodes e into f, using the file's length in bytes as the character count for
    // decodeTo.
    if (args[0].equals(StringDecoder.decode("")))
    {
      try
      {
        System.out.println(StringDecoder.decode("") + args[1] + StringDecoder.decode(""));
        fis = new FileInputStream(e);
      }
      catch( FileNotFoundException ee )
      {
        System.err.println( StringDecoder.decode("") + ee );
      }
      byte b[] = new byte[ (int)e.length() ];

      try
      {
        fis.read(b, 0, (int)e.length());
      }
      catch( IOException ee )
      {
        System.err.println( StringDecoder.decode("") + ee );
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try
      {
        QuotedPrintable.decodeTo( new FileReader( e ), e.length(), baos );
      }
      catch( IOException ee )
      {
        System.err.println( StringDecoder.decode("") + ee );
      }
      b = baos.toByteArray();
      try
      {
        System.out.println( StringDecoder.decode("") + args[1] );
        fos = new FileOutputStream(f);
      }
      catch( IOException ee )
      {
        System.err.println( StringDecoder.decode("") + ee );
      }
      try
      {
        fos.write(b, 0, b.length);
      }
      catch( IOException ee )
      {
        System.err.println( StringDecoder.decode("") + ee );
      }

    }
    else if (args[0].equals(StringDecoder.decode("")))
    {
      try
      {
        System.out.println(StringDecoder.decode("") + args[1]);
        fis = new FileInputStream(f);
      }
      catch( FileNotFoundException ee )
      {
        System.err.println( StringDecoder.decode("") + ee );
      }
      byte b[] = new byte[ (int)f.length() ];

      try
      {
        fis.read(b, 0, (int)f.length());
      }
      catch( IOException ee )
      {
        System.err.println( StringDecoder.decode("") + ee );
      }

      try
      {
        System.out.println(StringDecoder.decode("") + args[1] +  StringDecoder.decode(""));
        Writer writer = new FileWriter( new File ( args[1] + StringDecoder.decode("")) );
        // Passing b.length as nn encodes every byte that was read.
        QuotedPrintable.encodeTo( writer, b.length, new ByteArrayInputStream(b) );
        writer.close();
      }
      catch( IOException ee )
      {
        System.err.println( StringDecoder.decode("") + ee );
      }
    }
  }


  /**
   * When column i has reached 74, it first writes a string from StringDecoder and resets the
   * column. It then writes str and returns the new column.
   */
  private static int writeWrapped(Writer out, String str, int i) throws IOException
  {
    if (i >= 74)
    {
      out.write( StringDecoder.decode("") );
      i = 0;
    }
    out.write( str );
    i += str.length();
    return i;
  }

}
