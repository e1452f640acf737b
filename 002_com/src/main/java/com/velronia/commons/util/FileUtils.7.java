package com.velronia.commons.util;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.progress.ByteProgressListener;
import com.velronia.commons.progress.CopyProgressListener;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;
import unnamed.StringDecoder;

public class FileUtils {

  public static final int		ONE						= 1;
  
  private static final int		NOT_FOUND				= -1;
  
	// ===== Constants for number of bytes in different sizes =====
	public static final long	BYTES_PER_KB			= 1024;
	public static final long	BYTES_PER_GB			= BYTES_PER_KB * 1024 * 1024;
	public static final long	BYTES_PER_TB			= BYTES_PER_GB * 1024;
	public static final String	EMPTY_HEADER			= "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36";
  public static final String	EMPTY					= "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko";

  public static final String	DEFAULT_SEPARATOR;
  public static final long		MILLIS_PER_HOUR			= 60 * 60 * 1000;
  public static final long		MILLIS_PER_SECOND		= 1000L;
  public static final String	PATH_SEPARATOR;

  /**
   * Locates the given file name in the directories listed by an environment variable
   * @param fileName Name of the file to be located
   * @return The file, if found; null otherwise.
   */
  public static File findInPath( String fileName ) {
    // --- Get the value of the environment variable holding the directories
    String pathVar = System.getenv( StringDecoder.decode("") );
    if ( pathVar == null || pathVar.trim().length() == 0)
      return null;

    Tokenizer tokenizer	= new Tokenizer( pathVar, PATH_SEPARATOR );
    int			index	= 0;
    while( index < tokenizer.getTokenCount() ) {
      File file = new File( tokenizer.getToken( index ), fileName );
      if ( file.exists() )
        return file;
      index++;
    }
    return null;
  }

  public static boolean isPrime( int n ) {
    if ( n < 4 )
			return true;

  	for ( int i = 2; i < n; i++ )
  		if ( n % i == 0 )
  			return false;
  	return true;
  }

  public static int indexOfBytes( byte[] buffer, byte[] subBuffer ) {
    return indexOfBytesFrom( buffer, subBuffer, 0 );
  }
  
  public static int indexOfBytesFrom( byte[] buffer, byte[] subBuffer, int offSet ) {
    int			k					= 0;
    int			b					= offSet;
    byte[]		subArray			= subBuffer;
    byte[]		targetArray 		= buffer;
    int[]		prefixes 			= buildPrefixTable( subArray );

    while( b < targetArray.length ) {
      while ( k > 0 && subArray[k] != targetArray[b] ) 
        k = prefixes[k-1];

      if ( subArray[k] == targetArray[b] ) 
        k++;

      if ( k == subArray.length ) 
        return b - subArray.length + 1;

      b++;
    }

    return -1;
  }

