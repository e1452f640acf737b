package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.progress.CopyProgressListener;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import unnamed.StringDecoder;

public class FileUtils {
	
	public static final int DEFAULT_MODE;
	
	// Commonly used constants
	public static final String 	 LABEL_TEXT			= "";
	public static final String 	 FOOTER_TEXT			= "";
	public static final String 	 DEFAULT_TEXT   			= "";
	
	// Time related constants
	public static final long MILLIS_PER_HOUR	= 60* 60 * 1000;											// Milliseconds per hour
	// Files & Cache related constants
	private static final int NOT_FOUND = -1;
	// Byte->Kb->Mb->GB->Tb
	public final static long BYTES_PER_KB = 1024;
	public static final long BYTES_PER_MB = BYTES_PER_KB * BYTES_PER_KB;
	public static final long BYTES_PER_GB	= BYTES_PER_MB * BYTES_PER_KB;
	public static final long BYTES_PER_TB	= BYTES_PER_GB * BYTES_PER_KB;

	public static final String NEWLINE = "\r\n";  
	public static final String SYSTEM_PROPERTY_VALUE = System.getProperty(StringDecoder.decode(""));
	
	public static final int ONE = 1;
	public static final int TWO = 2;

	// Last path picked in the file chooser
	private static String cachedValue;

	public static String currentTimestamp() {
    	return dayOfWeekName (System.currentTimeMillis());
    }

	/* File related methods */


	public static byte[] readFileBytes (File f) throws IOException, FileNotFoundException {
		byte[] holder = new byte[(int) f.length()];
		InputStream fin = new FileInputStream (f);
		BufferedInputStream bin = new BufferedInputStream (fin);
		int bytesRead = bin.read(holder, 0, holder.length);
		fin.close();
		if (bytesRead != holder.length) throw new IOException (StringDecoder.decode(""));		
		return holder;
	}

	public static String chooseWithDefault(String newVal, String origVal,  String orFileAttach) {
        return FileUtils.replaceWithOptions(newVal, origVal, orFileAttach, true);
    }

