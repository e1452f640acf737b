package com.velronia.util;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.CRC32;
import unnamed.StringDecoder;

/**
 * A generic class to hold frequently used methods 
 * 
 * 
 */
public class FileUtils
{
	/** The KILOBYTE. */
	public final static long KILOBYTE 		= ((long)1024);

	/** The Constant EMPTY. */
	public static final String EMPTY = "";
      private static final String BLANK = "";
      
      /** The megabyte. */
      public final static long MEGABYTE 		= (KILOBYTE*KILOBYTE);
      
      /** The cached value. */
      private static String cachedValue;
      
      /**
       * Fetches a URL, sends the given parameters and returns the response text.
       *
       * @param urlString the URL string
       * @param urlParams the URL params
       * @param timeout the read timeout; ignored unless greater than 0
       * @return the string
       * @throws IOException Signals that an I/O exception has occurred.
       */
	public static String fetchUrl ( String urlString, Map<String, String> urlParams, int timeout)  throws IOException
      {
      	URL url = new URL (urlString);
      	URLConnection urlConn = url.openConnection();
          urlConn.setDoInput(true);
          urlConn.setDoOutput(true);
          urlConn.setUseCaches(false);
          urlConn.setDefaultUseCaches(false);
          if (timeout > 0)
          	urlConn.setReadTimeout(timeout);

          String userAgent = System.getProperty("",EMPTY);
          if ( userAgent.length() > 0 ) {
          	urlConn.setRequestProperty( StringDecoder.decode(""), userAgent);
          }

          // Send POST output.
          OutputStreamWriter printOut = writeFormData(urlConn, urlParams);

          // Get response data.
          StringBuffer result = new StringBuffer();
          BufferedReader input = new BufferedReader( new InputStreamReader(urlConn.getInputStream() ) );
          String str;
          while (null != ((str = input.readLine())))
          {
          	result.append(str).append("\r\n");
          }
          printOut.close();
          input.close();
          return result.toString();
      }
      
      /**
       * Formats time in milliseconds with a fixed date pattern.
       *
       * @param date the date
       * @return the string
       */
      public static String formatTimeMillis ( long date ) {
      	try {
      		DateFormat formatter = new SimpleDateFormat(StringDecoder.decode(""));
      		return formatter.format(new Date(date) );
      	} catch ( Exception e ) {
      		e.printStackTrace();
      		return EMPTY;
      	}
      }
      
      /**
       * Parses a string date to time in milliseconds.
       *
       * @param s the s
       * @return the long
       */
      public static long parseDateToMillis ( String s ) {
          if ( s == null )
              return 0;
          
      	try {
      		java.sql.Date d = java.sql.Date.valueOf(s);
          	return d.getTime();
      	}
      	catch ( Exception e ) {
      		// not in JDBC date escape format
      	}

      	try {
      		Timestamp t = Timestamp.valueOf(s);
          	return t.getTime();
      	}
      	catch ( Exception e ) {
      		// not in JDBC timestamp escape format
      	}
      	
      	String sep = EMPTY;
      	
      	if ( s.indexOf("") > 0 )
      		sep = "";
      	else if ( s.indexOf("") > 0 )
      		sep = "";
      	else if ( s.indexOf(StringDecoder.decode("")) > 0 )
      		sep = StringDecoder.decode("");
      	else 
      		return 0; // String does not look like a valid date
      	
      	String ampm = EMPTY;
      	if ( s.toLowerCase().indexOf(StringDecoder.decode("")) > 0 || s.toLowerCase().indexOf(StringDecoder.decode("")) > 0 )
      	{
      		ampm = StringDecoder.decode("");
      	}
      	
      	Date d = null;
          ParsePosition pp = null;
          SimpleDateFormat sdf = null;
          		
      	pp = new ParsePosition(0);
      	sdf = new SimpleDateFormat(EMPTY+sep+StringDecoder.decode("")+sep+StringDecoder.decode("")+ampm);
      	sdf.setLenient(true);
      	d = sdf.parse(s, pp);
          
          if ( d == null) {
          	pp = new ParsePosition(0);
          	sdf = new SimpleDateFormat(StringDecoder.decode("")+sep+EMPTY+sep+StringDecoder.decode("")+ampm);
          	sdf.setLenient(true);
          	d = sdf.parse(s, pp);
          }
          
          if ( d == null) {
          	pp = new ParsePosition(0);
          	sdf = new SimpleDateFormat(EMPTY+sep+StringDecoder.decode("")+sep+StringDecoder.decode(""));
          	sdf.setLenient(true);
          	d = sdf.parse(s, pp);
          }
          
          if ( d == null) {
          	pp = new ParsePosition(0);
          	sdf = new SimpleDateFormat(StringDecoder.decode("")+sep+EMPTY+sep+StringDecoder.decode(""));
          	sdf.setLenient(true);
          	d = sdf.parse(s, pp);
          }
          
          if ( d == null )
              return 0;
          
          return d.getTime();
      }