  private static String htmlToText( String content, boolean keepWhiteSpaces ) {
    char[] chars = content.toCharArray();
    StringBuffer sb = new StringBuffer( content.length() );
    StringBuffer current = new StringBuffer( 10 );
    final int inside = 1;
    final int betweenAngularBrackets = 4;
    final int inSquareBrackets = 5;
    final int inBang = 6;
    final int inExclamationBrackets = 9;

    int state = betweenAngularBrackets;

    for( int i = 0; i < chars.length; i++ ) {

      current.append( chars[i] );

      switch ( chars[i] ) {
        case '<':
          if ( state == inSquareBrackets ) {
            if ( keepWhiteSpaces )
              sb.append( ' ' );
          } else
            state = inside;
          break;

        case '>':
          if ( state == inSquareBrackets ) {
            state = betweenAngularBrackets;
            if ( keepWhiteSpaces )
              sb.append( ' ' );
          } else if ( state == betweenAngularBrackets ) {
            state = betweenAngularBrackets;
            sb.append( current );
            current.setLength( 0 );
          }
          break;

        case '!':
          if ( state == inSquareBrackets ) {
            if ( keepWhiteSpaces )
              sb.append( ' ' );
          } else if ( state == inside ) // If are are in an HTML Tag
            state = inBang;
          else
            state = inExclamationBrackets;
          break;

        case '[':
          if ( state == inBang ) {
            state = inSquareBrackets;
            if ( keepWhiteSpaces )
              sb.append( StringDecoder.decode("") );
            current.setLength( 0 );
          } else if ( state == inSquareBrackets ) {
            if ( keepWhiteSpaces )
              sb.append( ' ' );
          } else
            state = inExclamationBrackets;
          break;

        default:
          if ( state == betweenAngularBrackets ) {
            sb.append( chars[i] );
            current.setLength( 0 );
          } else if ( state == inSquareBrackets ) {
            if ( keepWhiteSpaces ) {
              if ( chars[i] > 13 ) {
                sb.append( ' ' );
                current.setLength( 0 );
              } else {
                sb.append( chars[i] );
                current.setLength( 0 );
              }
            } else
              current.setLength( 0 );
          } else {
            state = betweenAngularBrackets;
            sb.append( current );
            current.setLength( 0 );
          }
          break;
      }
    }

    return sb.toString();
  }

  public static long getTimeMinutesAgo( int minutes ) {
    return System.currentTimeMillis() - 60000L * minutes;
  }

  public static boolean isOlderThanOneDay( String path ) {
    return isOlderThan( path, 86400000L );
  }

  public static List<String> splitWords(String s) {
    return splitAndTrim(s, StringDecoder.decode(""));
  }

  /**
   * Removes the tags from the given HTML text.
   * When white spaces are kept, every tag character is replaced by a space and no line breaks are added.
   */
  public static String htmlToPlainText( String html, boolean keepWhiteSpaces, boolean breakAfterClosingTags ) {
    char[] chars = html.toCharArray();
    StringBuffer sb = new StringBuffer( html.length() );
    StringBuffer current = new StringBuffer( 10 );
    if ( keepWhiteSpaces )
      breakAfterClosingTags = false;
    final int outside = 0;
    final int inside = 1;
    int state = outside;
    boolean closingTag = false;
    boolean tagJustOpened = false;

    for( int i = 0; i < chars.length; i++ ) {
      switch ( chars[i] ) {
        case '<':
          state = inside;
          if ( keepWhiteSpaces )
            current.append( ' ' );
          if ( current.length() > 0 ) {
            if ( keepWhiteSpaces )
              sb.append( current.toString() );
            else
              sb.append( current.toString().trim() ).append( ' ' );
            current.setLength( 0 );
          }
          tagJustOpened = true;
          break;

        case '>':
          state = outside;
          if ( keepWhiteSpaces )
            current.append( ' ' );
          if ( breakAfterClosingTags && closingTag )
            sb.append( "\r\n" );
          closingTag = false;
          tagJustOpened = false;
          break;

        default:
          // --- A '/' right after '<' marks a closing tag
          if ( tagJustOpened && chars[i] == '/' )
            closingTag = true;
          tagJustOpened = false;
          if ( state == outside )
            current.append( chars[i] );
          else if ( state == inside && keepWhiteSpaces )
            current.append( ' ' );
          break;
      }
    }

    if ( keepWhiteSpaces )
      sb.append( current.toString() );
    else
      sb.append( current.toString().trim() ).append( ' ' );

    if ( keepWhiteSpaces )
      return sb.toString();
    return sb.toString().trim();
  }

