package com.velronia.util;

import com.velronia.x.cache.ProgressListener;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import unnamed.StringDecoder;

// Helpers for text checks and escaping, URL fetching, file walking and copying,
// memory and system reporting, and date listing.
public class FileUtils {

    private static final String BLANK = "";
    private static String cachedValue = null;

    public static final long MEGABYTE = 1048576L;
    public static final long KILOBYTE = 1024;
    public static final int NONE = 0;
    public static final String DEFAULT_TEXT;
    public static final String EMPTY = "";

    public static boolean isPlainText(String str, char[] includeCharacters) {
        if(str == null) {
            return false;
        }

        for(char c : str.toCharArray()) {
            boolean includeCharacter = false;
            if(includeCharacters != null) {
                for(char charFromList : includeCharacters) {
                    if(c == charFromList) {
                        includeCharacter = true;
                        break;
                    }
                }
            }

            if(includeCharacter) {
                continue;
            } else if(Character.isLetter(c)) {
                continue;
            } else if(Character.isDigit(c)) {
                continue;
            } else if(Character.isWhitespace(c)) {
                continue;
            } else {
                return false;
            }
        }
        
        return true;        
    }

    public static String escapeText (String text, boolean isPreserveHtmlTags) {
        return stripHtmlTags(text, isPreserveHtmlTags, false);
    }
    
    public static byte[] decodeBase64Url(char[] base64String) {
        char[] con = Arrays.copyOf(base64String, base64String.length);
        for(int i = 0; i < con.length; i++) {
            if(con[i] == '-'){
                con[i] = '+';
            } else if(con[i] == '_') {
                con[i] = '/';
            }
        }
        return Base64Files.decode(con);
    }