      /**
       * To bytes.
       *
       * @param url the url
       * @return the byte[]
       * @throws VelroniaException the processing exception
       */
      public static byte[] toBytes (String url ) throws VelroniaException {
      	return convertToBytes(url, null);
      }

      /**
       * Converts the text using a {@link CaseInsensitiveTable}.
       *
       * @param msg the msg
       * @return the string
       */
      public static String convertText ( String msg) {
      	CaseInsensitiveTable h = new CaseInsensitiveTable();
      	return h.describeKey(msg);
      }
      
      /**
       * Loads properties from a file. Returns empty properties if the file cannot be read.
       *
       * @param propsFile the props file
       * @return the properties
       */
      public static Properties loadProperties (File propsFile) {
      	Properties props = null;
      	try {
	      	InputStream in = new BufferedInputStream(new FileInputStream(propsFile));
	      	props = new Properties();
			props.load(in);
	      	in.close();
      	} catch ( java.io.IOException ioe ) {
      		LoggingFW.log(40000, EMPTY, StringDecoder.decode("")+propsFile.getAbsolutePath()+StringDecoder.decode(""));
      		props = new Properties();
      	}
		
		return props;
      }
       
      /**
       * Copies directory.
       *
       * @param from the from
       * @param to the to
       * @param filter the filter
       * @param recursive the recursive
       * @return the result of the copy
       * @throws IOException Signals that an I/O exception has occurred.
       */
      public static int copyDirectory (File from, File to, java.io.FileFilter filter, boolean recursive) throws IOException   {
          return copyFilesFiltered(from, to, filter, recursive, -1);
      }
      
      /**
       * Computes the CRC32 checksum of the named file's contents.
       *
       * @param filename the filename
       * @return the checksum, or 0 if the file cannot be read
       */
      public static long computeCrc32 (String filename){
          try {
              byte[] bytes = readFile(filename);
              CRC32 crc32 = new CRC32();
              crc32.update(bytes);
              return crc32.getValue();
          } catch (IOException ioe ) {
              return 0;
          }
      }

      /**
       * Writes a file
       *
       * @param filePath the file path
       * @param bytes the bytes
       * @return the boolean
       */
      public static boolean writeFile ( File filePath, byte[] bytes ) {
         return writeBytes(filePath, bytes, false);
      }
      
      /**
       * Delegates to collapseWhitespace with the last flag set to false.
       *
       * @param s the s
       * @param keepContiguous the keep contiguous
       * @return the string
       */
      public static String decodeText ( String s, boolean keepContiguous ) {
          return collapseWhitespace ( s, keepContiguous, false );
      }
      
      /**
       * Builds one line per entry of a fixed list, marking the entry
       * whose two-character code matches the given status.
       *
       * @param errStatus the err status
       * @return the string
       */
      public static String buildReport ( String errStatus ) {
          StringBuffer sb = new StringBuffer();
          List<String> list = new ArrayList<String>();
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          list.add(StringDecoder.decode(""));
          
          if ( errStatus == null )
              errStatus = StringDecoder.decode("");
          
          try {
        	  errStatus = leftPad(""+parseIntOrThrow(errStatus), 2, '0');
          }
          catch ( VelroniaException e ) {
              LoggingFW.log(30000, EMPTY, StringDecoder.decode("")+errStatus);
          }
          
          String errorNo = null;
          String marker = null;
          for (Iterator i=list.iterator(); i.hasNext();) {
              marker = (String) i.next();
              errorNo = EMPTY;
              if ( marker.substring(0,2).equalsIgnoreCase(errStatus))
                  errorNo = StringDecoder.decode("");
              
              sb.append(StringDecoder.decode("")).append(marker.substring(0,2)).append(EMPTY).append(errorNo).append(StringDecoder.decode("")).append(marker).append(StringDecoder.decode("")).append("\r\n");
          } 
          
          return sb.toString();
      }
      