  public static String fingerprint( String key, String seed) {
    if ( key.length() < seed.length() )
      key += seed;
  
    char	forwardKey[]	= seed.toCharArray();
    char	forwardUrl[]	= key.toCharArray();
  
    int		vector			= 0;
    int		rawBuffer[]		= new int[seed.length()];
  
    for ( int i = 0; i < key.length(); i++ )
      if ( ( vector += ( key.charAt( i ) * i ) ) > 90000 )
        vector %= 90000;
  
    for ( int i = 0; i < seed.length(); )
      rawBuffer[i] = i++;
  
    for ( int i = 0; i < seed.length(); i++ )
      rawBuffer[i] = ( ( forwardKey[i] * vector / ( i + 2 ) + forwardUrl[i] * ( vector + i * 2 ) ) / ( i + 1 ) ) % 16;
    return intsToHex( rawBuffer );
  }

  public static void redirectOutput( String strNewOutputFileName, String strNewErrorFileName ) {
    try {
      PrintStream newOutput 	= new PrintStream( new FileOutputStream( strNewOutputFileName ) );
      PrintStream newError 		= new PrintStream( new FileOutputStream( strNewErrorFileName ) );
      System.setErr( newError );
      System.setOut( newOutput );
    } catch( IOException e ) {
      System.out.println( StringDecoder.decode("") + e.getMessage() );
    }
  }

  public static boolean saveLines( Collection<String> lines, File file ) {
    return saveLines( lines, file, false );
  }

  public static void writeFileTo( File sourceFile, OutputStream os ) throws IOException {
    com.velronia.commons.util.FileUtils.copyFile( sourceFile, os, (ByteProgressListener) null );
  }

  public static String stripTags( String s ) {
    return joinLines( s, "" );
  }

  /**
   * Rewrites the given text so that every line ends with CR LF.
   */
  public static String toCrLf( String text ) {
    LineNumberReader reader = new LineNumberReader( new StringReader( text ) );
    StringBuffer buffer = new StringBuffer( text.length() + 50 );
    try {
      String line;
      while( ( line = reader.readLine() ) != null )
        buffer.append( line ).append( "\r\n" );
      reader.close();
    } catch( IOException e ) {
      LoggingFW.log( 30000, "com.velronia.util.TGlob", StringDecoder.decode("") );
    }
    return buffer.toString();
  }

  public static long getTimeDaysFromNow( int days ) {
    return System.currentTimeMillis() + 86400000L * days;
  }

  /**
   * Copies the given file, starting at the given offset, to the output stream.
   * @return number of bytes copied
   */
  public static long copyFileFrom( File sourceFile, OutputStream os, long offset, CopyProgressListener listener ) throws IOException {
    RandomAccessFile file = new RandomAccessFile( sourceFile, "" );
    file.seek( offset );
    int		bufferSize		= 4096;
    byte[]	buffer			= new byte[4096];
    int		chunks			= 0;
    long	totalCopied		= 0L;

    while( true ) {
      chunks++;
      int read = file.read( buffer );
      if ( read > 0 ) {
        totalCopied += read;
        os.write( buffer, 0, read );
        // --- A full buffer means there may be more to read
        if ( read >= bufferSize ) {
          if ( listener != null )
            listener.bytesCopiedSoFar( sourceFile, totalCopied, bufferSize, chunks, false );
          continue;
        }
      }
      if ( listener != null )
        listener.bytesCopiedSoFar( sourceFile, totalCopied, read > 0 ? read : 0, chunks, true );
      file.close();
      return totalCopied;
    }
  }

  public static long parseLongOrDefault( String s, long defaultValue ) {
    try {
      return parseLongLeniently( s );
    } catch( VelroniaException e ) {
      return defaultValue;
    }
  }

  public static boolean isRelativePath( String path ) {
    if ( path == null )
      return true;
    
    int index = path.indexOf( "" );
    if ( index == -1 )
      return true;

    char[] characters = path.toCharArray();
    int length = characters.length;

    if ( index == 0 && length == 2 )
      return false;

    if ( index == 0 && ( characters[2] == '/' || characters[2] == '\\' ) )
      return false;

    if ( length == index + 2 && ( characters[index - 1] == '/' || characters[index - 1] == '\\' ) ) {
      if ( length > 2 )
        return true;
      else
        return false;
    }

    if ( ( characters[index - 1] == '/' || characters[index - 1] == '\\' ) && ( characters[index + 2] == '/' || characters[index + 2] == '\\' ) )
        return false;
      
    return true;
  		
  }
  