	public static byte[] fetchUrl(String strURL, StringBuffer contentType) throws VelroniaException {
		try {
			URL url = new URL(strURL);
	        URLConnection connection = url.openConnection();
	        String authType = System.getProperty("", BLANK);
	        if (authType.length() > 0) {
	        	connection.setRequestProperty(StringDecoder.decode(""), authType );
	        }

	        if (contentType != null) {
	        	contentType.append(connection.getContentType()==null?BLANK:connection.getContentType());
	        }

	        InputStream is = connection.getInputStream();
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        int index;
	        byte[] bytes = new byte[1024];
	        while( (index = is.read(bytes, 0, 1024)) != -1){
	        	baos.write(bytes, 0, index);
	        }
	        
	        return baos.toByteArray();
		} catch (FileNotFoundException e) {
			throw new VelroniaException(StringDecoder.decode("")+e.getMessage());
		} catch (UnknownHostException e) {
			throw new VelroniaException(StringDecoder.decode("")+e.getMessage());
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	/**
     * Given a file, move up the given number of parent levels; null when there is no such parent.
     */
    public static File getAncestor(File file, int level) {
        // If it is a file, quantize it to directory level
        if (file.isFile()) {
            file = file.getParentFile();
        }

        int index = 0;
        File parent = file;
        while (true) {
            if (index >= level || parent == null) {
                break;
            }

            parent = parent.getParentFile();
            if (parent == null) {
                break;
            }
            index++;
        }
        return parent;
    }
    
    private static int[] computeFailureTable(byte[] tempPattern) {
        int[] failureTable = new int[tempPattern.length];
        int j = 0;
        int i = 1;
        while (i < tempPattern.length) {
            while (j > 0 && tempPattern[j] != tempPattern[i]) {
                j = failureTable[j - 1];
            }
            if (tempPattern[j] == tempPattern[i]) {
                j++;
            }
            failureTable[i++] = j;
        }
        return failureTable;
    }
    
    public static boolean filesMatch(File file1, File file2) {
    	return moveFile(file1, file2, 1000);
    }    

    public static String removeTrailingChars(String str, int count) {
        
        if (str == null) {
            return null;
        }

        if (count >= str.length()) {
            return str;
        }
        
        return str.substring(0, str.length() - count);
    }

    /**
     * How much memory is available 
     * 
     * @return String, the amount of memory
     */
    public static String getFreeMemoryMb() {
    	long value = Runtime.getRuntime().freeMemory();
    	return value/1024000 + StringDecoder.decode("");
    }    
   
    /**
     * Convert the byte array's alphabet to lower case
     * 
     * @param byte []
     * @return byte []
     */
    public static byte[] toLowerAscii(byte[] sourceBytes) {
        if(sourceBytes == null) {
            return null;
        }
        int value = 32;
        byte[] targetBytes = new byte[sourceBytes.length];
        for (int i = 0; i < targetBytes.length; i++) {
            if(sourceBytes[i] >= 'A' && sourceBytes[i] <= 'Z') {
                targetBytes[i] = (byte)(sourceBytes[i]+value);    
            } else {
                targetBytes[i] = sourceBytes[i];     
            }
        }
        return targetBytes;
    }

	public static void openInBrowser(String strURL)  throws IOException, URISyntaxException {
		Desktop.getDesktop().browse(new URI(strURL));
	}
    
    public static void printSystemInfo(String description) {
        System.out.println(StringDecoder.decode("")+description+StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("")+FileUtils.totalMemoryMb());
        System.out.println(StringDecoder.decode("")+FileUtils.getUsedMemoryMb());
        System.out.println(StringDecoder.decode("")+FileUtils.maxMemoryMb());
    }

    /**
     * Get the desired number of bytes of data from the input stream. 
     * @param in InputStream
     * @param data byte[]
     * @return The number of bytes filled with information from the stream; -1 means the method failed 
     */
    public static int readBytes(InputStream in, byte[] data) {
        if (data == null || data.length == 0) {
            return -1;
        }
        
        InputStream stream = new BufferedInputStream(in);
        int count = 0;
        try {
            count = stream.read(data, 0, data.length);
            return count;
        } catch (IOException e) {
            LoggingFW.log(20000, BLANK, StringDecoder.decode("")+e.getMessage());
        }
        return -1;
    }
 
    public static byte[] serializeGzip(Object obj) throws IOException {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	GZIPOutputStream gzos = null;
    	ObjectOutputStream oos = null;
    	oos = new ObjectOutputStream(gzos = new GZIPOutputStream(baos));
    	oos.writeObject(obj);
    	oos.flush();
    	gzos.finish();
    	baos.close();
    	return baos.toByteArray();
    }
    
    public static String formatDate(long millis, boolean showTime) {
        try{
            SimpleDateFormat df = new SimpleDateFormat(showTime?StringDecoder.decode(""):StringDecoder.decode(""));
            return df.format(new Date(millis));   
        } catch (Exception e) {
            e.printStackTrace();
            return EMPTY;
        }
    }
    
    public static String formatDateTime2(long millis) {
        try{
            DateFormat df = DateFormat.getDateTimeInstance( DateFormat.SHORT , DateFormat.SHORT );
            return df.format(new Date(millis));   
        } catch (Exception e) {
            return EMPTY;
        }
    }

    /**
     * Copy the data from input stream to output stream.
     * 
     * @param in
     * @param out
     * @param progressListener notified every 100 blocks, may be null
     * @return long the number of bytes copied
     * @throws IOException
     */
    public static long copyStream(InputStream in, OutputStream out, ProgressListener progressListener) throws IOException {
        long ic = 0;
        byte[] buf = new byte[8192];

        int len = in.read(buf);
        if (len > 0) {
            ic += len;
        }
        long counter = 0;

        while (len != -1) {
            out.write(buf, 0, len);
            len = in.read(buf);

            if (len > 0) {
                ic += len;
            }
            counter ++;
            
            if (progressListener != null && counter % 100 == 0 ) {                
                progressListener.onProgress(-1, ic);
            }
        }

        return ic;
    }
   
    public static double getFreeMemoryPercent() {
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long used = totalMemory - freeMemory;
        long maxMemory = Runtime.getRuntime().maxMemory();
        long free = maxMemory - used;
        return 100 - (free * 100 / maxMemory);
    }
    
    public static String escapeString(String in, boolean keepAllAscii) {
        
        StringBuffer out = new StringBuffer(in.length());
        
        for (int offset = 0; offset < in.length();) {
            
            int codePoint = in.codePointAt(offset);
            
            if (    (   codePoint >= 'a' && codePoint <= 'z' ) /* abc */ || 
                    (   codePoint >= 'A' && codePoint <= 'Z' ) /* ABC */ || 
                    (   codePoint >= '0' && codePoint <= '9' ) /* 012 */ || 
                    (   codePoint == ' ') /* \s */ ||
                    (   codePoint == '\t') /* \t */ || 
                    (   codePoint == '\r') /* \r */ ||
                    (   codePoint == '\n') /* \n */ || 
                    (   codePoint == '\'') /* \' */ || 
                    (   codePoint == '\"') /* \" */ || 
                    (   keepAllAscii && codePoint < 128)) {
                
                out.append( in.charAt( offset) );
                
            } else {
                /* every other character is written as an escaped code point */ 
                out.append( StringDecoder.decode("") ).append(codePoint).append(StringDecoder.decode(""));
            }
            
            // Increment the loop based on whether the current character
            // is a surrogate pair or not.
            offset += Character.charCount(codePoint);
        }
        
        return out.toString();
    }    
    
    public static boolean writeLinesToFile(Collection<String> lines, File file ) {
    	return FileUtils.readLinesInto(lines, file, false);
    }
    
    public static int collectFiles(File folder, FilenameFilter filter, long start, long end, List<File> files){
        if (filter == null) {
            return 0;
        }
        if (folder == null || !folder.exists()) {
            return 0;
        }
        File[] child = folder.listFiles();
        if (child == null) {
            return 0;
        }
        for (File file : child) {
            if(file.isFile()) {
                if(filter.accept(file, file.getName()) && FileUtils.isModifiedBetween(file, start, end)) {
                    files.add(file);
                }
            }
            if(file.isDirectory()) {
                collectFiles(file, filter, start, end, files);
            }
        }
        return files.size();
    }   
    
    /**
     * Launch a Swing JFileChooser and return the selected files
     *
     * @param cmp Component parent of the dialog
     * @param dirName String directory name
     * @param filters String[] entries holding an extension and a description
     * @param filterNum int selection mode: 1 files, 2 directories, 3 both
     * @return File[] list of selected files
     */
    public static File[] chooseFiles(Component cmp, String dirName, String[] filters, int filterNum ){
        JFileChooser chooser = new JFileChooser();         // create a file chooser
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));

        // file, directory, both selectable
        if( NONE+1 == filterNum ){
        	chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        } else if( NONE+2 == filterNum ){
        	chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else if( NONE+3 == filterNum ){
        	chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        }
        if( filters != null )  {
            for(  int i=NONE; i<filters.length; i++ ){
                StringTokenizer st = new StringTokenizer(filters[i], StringDecoder.decode(""));
                final String ext  = st.nextToken();
                final String desc = st.nextToken();
                chooser.setFileFilter(new FileFilter() {                     // create a file filter
                    private String extension = ext;
                    private String description = desc;

                    @Override
                    public boolean accept(File pathname) {                   // accept method
                        if( pathname.isDirectory() == true ){
                            return true;
                        }
                        return ( pathname.getName().endsWith(extension) );
                    }

                    @Override
                    public String getDescription() {                         // get description of selection
                        return description;
                    }
                });
            }
        }

        String aDirectoryName = dirName;
        if( aDirectoryName == null || aDirectoryName.trim().length() == NONE ){
            if( cachedValue != null ){
                aDirectoryName = cachedValue;
            } else {
                aDirectoryName = System.getProperty( StringDecoder.decode("") );
            }
        }
        if (aDirectoryName != null && aDirectoryName.trim().length() > NONE) {
            chooser.setCurrentDirectory( new File(aDirectoryName) );
        }
        chooser.setMultiSelectionEnabled(true);
        int selected = chooser.showOpenDialog(cmp); 

        if( JFileChooser.APPROVE_OPTION == selected ){
            cachedValue = chooser.getSelectedFile().getPath();          
            return chooser.getSelectedFiles();
        }
        return null;  // cancel selected, return nothing
    }
    
    public static String[] getSupportedCipherSuites2() {
        SSLSocket socket = null;
        try {
            socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(); 
            return socket.getSupportedCipherSuites();
            
        } catch (IOException e) {
            LoggingFW.log(40000, BLANK, StringDecoder.decode("")+e.getMessage());
            return null;
        }
    }
    
    public static long parseDateMillis(String str, long defaultVal) {
        SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
         try{  
             Date d = sdf.parse(str);  
             return d.getTime();
         }
         catch (ParseException ex){  
             return defaultVal;  
         }
    }
 

    public static void copyFileWithReplacements(PrintWriter writer, String fileName, Hashtable<String,String> replacements) {
        int i = 0;
        FileReader reader = null;
        try {
            reader = new FileReader(fileName);
            BufferedReader in = new BufferedReader(reader);
            while ((fileName = in.readLine()) != null) {
                if(replacements == null) {
                    writer.println(fileName);
                } else {
                    writer.println(replaceVariables(fileName, replacements));    
                }
                i++;
                if (i > 10000) {
                    // Stop after 10000 lines
                    break;
                }
            }
            reader.close();
        } catch (FileNotFoundException e) {
            writer.println(e.toString());
            LoggingFW.logException(40000, BLANK, StringDecoder.decode(""), e);
        } catch (IOException e) {
            LoggingFW.logException(40000, BLANK, StringDecoder.decode(""), e);
            writer.println(e.toString());
        }
    }

    /**
     * Replaces characters that are not allowed in file names, or reverses that
     * replacement when encode is false.
     */
    public static String sanitizeFileName(String original, boolean encode){
        String rep_backslash = StringDecoder.decode("");
        String rep_slash = StringDecoder.decode(""); 
        String rep_percent = StringDecoder.decode("");
        String rep_colon = StringDecoder.decode(""); 
        String rep_asterisk = StringDecoder.decode(""); 
        String rep_question = StringDecoder.decode(""); 
        String rep_dbquote = StringDecoder.decode(""); 
        String rep_less = StringDecoder.decode(""); 
        String rep_more = StringDecoder.decode(""); 
        String rep_pipe = StringDecoder.decode(""); 

        if(original == null) {
            return null;
        } else if(encode) {
            StringBuffer sb = new StringBuffer();
            for(char c : original.toCharArray()) {
                if(c=='\\') {
                    sb.append(rep_backslash);
                } else if(c=='/') {
                    sb.append(rep_slash);
                } else if(c=='%') {
                    sb.append(rep_percent);    
                } else if(c==':') {
                    sb.append(rep_colon);    
                } else if(c=='*') {
                    sb.append(rep_asterisk);    
                } else if(c=='?') {
                    sb.append(rep_question);    
                } else if(c=='\"') {
                    sb.append(rep_dbquote);    
                } else if(c=='<') {
                    sb.append(rep_less);    
                } else if(c=='>') {
                    sb.append(rep_more);    
                } else if(c=='|') {
                    sb.append(rep_pipe);    
                } else {
                    sb.append(c);
                }    
            }
            return sb.toString();
        } else if (original.indexOf('%') == -1) {
            return original;
        } else {
            original = replaceWithAnother(original, rep_backslash, StringDecoder.decode(""));
            original = replaceWithAnother(original, rep_slash, "");
            original = replaceWithAnother(original, rep_percent, StringDecoder.decode(""));
            original = replaceWithAnother(original, rep_colon, StringDecoder.decode(""));
            original = replaceWithAnother(original, rep_asterisk, StringDecoder.decode(""));
            original = replaceWithAnother(original, rep_question, StringDecoder.decode(""));
            original = replaceWithAnother(original, rep_dbquote, "");
            original = replaceWithAnother(original, rep_less, StringDecoder.decode(""));
            original = replaceWithAnother(original, rep_more, StringDecoder.decode(""));
            original = replaceWithAnother(original, rep_pipe, StringDecoder.decode(""));
            
            return original;    
        }
    }    

    public static String decodeWithConfigured(String url) throws VelroniaException{
        int readTimeout = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));        
        return fetchUrlWithTimeout(url, readTimeout);
    }
    
    public static void setWaitCursor(Component component, boolean displayBusy) {
        if( displayBusy ) {
            component.setCursor( new Cursor(Cursor.WAIT_CURSOR));       
        } else {
            component.setCursor( new Cursor(Cursor.DEFAULT_CURSOR));   
        }
    }

    /**
     * Rollover calendar dates, string to string 
     * @param start first date
     * @param end last date
     * @return the dates from start to end, one per day
     */
    public static List<String> listDatesBetween(String start, String end) {
        long lStart = parseDateOrDefault(start, new Date()).getTime();
        long lEnd = parseDateOrDefault(end, new Date()).getTime();
        
        List<String> list = new ArrayList<String>();
        list.add(start);
        
        if (lEnd <= lStart) {
            return list;
        }
        for (int i=1; i<100000000; i++ ) {
            lStart += 86400000;
            Date rolledDate = new Date(lStart);
            String rolledDateStr = formatDateCompact(rolledDate);
            list.add(rolledDateStr);
            if (rolledDateStr.equals(end)) {
                return list;
            }
        }
        return list;
    }    
    
    public static String getUsedMemoryMb() {
        long value = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
        return value/1024000 + StringDecoder.decode("");
    }

    public static String stripNonAlphanumeric(String in) {
        StringBuffer out = new StringBuffer(512);
        char[] chars = in.toCharArray();
        for (int i=0; i<in.length(); i++) {
            if(    (   chars[i] >= '0' && chars[i] <= '9' ) /* 012 */
                || (   chars[i] >= 'a' && chars[i] <= 'z' ) /* abc */ 
                || (   chars[i] >= 'A' && chars[i] <= 'Z' ) /* ABC */ )
            {
               out.append(chars[i]);
            }
            else 
            {
               out.append("");
            }
        }
        return out.toString();
    }
}