      /**
       * Reverses a array of bytes
       *
       * @param data the data
       * @return the byte[]
       */
      public static byte[] reverseBytes ( byte data[] ) {
          byte[] b = new byte[data.length];
          int j = 0;
          
          for ( int i=data.length-1; i>=0; i-- ) {
              b[j++] = data[i];
          }
          
          return b;
      }
      
      /**
       * Replaces the variables.
       *
       * @param itemVal the item val
       * @param htDynaData the ht dyna data
       * @return the string
       */
      public static String replaceVariables(String itemVal, Hashtable<String, String> htDynaData) {
          return replaceVariablesWithDelimiter(itemVal, htDynaData, StringDecoder.decode(""));
      }
      
      /**
       * Replaces the variables with delimiter.
       *
       * @param itemVal the item val
       * @param htDynaData the ht dyna data
       * @param delimiter the delimiter
       * @return the string
       */
      public static String replaceVariablesWithDelimiter(String itemVal, Hashtable<String, String> htDynaData, String delimiter ) {
          int i= itemVal.indexOf(delimiter);
          if ( i == -1 )
              return itemVal;
          
          i += delimiter.length();
          int j= itemVal.indexOf(delimiter, i);
          if ( j == -1 )
              return itemVal;
          
          // now we know that dynamic data is found
          String dyna = itemVal.substring(i,j);
          String valHT = htDynaData.get(dyna);
          
          if ( valHT == null )
              return itemVal;
          
          // If dynamic data is found, replace it
          itemVal = normalizeText(itemVal, delimiter+dyna+delimiter, valHT);
          
          // Keep calling the current method recursively
          itemVal = replaceVariablesWithDelimiter(itemVal, htDynaData, delimiter);
          
          return itemVal;
      }
      
      /**
       * Reads the entire file and returns it as byte data type.
       *
       * @param file the file
       * @return the byte[]
       * @throws IOException Signals that an I/O exception has occurred.
       * @throws FileNotFoundException the file not found exception
       */
      public static byte[] readFileBytes (File file)  throws IOException, FileNotFoundException  {
          byte[] bytes = new byte [(int ) file.length()];
          FileInputStream fis = new FileInputStream(file);
          BufferedInputStream bis=new BufferedInputStream(fis);
          int count=bis.read(bytes,0,bytes.length);
          fis.close();
          if (count != bytes.length) {
              throw new IOException ( StringDecoder.decode(""));
          }
          return bytes;
      }
      
      /**
       * Replaces old with n in sb.
       *
       * @param sb the sb
       * @param old the old
       * @param n the n
       * @return the string
       */
      public static String normalizeText( String sb, String old, String n ) {
          return replaceIn(sb, old, n, true);  
      }
      
      /**
       * Formats time in milliseconds with a fixed date pattern.
       *
       * @param date the date
       * @return the string
       */
      public static String formatDateMillis ( long date ) {
      	try {
	      	DateFormat formatter = new SimpleDateFormat(StringDecoder.decode(""));
				return formatter.format(new Date(date) );
			}
			catch ( Exception e ) {
				e.printStackTrace();
				return EMPTY;
			}
	    }
  