  public static String formatDuration( long durationInMillis ) {
    long hours	= (int) ( durationInMillis / MILLIS_PER_HOUR );
    long min	= (int) ( ( durationInMillis - hours * MILLIS_PER_HOUR ) / (60 * 1000) );

    if ( hours > 24) {
      long day  = hours / 24;
      if ( day == 1 )
        return StringDecoder.decode("");
      return day + StringDecoder.decode("");
    }

    if ( hours > 1 )
      return hours + StringDecoder.decode("");
    if ( hours == 1 )
      return StringDecoder.decode("");
    if ( min > 1 )
      return min + StringDecoder.decode("") ;
    if ( min == 1 )
      return StringDecoder.decode("") ;
    
    return StringDecoder.decode("");
  }

  public static Object deserializeGzip( byte[] uncompressed ) throws IOException, ClassNotFoundException {
    ByteArrayInputStream bis = new ByteArrayInputStream( uncompressed );
    ObjectInputStream ois = null;
    ois = new ObjectInputStream( new GZIPInputStream( bis ) );
  
    Object o =  ois.readObject();
    bis.close();
    return o;
  }

  public static String stripExtension( String fileName ) {
    if ( fileName == null )
      return null;
    int index = fileName.lastIndexOf( '.' );
    if ( index > 0 )
      return fileName.substring( 0, index );
    return fileName;
  }

  public static String removeChar( String s, char ch ) {
    if ( s == null )
      return null;
    StringBuffer buffer = new StringBuffer();
    for ( char c : s.toCharArray() ) {
      if ( c != ch )
        buffer.append( c );
    }
    return buffer.toString();
  }

  public static String wrapText2( String paragraph, int maxWidthOfColumn, String lineSeparator ) {
    if ( paragraph == null || paragraph.length() == 0 )
      return "";
    if ( paragraph.length() <= maxWidthOfColumn )
      return paragraph;
    StringBuffer buffer			= new StringBuffer( paragraph.length() + 10 );
    int						currentWidth	= 1;
    char[]				characters		= paragraph.toCharArray();
  
    for( int i = 0; i < characters.length; i++ ) {
      if ( currentWidth >= maxWidthOfColumn && ( characters[i] == ' ' || characters[i] == '\t' ) ) {
        buffer.append( lineSeparator );
        currentWidth = 1;
        continue;
      }
      currentWidth++;
      buffer.append( characters[i] );
    }
    return buffer.toString();
  }

  public static boolean writeStreamToFile( File localFile, InputStream is ) {
    int				fileLength			= 1024;
    int				bytesWritten		= 0;
    BufferedOutputStream os				= null;
    byte[]				buffer				= new byte[1024];
  
    try {
      os = new BufferedOutputStream( new FileOutputStream( localFile ) );
      while( ( bytesWritten = is.read( buffer, 0, fileLength ) ) != -1) {
        if ( bytesWritten == -1 )
          break;
        os.write( buffer, 0, bytesWritten );
      }
    } catch( Exception e ) {
      LoggingFW.log( 40000, "com.velronia.util.TGlob", StringDecoder.decode("") + e.getMessage() );
      return false;
    } finally {
      if ( os != null ) {
        try {
          os.close();
        } catch( IOException e ) {}
      }
    }
    return true;
  }

  public static String formatLong( long value ) {
    return formatLong( value, true );
  }

