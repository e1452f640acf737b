/*
 * Stores a file inside a cache file as a block of header lines followed by the file's contents,
 * optionally gzip-compressed, and later restores it. writeCacheFile calls buildHeader to record
 * the source's Base64-encoded absolute path, modification time, length and a compression flag. It
 * writes those lines as plain text, then copies the contents, through a GZIPOutputStream when
 * compression applies. readCachedHeaders parses the headers with readHeaders, decodes the stored
 * path and streams the rest of the cache file back to it, unzipped if flagged. The instance's
 * startTime is shared state: the constructor sets it, loadTimestamp replaces it from a cache
 * file's name, and getHeaderValue builds names from it.
 */
package com.velronia.archive;

import com.velronia.x.cache.CacheHeaders;
import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import com.velronia.x.exception.ProcessingException;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class MetadataArchive implements CacheHeaders {
    /**
     * Milliseconds taken at construction; loadTimestamp overwrites it with the value parsed from a
     * cache file name, or with -1 when parsing fails.
     */
    protected long startTime;
    /**
     * Static, so it is shared by every instance; it is assigned in the static block, required as
     * the cache file's extension and appended to generated names.
     */
    protected static String tag;
    /**
     * Extensions whose contents are stored uncompressed, filled once by the static block.
     */
    protected static Set<String> excludedNames = new HashSet<String>();

    public MetadataArchive() {
        super();
        startTime = System.currentTimeMillis();
    }

    /**
     * When isCompressionEnabled is false, this answers true without looking at the extension.
     */
    protected boolean isCompressible(String fileName) {
        if (!isCompressionEnabled())
            return true;

        // A null extension or one shorter than two characters skips the lookup, so such names
        // count as compressible.
        String extn = FileUtils.getExtension(fileName, true);
        if (extn != null && extn.length() >= 2) {
            if (excludedNames.contains(extn))
                return false;
        }
        return true;
    }

    /**
     * Reads the headers of a cached file, restores the original file to the location stored
     * in those headers and returns the headers. The timestamp is taken from the cached file's name.
     */
    @SuppressWarnings("resource")
    @Override
    public Map<String, String> readCachedHeaders(File cacheFile) throws ProcessingException {
        // A null or missing cache file fails with code 104, and a wrong extension fails with code
        // 105, before any stream is opened.
        if (cacheFile == null) {
            throw new ProcessingException(StringDecoder.decode(""), 104);
        }
        if (!cacheFile.exists()) {
            throw new ProcessingException(StringDecoder.decode("") + cacheFile.getAbsolutePath(), 104);
        }

        if (!FileUtils.getExtension(cacheFile.getName(),  true).equals(tag)) {
            throw new ProcessingException(StringDecoder.decode("") + cacheFile.getName() + StringDecoder.decode(""), 105);
        }

        InputStream in = null;
        Map<String, String> map = null;
        try {
            // Get the timestamp from file name
            loadTimestamp(cacheFile.getName());

            // Create reader around the file
            in = new BufferedInputStream(new FileInputStream(cacheFile));

            // Read the headers
            map = readHeaders(in);

            // The headers read into origLocn, origDate and state are required, and a missing one
            // fails with code 105; comprs is optional.
            String			origLocn = map.get("");
            String			origDate = map.get("");
            String			state    = map.get("");
            String			comprs   = map.get("");
            // Compression is assumed only when the flag header is present and matches the decoded
            // marker ignoring case; otherwise the body is copied as is.
            boolean			compressed = comprs != null && comprs.equalsIgnoreCase(StringDecoder.decode(""));
            if (origLocn == null || origDate == null || state == null) {
                throw new ProcessingException(StringDecoder.decode(""), 105);
            }

            // The state header holds the expected byte length; an unparsable value becomes -1 and
            // is rejected just below, while an unparsable date stays -1 and only skips restoring
            // the date.
            long size = FileUtils.parseLong(state, -1);
            long date = FileUtils.parseLong(origDate, -1);

            if (size == -1) {
                throw new ProcessingException(StringDecoder.decode(""), 105);
            }

            // Restore to the original location
            String loc = new String(Base64Files.decode(origLocn.toCharArray()), StandardCharsets.UTF_8);
            File restored = null;
            // The path is Base64 over UTF-8 bytes, the inverse of the encoding in buildHeader.
            restored = new File(loc);
            // An existing file at the stored location is never overwritten; the restore fails with
            // code 100.
            if (restored.exists()) {
                throw new ProcessingException(StringDecoder.decode("") + loc, 100);
            }

            // Prepare the zip input stream
            if(compressed) {
                in = new GZIPInputStream(in);
            }

            // readHeaders has already consumed the header block from this same stream, so what is
            // copied here is the body, decompressed when the gzip wrapper was installed.
            if (!FileUtils.writeToFile(restored, in)) {
                throw new ProcessingException(StringDecoder.decode(""), 103);
            }
            if (!restored.exists()) {
                throw new ProcessingException(StringDecoder.decode(""), 103);
            }
            // A length mismatch is only logged: for example, a header of 2048 and a restored file
            // of 2000 bytes logs a warning, and the map is still returned.
            if (restored.length() != size) {
                Logger2.log(30000, this, StringDecoder.decode("") + restored.getAbsolutePath() + StringDecoder.decode("") + StringDecoder.decode("") + size + StringDecoder.decode("") + restored.length());
            }
            
            // Restore the original modification date
            if (date > 0) {
                // Only a positive date is applied; a -1 from an unparsable header is logged
                // instead.
                restored.setLastModified(date);
            }
            else {
                Logger2.log(30000, this, StringDecoder.decode("") + restored.getAbsolutePath() + StringDecoder.decode("") + origDate + StringDecoder.decode(""));
            }
        }
        catch(IOException ex) {
            // Only IOException is translated to code 103; ProcessingExceptions raised inside the
            // try pass through unchanged.
            throw new ProcessingException(StringDecoder.decode(""), 103);
        }
        finally {
            // in may be the gzip wrapper by now, so closing it also closes the buffered and file
            // streams; a close failure is only logged.
            try {
                if (in != null)
                    in.close();
            }
            catch(IOException ex) {
                Logger2.log(40000, this, StringDecoder.decode("") + cacheFile.getAbsolutePath() + StringDecoder.decode("") + ex.getMessage());
            }
        }
        // The returned map still contains the path, date, size and flag headers exactly as read.
        return map;
    }

    /**
     * Builds a name from the timestamp, a generated part and the tag.
     */
    @Override
    public String getHeaderValue(File converted) {
        // Concatenates startTime, five characters from FileUtils.generateSuffix and tag; for
        // example, startTime 12345 gives "12345", then the five characters, then the tag. After a
        // failed loadTimestamp the name starts with -1.
        return startTime + "" + FileUtils.generateSuffix(5) + tag;
    }

    /**
     * Writes the headers and the contents of a file to the cache file; the contents are
     * compressed if requested and the file's extension allows it.
     *
     * @return  always 0
     */
    @SuppressWarnings("resource")
    @Override
    public long writeCacheFile(File in, Map<String, String> metadata, File out, boolean compression) throws ProcessingException {
        // A null or missing source fails with code 104; out is not checked before it is opened.
        if (in == null) {
            throw new ProcessingException(StringDecoder.decode(""), 104);
        }
        if (!in.exists()) {
            throw new ProcessingException(StringDecoder.decode("") + in.getAbsolutePath(), 104);
        }

        // The file may not be compressible even if compression is turned 'on'
        compression = (compression && isCompressible(in.getName()));

        // The header is built after the compressibility check, so its flag matches how the body is
        // written. buildHeader also adds its entries to the caller's metadata map when one is
        // given.
        String header = buildHeader(in, metadata, compression);

        OutputStream os = null;

        // The header bytes go out before the gzip wrapper is installed, so only the body is
        // compressed and readers can parse the headers directly; getBytes uses the platform
        // default charset.
        try
        {
            // Open the output stream
            os = new BufferedOutputStream(new FileOutputStream(out));

            // Write the header line (in plain text)
            os.write(header.getBytes());

            // Compress the contents if requested
            if (compression)
                os = new GZIPOutputStream(os);

            // Copy the file contents
            FileUtils.copyToStream(in, os); 

            // The finally block runs after this value is chosen, and a failure while closing (for
            // example, when gzip finishes its trailer) is only logged and leaves the result at 0.
            return 0;
        }
        catch(IOException ex) {
            // Copy and write failures become code 103 with the I/O message appended.
            throw new ProcessingException(StringDecoder.decode("") + ex.getMessage(), 103);
        }
        finally {
            // Closing the outermost stream also closes the wrapped ones
            try {
                // os refers to the outermost stream after the reassignment, so one close finishes
                // the gzip data and then the buffered and file streams.
                if (os != null)
                    os.close();
            }
            catch(IOException ex) {
                Logger2.log(40000, this, StringDecoder.decode("") + ex.getMessage());
            }
        }
    }

    /**
     * Reuses the given map, replacing any existing values for the four bookkeeping keys; a null
     * map is replaced by a new one.
     */
    String buildHeader(File in, Map<String, String> metadata, boolean compression) {
        StringBuffer header = new StringBuffer();
        // Encoding the UTF-8 path bytes as Base64 keeps non-ASCII paths intact; readCachedHeaders
        // reverses it.
        byte[] bytes = Base64Files.encode(in.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        String tmp = new String(bytes);

        if (metadata == null)
            metadata = new HashMap<String, String>();

        metadata.put("", compression ? StringDecoder.decode("") : "");
        metadata.put("", tmp);
        // The modification time in milliseconds and the length in bytes are stored as decimal
        // strings and are read back as date and size.
        metadata.put("", String.valueOf(in.lastModified()));
        metadata.put("", String.valueOf(in.length()));

        // Add the headers to the buffer
        InternetHeaders headers = new InternetHeaders();
        // HashMap order decides the header order, so the order is not fixed; readHeaders builds a
        // map and does not depend on it.
        for(String key: metadata.keySet()) {
            String value = metadata.get(key);            
            headers.addHeader(key, value);
        }
        // Each header line ends with CRLF, and the extra CRLF after the loop forms the blank line
        // that ends the header block for InternetHeaders.
        for(Enumeration<?> e=headers.getAllHeaderLines(); e.hasMoreElements();) {
            header.append((String)e.nextElement()).append("\r\n");
        }
        // Separator
        header.append("\r\n");
        return header.toString();
    }

    /**
     * Reads the headers at the start of the given file and takes the timestamp from its name.
     */
    @Override
    public Map<String, String> readFileHeaders(File in) throws ProcessingException {
        InputStream is = null;
        Map<String,String> map;
        try {
            is = new BufferedInputStream(new FileInputStream(in));
            // Only the header block is parsed; the body is left unread.
            map = readHeaders(is);
            // The timestamp is loaded only after the headers parse, so a code 105 failure leaves
            // startTime unchanged.
            loadTimestamp(in.getName());
        }
        catch(FileNotFoundException ex) {
            // Only a missing file is translated, to code 101; a ProcessingException from
            // readHeaders propagates after the stream is closed.
            throw new ProcessingException(StringDecoder.decode("") + in.getAbsolutePath() + StringDecoder.decode(""), 101);
        }
        finally {
            try {
                if (is != null)
                    is.close();
            }
            catch(IOException ex) {
                Logger2.log(40000, this, StringDecoder.decode("") + in.getAbsolutePath());
            }
        }
        return map;
    }
    
    /**
     * Reads timestamp from the name of the provided converted file.
     *
     * @param name Name of the conversion cache file from which the timestamp is read.
     * @return true if the timestamp was read
     */
    protected boolean loadTimestamp(String name) {
        try {
            // On success startTime holds the parsed value. On ProcessingException the name is
            // logged, startTime becomes -1 and false is returned, which readCachedHeaders and
            // readFileHeaders do not check.
            startTime = FileUtils.parseTimestamp(name);
            return true;
        }
        catch(ProcessingException ex) {
            Logger2.log(40000, this, StringDecoder.decode("") + name);
            startTime = -1;
        }
        return false;
    }

    public void setTimestamp(long ts) {
        startTime = ts;
    }

    public long getTimestamp(){
        return startTime;
    }

    @Override
    public Map<String, String> readHeaders(InputStream is) throws ProcessingException {

        try {
            // InternetHeaders reads header lines from the stream up to the blank separator line.
            InternetHeaders headers = new InternetHeaders(is);
            Map<String, String> table = new HashMap<String, String>();
            for (Enumeration<?> e=headers.getAllHeaders(); e.hasMoreElements();) {
                Header header = (Header)e.nextElement();
                String key = header.getName();
                String value = header.getValue();
                // If a name repeats, the later value replaces the earlier one, so only the last
                // occurrence survives.
                table.put(key, value);
            }
            return table;
        }
        catch(MessagingException ex) {
            // Unparsable headers fail with code 105.
            throw new ProcessingException(StringDecoder.decode(""), 105);
        }
    }

    /**
     * Subclasses can override this; returning false makes isCompressible accept every name.
     */
    protected boolean isCompressionEnabled() { return true; }

    public static String getTag() { return tag; }

    static {

        tag = "";
        
        String path = null;
        String f = StringDecoder.decode("");
        // When the system property named by f is set, its parsed list is used instead of the ten
        // built-in extensions; otherwise the built-in entries are added. Entries only take effect
        // if they match what FileUtils.getExtension returns.
        if ((path = System.getProperty(f)) != null) {
            // Set of known extensions that should not be compressed
            excludedNames.addAll(FileUtils.parseList(path));
        }
        else {
            excludedNames.add(StringDecoder.decode(""));
            excludedNames.add(StringDecoder.decode(""));
            excludedNames.add(StringDecoder.decode(""));
            excludedNames.add(StringDecoder.decode(""));
            excludedNames.add(StringDecoder.decode(""));
            excludedNames.add(StringDecoder.decode(""));
            excludedNames.add(StringDecoder.decode(""));
            excludedNames.add(StringDecoder.decode(""));
            excludedNames.add(StringDecoder.decode(""));
            excludedNames.add(StringDecoder.decode(""));
        }
    }

}