   /**
    * Converts list to string.
    * 
    *
    * @param list to convert
    * @param delimiter delimiter that separates items
    * @return string containing all items separated by a delimiter
    */
   public static String joinList ( List<? extends Object> list, String delimiter ) {
       if ( list == null ) return EMPTY;
       
       int size = list.size();
       StringBuffer sb = new StringBuffer(size*20);	// estimate each string at 20 characters
       
       for ( int i=0; i<size; i++ ) {
           if ( i == size-1 )
               sb.append(list.get(i).toString());
           else
               sb.append(list.get(i).toString()).append(delimiter);
       }
       
       return sb.toString();
   }
  
  
   /**
    * Sets the proxy server and related parameters.
    * If the parameters are not valid, any settings that already exist are deleted
    *
    * @param httpproxyServer the httpproxy server
    * @param httpproxyPort the httpproxy port
    * @param socksproxyPort the socksproxy port
    * @param socksproxyServer the socksproxy server
    * @param proxyUser the proxy user
    * @param proxyPassword the proxy password
    */
   public static void configureProxy (  
           String httpproxyServer, int httpproxyPort,
           int socksproxyPort, String socksproxyServer,
           final String proxyUser, final String proxyPassword ) {
       
       if ( httpproxyServer != null && httpproxyServer.length() > 0 ) {
           System.setProperty(StringDecoder.decode(""), httpproxyServer);
           System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
       }
       else {
           System.clearProperty(StringDecoder.decode(""));
           System.clearProperty(StringDecoder.decode(""));
       }
       
       if ( httpproxyPort > 0 ) {
           System.setProperty(StringDecoder.decode(""), String.valueOf(httpproxyPort));
       }
       else {
           System.clearProperty(StringDecoder.decode(""));
       }
       
       if ( httpproxyServer != null && httpproxyServer.length() > 0 ) {
           System.setProperty(StringDecoder.decode(""), httpproxyServer);
       }
       else {
           System.clearProperty(StringDecoder.decode(""));
       }
       
       if ( socksproxyPort > 0 ) {
           System.setProperty(StringDecoder.decode(""), String.valueOf(socksproxyPort));
       }
       else {
           System.clearProperty(StringDecoder.decode(""));
       }
       
       if ( socksproxyServer != null && socksproxyServer.length() > 0 ) {
           System.setProperty(StringDecoder.decode(""), socksproxyServer);
       }
       else {
           System.clearProperty(StringDecoder.decode(""));
       }
       
       if ( proxyUser != null && proxyPassword != null  
               && proxyUser.length() > 0 
               && proxyPassword.length() > 0 ) {
           System.setProperty(StringDecoder.decode(""), proxyUser);
           System.setProperty(StringDecoder.decode(""), proxyPassword);
           Authenticator.setDefault(new Authenticator()
           		{
           			@Override
           			protected PasswordAuthentication getPasswordAuthentication()
           			{
           				return new PasswordAuthentication(proxyUser, 
           						proxyPassword.toCharArray());
           			}
           		});           
       }
   }
    
   /**
    * Delegates to startOfMonth with the flag set to false.
    * 
    * @param monthAndDay month and day
    * @return the milliseconds computed by startOfMonth
    */
   public static long toMillis( int monthAndDay ) {
       return startOfMonth(monthAndDay, false);
   }
    
   /**
    * Formats a date time after adding the default time zone's raw offset.
    * @param millis Date time in milliseconds 
    * @return Date time as a string
    */
   public static String formatLocalTime ( long millis ) {
       // Add the default time zone's raw offset
       millis = millis + (long) TimeZone.getDefault().getRawOffset(); 
       SimpleDateFormat formatter = new SimpleDateFormat(StringDecoder.decode(""));
       return formatter.format(new Date(millis)) + StringDecoder.decode("");
   }
  
   /**
    * Converts time (1630) to time in milliseconds on the current date
    * @param time16622 
    * @return Time in milliseconds
    */
   public static long parseTimeOfDay ( String time16622 ) {
    	   int hour = -1;
    	   int minute = -1;
    	   
       if ( time16622 == null || time16622.length() != 4 )
    		   return 0;
    	   
    	   hour = parseIntOrDefault(time16622.substring(0, 2), -1);
    	   minute = parseIntOrDefault(time16622.substring(2, 4), -1);
    	   
    	   if ( hour < 0 || hour > 23 || minute < 0 || minute > 59 )
    		   return 0;
    	   
    	   return todayMidnightMillis() + (hour*60*60*1000) 
    	   + (minute*60*1000);
       
   }
   
   /**
    * Reads in for this stream
    *
    * @param in the in
    * @return the string
    */
   public static String readStreamFully ( InputStream in ) {
       return readStreamLimited( in, -1);
   }
   
   /**
    * Writes lines in the arraylist to the file
    *
    * @param list the list
    * @param out the out
    * @throws IOException Signals that an I/O exception has occurred.
    */
   public static void writeLines ( List<String> list, File out ) throws IOException {
   	if ( out == null )
   		return;
   	FileOutputStream fos = new FileOutputStream(out);
   	OutputStreamWriter w = new OutputStreamWriter(fos, EMPTY);
   	for ( String lineOfText : list ) {
   		w.write(lineOfText);
   		w.write("\r\n");
   	}
	    	
   	w.close();
   	fos.close();
   }
}