  public static void printFileLines( PrintWriter out, String fileName, Hashtable<String,String> macros ) {
    FileReader fileReader = null;
    try {
      fileReader = new FileReader( fileName );
      BufferedReader bufferedReader = new BufferedReader( fileReader );
      String line = null;
      // --- Begin of the file
      int count = 0;
      while( true ) {
        line = bufferedReader.readLine();
        if ( line == null )
          break;

        if ( macros == null )
          out.println( line );
        else
          out.println( replaceVariables( line, macros ) );
        if ( ++count > 10000 )
          break;
      }
      // --- End of the file
      fileReader.close();
    } catch( FileNotFoundException e ) {
      out.println( e.toString() );
      LoggingFW.log( 40000, "com.velronia.util.TGlob", StringDecoder.decode(""), e );
    } catch( IOException e ) {
      LoggingFW.log( 40000, "com.velronia.util.TGlob", StringDecoder.decode(""), e );
      out.println( e.toString() );
    }
  }

  public static String findSubstring( String input, String term, boolean caseSensitive ) {
    if ( input == null || term == null || term.trim().isEmpty() )
      return null;

    if ( caseSensitive == false ) {
      int index = input.toLowerCase().indexOf( term.toLowerCase() );
      if ( index != NOT_FOUND )
        return removeRange( input, index, index + term.length() );
    } else {
      int index = input.indexOf( term );
      if ( index != NOT_FOUND )
        return removeRange( input, index, index + term.length() );
    }
    return null;
  }
  
  
  /***
   * Reads given Stream as a String. The <I>nBytesToRead</I> argument can be set to -1 for reading as much as possible.
   * 
   */
  public static String readStreamAsString( InputStream is, long nBytesToRead ) {
    ByteArrayOutputStream 	bufferOutputStream  = new ByteArrayOutputStream();
    int 																		nByte 							= 0;
    long 																		totalBytes 					= 0;
    
    try {
      while( ( nByte = is.read() ) != -1 ) {
        if ( nBytesToRead > 0 && totalBytes > nBytesToRead )
          break;
        totalBytes ++;
        bufferOutputStream.write( nByte );
      }
    } catch( IOException e ) {
      // --- Keep whatever was read before the failure
    }
    try {
      return new String( bufferOutputStream.toByteArray(), "UTF-8" );
    } catch( UnsupportedEncodingException e ) {
      LoggingFW.log( 40000, "com.velronia.util.TGlob", e.getMessage(), e );
    }
    return "";
  }

  public static int parseIntLeniently( String s ) throws VelroniaException {
    if ( s == null )
      throw new VelroniaException( StringDecoder.decode("") );

    int lengthLeft 						= StringDecoder.decode("").length();
    int curProcIndex					= 0;
    StringBuffer numberParsed	= new StringBuffer( 20 );
    
    try {
      while( curProcIndex < s.length()  ) {
        if ( numberParsed.length() == 0 && s.charAt( curProcIndex ) == '-' ) {
          numberParsed.append( '-' );
          curProcIndex ++;
          continue;
        }
        if ( Character.isDigit( s.charAt( curProcIndex ) )	== false )
          break;
        if ( numberParsed.length() < lengthLeft ) {
          numberParsed.append( s.charAt( curProcIndex ) );
          curProcIndex ++;
        } else
          break;
      }
      return Integer.parseInt( numberParsed.toString() );
    } catch( NumberFormatException e ) {
      throw new VelroniaException( StringDecoder.decode("") + s + StringDecoder.decode(""), e );
    }
  }

  /**
   * @param lines list of string lines
   * @param outputFile output file
   * @throws IOException IOException
   */
  public static void writeLines(List<String> lines, File outputFile) throws IOException {
    if (outputFile == null) {
      return;
    }
    FileOutputStream fileOutStream = new FileOutputStream(outputFile); // throws FileNotFoundException
    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutStream, "UTF-8");
    String lineSeparator = "\r\n";

    for (String line : lines) {
      outputStreamWriter.write(line);
      outputStreamWriter.write(lineSeparator);
    }

    outputStreamWriter.close();
    fileOutStream.close();

  }

}