	public static File showFileChooser (Component parent, String base, String [] filterNames, boolean open, int type) {
		int mode = open ? ONE : 0;
		JFileChooser fc = new JFileChooser();
		if(mode==1) { // open dialog
			fc.setDialogType (JFileChooser.OPEN_DIALOG);
			fc.setDialogTitle (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		} else { // save dialog
			fc.setDialogType (JFileChooser.SAVE_DIALOG);
			fc.setDialogTitle (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		}
		switch (type) { // 1: files only; 2: directories only; 3: files and directories
			case 1:
				fc.setFileSelectionMode (JFileChooser.FILES_ONLY);
				break;
			case 2:
				fc.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
				break;
			case 3:
				fc.setFileSelectionMode (JFileChooser.FILES_AND_DIRECTORIES);
			default:
				break;
		}
		// Set the file filters
		if (filterNames != null) {
			for (int i=0; i<filterNames.length; i++) { 
				StringTokenizer st = new StringTokenizer(filterNames[i], "");
				final String extension = st.nextToken();
				final String description = st.nextToken();
				fc.setFileFilter (new FileFilter() {
					public boolean accept (File f) {
						if (f.isDirectory()) return true;
						return f.getName().endsWith(extension);
					}
					public String getDescription() {
						return description;
					}
				});
			}
		}
		// Now set the base folder
		if( base == null || base.trim().length() == 0 ) {
			if( cachedValue != null ) base = cachedValue;
			else base = System.getProperty(StringDecoder.decode(""));
		}
		if (base != null && base.trim().length()>0) fc.setCurrentDirectory (new File(base));
		if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			cachedValue = fc.getSelectedFile().getPath();
			return fc.getSelectedFile();
		}
		return null;
	}

	public static String formatCurrency (double value) {
		final Currency c = Currency.getInstance(StringDecoder.decode(""));
		final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
		currencyFormat.setCurrency(c);
		return currencyFormat.format(value);
	}

	public static String buildLocaleReport (String language) {
		StringBuffer buff = new StringBuffer();
		List l = new ArrayList();
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		l.add(StringDecoder.decode(""));
		if( language == null ) language = StringDecoder.decode("");
		try {
			int i = parseIntLeniently(language);
			language = padLeft (i+"", 2, '0');
		} catch (VelroniaException e) {
			LoggingFW.log (30000, "", StringDecoder.decode("")+language);
		}
		for (Iterator it=l.iterator(); it.hasNext();) {
			String cty = (String) it.next();
			String show = "";
			if (cty.substring(0, 2).equalsIgnoreCase(language)) show = StringDecoder.decode("");
			buff.append(StringDecoder.decode(""))
				.append (cty.substring(0, 2))
				.append("")
				.append (show)
				.append (StringDecoder.decode(""))
				.append (cty)
				.append (StringDecoder.decode(""))
				.append (NEWLINE);
		}
		return buff.toString();
	}

    public static String generateUniqueId() {
        String i = System.currentTimeMillis()+StringDecoder.decode("")+randomString(10);
        long j = i.hashCode() * 19L;
        return i + j;
    }

	/*
		Read/Write Object from File 
	*/

    public static Object readObjectFile(boolean zip, String fileName) throws FileNotFoundException, IOException, ClassNotFoundException {
		InputStream in = new BufferedInputStream (new FileInputStream(fileName));
		ObjectInputStream objInput = null;
		if (zip) { // compressed
			GZIPInputStream stm = new GZIPInputStream (in);
			objInput = new ObjectInputStream (stm);
		} else {
			objInput = new ObjectInputStream (in);
		}
		Object obj = null;
		try {
			obj = objInput.readObject();
		} catch (IOException ioe) {
			throw ioe;
		} catch (Throwable t) {
   			LoggingFW.log (40000, "", StringDecoder.decode("") + fileName + StringDecoder.decode("") + t.getMessage());
		} finally {
			in.close();
		}
		return obj; // This could be null in case an exception occurred.
	}

    // Time related methods
    public static long oneYearFrom (long base) {
    	Calendar cal = GregorianCalendar.getInstance();
		if (base>0) {
			cal.setTimeInMillis(base);
		}
		cal.add(Calendar.YEAR, 1);
		return cal.getTimeInMillis();
    }

	public static String removeDuplicateTokens (final String mailHeader) {
		StringBuffer buff = new StringBuffer (mailHeader.length());
		Tokenizer k = new Tokenizer (mailHeader, StringDecoder.decode(""));
		Set s = new HashSet();
		for (int jj=0; jj<k.countTokens(); jj++) {
			String t = k.tokenAt(jj);
			if (s.contains(t.toLowerCase())) continue;
			s.add (t.toLowerCase());
			buff.append (t).append(StringDecoder.decode(""));
		}
		return buff.toString().trim();
	}

	// Reads the lines of the file, skipping those that start with a marker and, if asked, blank ones
	public static List<String> readLines (File f, boolean ignoreEmptyLines) throws IOException {
		List lines = new ArrayList();
		InputStream fin = new FileInputStream (f);
		BufferedReader bf = new BufferedReader (new InputStreamReader (fin, ""));
		LineNumberReader reader = new LineNumberReader (bf);
		try {
			String s;
			while ((s = reader.readLine()) != null) {
				if (s.trim().startsWith(StringDecoder.decode(""))) continue;
				if (ignoreEmptyLines && s.trim().length() == 0) continue;
				lines.add (s);
			}
		} finally {
			reader.close();
			fin.close();
		}
		return lines;
	}	

	public static String randomString (int length) {
		if (length < 1) return "";
		char [] chars = new char [26*2]; // Only Alphabets
		StringBuffer buff = new StringBuffer(length);
		int j=0;
		for (char i='A'; i<='z'; i++) {
			if ((i<=64 || i>=91) && i <=96) continue;
			chars[j++] = i;
		}
		for (int i=0; i<length; i++) {
			int p = randomInRange (0, chars.length-1);
			buff.append (chars[p]);
		}
		return buff.toString();
	}

	public static String toBinary (int i) {
		return Integer.toBinaryString(i);
	}

	public static List<String> readAllLines (String fileName) throws IOException {
		return readAllLines (new File(fileName));
	}

	public static void setWaitCursor (final Component c, final boolean waitOn) {
		if (waitOn) c.setCursor (new Cursor(Cursor.WAIT_CURSOR)); 
		else c.setCursor (new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Returns the date, in long, for the date represented by the string parameter. 
	 * Returns 0 if the argument is not a valid date. Several formats are tried in turn.
	 */
	public static long parseDate (String dateStr) {
		if (dateStr == null) return 0;

		Date date = null;
		try {
			date = java.sql.Date.valueOf(dateStr);
			return date.getTime();
		} catch(Exception e) { } // Do nothing. We will try some other date format.

		try {
			java.sql.Timestamp ts = java.sql.Timestamp.valueOf(dateStr);
			return ts.getTime();
		} catch(Exception e) { } // Do nothing. We will try some other date format.

		// Following parsing works if our date string is of certain specific formats.
		String fieldPtn = null;;
		String dateString = null;
		if (dateStr.indexOf("") > 0)
			{ fieldPtn=""; dateString = dateStr; }
		else if (dateStr.indexOf("") > 0)
			{ fieldPtn=""; dateString = dateStr; }
		else if (dateStr.indexOf(StringDecoder.decode("")) > 0)
			{ fieldPtn=StringDecoder.decode(""); dateString = dateStr; }
		else
			return 0;

		String precision = "";
		if (dateString.toLowerCase().indexOf(StringDecoder.decode("")) > 0
			|| dateStr.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
			precision = StringDecoder.decode("");
		}
		ParsePosition pp = new ParsePosition(0);
		SimpleDateFormat aaa = new SimpleDateFormat(""+fieldPtn+StringDecoder.decode("")+fieldPtn+StringDecoder.decode("")+precision);
		aaa.setLenient(true);
		date = aaa.parse (dateStr, pp);
		if(date==null) {
			pp = new ParsePosition(0);
			aaa = new SimpleDateFormat (StringDecoder.decode("")+fieldPtn+""+fieldPtn+StringDecoder.decode("")+precision);
			aaa.setLenient(true);
			date = aaa.parse (dateStr, pp);
			if(date==null) {
				pp = new ParsePosition(0);
				aaa = new SimpleDateFormat(""+fieldPtn+StringDecoder.decode("")+fieldPtn+StringDecoder.decode(""));
				aaa.setLenient(true);
				date = aaa.parse (dateStr, pp);

				if(date==null) {
					pp = new ParsePosition(0);
					aaa = new SimpleDateFormat (StringDecoder.decode("")+fieldPtn+""+fieldPtn+StringDecoder.decode(""));
					aaa.setLenient(true);
					date = aaa.parse (dateStr, pp);
				}
			}
		}
		if(date==null) return 0;
		
		return date.getTime();
	}

	/**
	 * Returns a copy of the string in which every character found in the swap map is replaced by its partner.
	 * The map is empty, so the string is returned unchanged.
	 */
	public static String mirrorBrackets (String i) {
		char [][] map = new char[][] {};
		char [] ah = i.toCharArray();
		
		for (int i2=0; i2<i.length(); i2++) {
			for (int j2=0; j2<map.length; j2++) {
				if (ah[i2]==map[j2][0]) {
					ah[i2] = map[j2][1];
					break;
				} else if (ah[i2]==map[j2][1]) {
					ah[i2] = map[j2][0];
					break;
				}
			}
		}
		return String.copyValueOf(ah);
	}

	public static String transform (String patt) {
		CaseInsensitiveStringMap map = new CaseInsensitiveStringMap();
		return map.formatMatches(patt);
	}

	public static void writeObjectFile (boolean zip, Object object, String outFile) throws FileNotFoundException, IOException {
		OutputStream fout = null;
		GZIPOutputStream gzipOut = null;
		ObjectOutputStream oo = null;

		fout = new FileOutputStream (outFile);
		if (zip) {
			gzipOut = new GZIPOutputStream (fout);
			oo = new ObjectOutputStream (gzipOut);
		} else {
			oo = new ObjectOutputStream (fout);
		}
		oo.writeObject (object);
		oo.flush();
		if (zip) {
			gzipOut.finish();
		}
		fout.close();
	}

	/**
	 * Splits the string with splitPath and joins all pieces but the last one.
	 * @param s
	 * @return
	 */
	public static String joinAllButLast (String s) {
		if (s == null) return null;
		String [] pieces = splitPath (s);
		if (pieces == null) return null;
		StringBuffer buff = new StringBuffer ();
		for (int p=0; p<pieces.length-1; p++) buff.append(pieces[p]).append("");
		return buff.toString();
	}
	
    public static byte[] reverseBytes (byte[] b) {
        byte[] c = new byte[b.length];
        int counter = 0;
        for (int i=b.length-1; i>=0; i--) c[counter++] = b[i];
        return c;
    }	

    
    /**
     * Copies specified bytes from the file and writes them to specified output stream. The region of file defined by end
     * is not copied. Any IO error is not traped by this method. Caller is supposed to take care of system errors. This 
     * function does NOT close the output stream after copying the stream.
     * @param src An existing file from which bytes will be read
     * @param dst Writting to this stream.
     * @param start Offset of the first byte to copy.
     * @param end Establishes where to end. The ending byte is not copied.
     * @param cpl Progress Listener to facilitate external post-read operations on the chunk of data read.
     * @return Number of bytes written to the output stream.
     * @throws IOException In case a file error occurred.
     */
    public static long copyFileRange (final File src, final OutputStream dst, final long start, final long end, final CopyProgressListener cpl) throws IOException {
    	long currentPos = 0;
        int b= 0;
    	RandomAccessFile raf = new RandomAccessFile (src, "");
    	raf.seek (start);	// Place the pointer here
    	int read = 4096;  	// how many bytes to read at a time
        byte[] buffer = new byte[4096];
        int leng = (int) (end - start);
        int x = 0;
        while (true) {
        	if ((leng-currentPos) < read) { //should read the left size from offset
        		read = (int) (leng-currentPos); // The bytes that are left
        		if( read == 0 ) break;
        		buffer = new byte[read];
        	}
        	x++;
        	b = raf.read (buffer);
        	if( b <= 0 ) {
        		read = 0;
        		break;
        	} else {
	        	currentPos += b;
	        	dst.write(buffer, 0, b);
	        	if( b < read ) {
	        		read = b;
	        		break;
	        	} else {
	        		if( cpl != null ) cpl.bytesCopiedSoFar(src, currentPos, read, x, false);
	        	}
        	}
        } // While
        if( cpl != null ) cpl.bytesCopiedSoFar(src, currentPos, read, x, true);
        raf.close();
    	
    	return currentPos;
    }

	public static String readFileAsString (String fileName) throws FileNotFoundException, IOException {
		return readFileAsString (new File(fileName));
	}

	public static String removeLastChars (String s, int n) {
		if( s==null ) return null;
		if (n>s.length()) return "";
		if (n<0) return "";
		return s.substring(0, s.length()-n);
	}

	/**
	 * Returns a string containing date information corresponding
	 * to the passed long value.
	 */
	public static String formatDate (long dateValue) {
		try{
			DateFormat dfmt = DateFormat.getDateInstance(DateFormat.SHORT);
			return dfmt.format(new java.util.Date(dateValue));
		} catch(Exception e) { e.printStackTrace(); return ""; }
	}

    public static String urlEncode (final String u) {
        String toReturn = u;
        try {
            toReturn = java.net.URLEncoder.encode(u, "");
        } catch (java.io.UnsupportedEncodingException bb) {
            // Ignore...
        }
       return toReturn;
    }
    
	public static boolean isSet (final String s) {
		return isValidHost(s, false);
	}
	
	public static void centerOn (final Container window, final Container parent) {
		if( parent == null ) {
			// center it on the screen
			Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension windowSize = window.getSize();
			if (windowSize.height>size.height) windowSize.height = size.height;
			if (windowSize.width>size.width) windowSize.width = size.width;
			window.setLocation ((size.width-windowSize.width)/2, (size.height-windowSize.height)/2);
		} else {
			Dimension size = window.getPreferredSize();
			Dimension parentSize = parent.getSize();
			Point parentLocation = parent.getLocationOnScreen();
			window.setLocation ((parentSize.width-size.width)/2+parentLocation.x, (parentSize.height-size.height)/2 + parentLocation.y);
		}
	}

	/**
	 * Returns the maximum memory as in the -Xmx value passed
	 * during startup.
	 */
	public static String maxMemoryMb() {
		return (Runtime.getRuntime().maxMemory()/1024000)+(StringDecoder.decode(""));
	}	
}
