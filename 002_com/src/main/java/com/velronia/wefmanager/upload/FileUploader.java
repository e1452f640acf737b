/*
 * Sends files to a remote service over HttpClient and reads XmlResponse status codes back.
 * uploadFile asks the service, in one request, to take a file by name. uploadChunks streams the
 * file body with one connection per chunk, each carrying a binary header and an optional digest,
 * and retries or gives up according to the status code. buildParams makes the request map that
 * uploadFile and listFiles extend, and getChunkSize feeds both countChunks and the per-chunk
 * offsets so the two stay in step.
 */
package com.velronia.wefmanager.upload;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.StreamIo;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.wefmanager.client.XmlResponse;
import com.velronia.wefmanager.client.FileEntry;
import com.velronia.wefmanager.client.AuthTicket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class FileUploader {
    
	
	/**
	 * Passed as the empty third argument to fetchString and as the source in debug logs.
	 */
	private static final String EMPTY_TEXT = "";

    /**
     * Returns true only when the service answers with status 12. Any other status or an
     * IOException is logged and yields false, while other exceptions propagate.
     */
    public boolean uploadFile(File localFile, String url, String productCode, String folderPath, String uploadServ) {
    	
    	// It is possible that the folder path is incorrect, in which case let us fix it
    	if (folderPath.endsWith(localFile.getName())) {
    		// Strips the file name and one separator character. For example, "docs/report.txt"
    		// with name "report.txt" gives 15 - (10 + 1) = 4, leaving "docs".
    		folderPath = folderPath.substring(0, folderPath.length() - (localFile.getName().length() + 1));
    	}
    	
    	HttpClient connector = new HttpClient(uploadServ);
    	// Directive 12 with useToken false, so the null ticket is never read.
    	Map params = this.buildParams(12, false, null);
    	
    	params.put(StringDecoder.decode(""), productCode + StringDecoder.decode(""));
        params.put(StringDecoder.decode(""), folderPath);
        params.put(StringDecoder.decode(""), localFile.getName());
        String response;
		try {
			
			response = connector.fetchString(url, params, EMPTY_TEXT);
			LoggingFW.log(10000, EMPTY_TEXT, response);
	        XmlResponse xmlResp = new XmlResponse(response);
	        if (xmlResp.getStatusCode() == 12)
	            return true;
	        
	        LoggingFW.log(40000, this, StringDecoder.decode("") + xmlResp.getPayload()); 
	        
		} catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("")  + e.getMessage());
		}
        return false;
    }

    /**
     * Returns true when every chunk is sent, when the user aborts, or when a rejection is recorded
     * in badFiles. Returns false if the chunk count overflows, on a hard rejection, on status 2,
     * or on any IOException. Only bytes from startPoint to the end are sent.
     */
    public boolean uploadChunks(UploadControl eventHandler, File localFile, String url, String folderPath, long startPoint,
    		StringBuffer badFiles, String uploadServ, boolean wantChecksum) {

        final long FILE_SIZE = localFile.length();
        int chunkCoun = countChunks(localFile, startPoint);
        long chunkSize;
        int readsRequired = 0;
        
        long transactionSize = FILE_SIZE;
		// Only a positive startPoint shortens the transfer, and countChunks applies the same rule,
		// so its count matches transactionSize.
		if (startPoint > 0) { // If it is an existing file, then there is a resume point.
			transactionSize = transactionSize - startPoint;	
		}

        // countChunks returns -1 only when the count does not fit in an int.
        if (chunkCoun < 0)  {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return false;
        }

        // Upload file in chunks
        for (int i = 0; i < chunkCoun; i++) {
        	
        	// Check if the upload has been aborted or not
        	if (eventHandler.isUploadAborted()) {	
        		return true; 
        	}
        	
            // Each chunk, retries included, gets a fresh HttpClient and connection.
            HttpClient connector = new HttpClient(uploadServ);
            HttpURLConnection huc;
            OutputStream out;
            try {
            	chunkSize = getChunkSize();
            	int dsize = (int) chunkSize;
            	// The last chunk carries the remainder. For 2,500,000 bytes at 1,048,576 per chunk
            	// there are 3 chunks, and the last holds 2,500,000 - 2 × 1,048,576 = 402,848
            	// bytes.
            	if (i == chunkCoun - 1) { // If the last chunk then calculate the trailer size
            		dsize = (int) (transactionSize - (int)chunkSize * i);
            	}

                huc = connector.openConnection2(url, 1);

                // Initiate a file upload...
                out = huc.getOutputStream();
                // The header order is fixed: format 2 with a digest or 1 without, then the 1-based
                // chunk number, the chunk total, the data size and the folder path.
                StreamIo.writeInt(out, wantChecksum ? 2 : 1);
                StreamIo.writeInt(out, i + 1);
                StreamIo.writeInt(out, chunkCoun);
                StreamIo.writeInt(out, dsize);
                
                StreamIo.writeString(out, folderPath);
                // Offsets start from the resume point. For example, startPoint 500,000 makes i = 1
                // start at 1,548,576, and getChunkSize is read again here, so it must match the
                // value countChunks used.
                long start = i * getChunkSize() + startPoint;
                
                // Calculating checksum
                if (wantChecksum) {	
                    // The chunk is read into memory only to compute the hex digest, which is sent
                    // ahead of the bytes. The bytes are then read from the file a second time.
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream(dsize);
                    FileUtil2.copyRange(localFile, baos, start, start + dsize, null); // Read, but don't write
                    String md5 = HashUtil.toHex( HashUtil.digestBytes(baos.toByteArray()));
                    StreamIo.writeString(out, md5);
                    
                    LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode("") + md5+ StringDecoder.decode("") + (i+1));
                }
                // eventHandler, being a CopyProgressListener, is handed to the copy as its
                // listener.
                long copied = FileUtils.copyFileRange(localFile, out, start, start + dsize, eventHandler);
                LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode("") + copied + StringDecoder.decode(""));
                String response = FileUtils.readAll(huc.getInputStream());
                
                XmlResponse xmlResp = new XmlResponse(response);
                // Status -4 is a rejection. A message with the checked prefix marks the file bad,
                // appending its text from index 4 on, and returns true so the caller goes on. Any
                // other message ends the upload with false.
                if (xmlResp.getStatusCode() == -4) {
                	String mesg = xmlResp.getStatusMessage();
                    LoggingFW.log(40000, this, StringDecoder.decode("") + localFile.getAbsolutePath() + "" + mesg);
                    if (mesg.startsWith(StringDecoder.decode(""))) {
                    	
                    	badFiles.append(localFile.getAbsolutePath()).append(StringDecoder.decode("")).append(mesg.substring(4)).append("\r\n");
                    	return true;
                    	
                    } else {
                    	out.close();
                    	return false;
                    }
                    
                } else if (xmlResp.getStatusCode() == 2) {
                	String mesg = xmlResp.getStatusMessage();
                    LoggingFW.log(40000, this, StringDecoder.decode("") + localFile.getAbsolutePath() + "" +  mesg);
                    out.close();
                	return false;
                	
                } else if (xmlResp.getStatusCode() == 11) {
                    // Status 11 accepts the chunk and resets the retry counter for the next chunk.
                    LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode("") + (i + 1) + StringDecoder.decode(""));
                    readsRequired = 0;
                } else if (xmlResp.getStatusCode() == -8) {
                    LoggingFW.log(10000, this, StringDecoder.decode(""));
                    // Status -8 resends the same chunk by stepping i back, at most 5 times in a
                    // row, after which the loop moves on to the next chunk.
                    if (readsRequired < 5) { // Repeat 5 times for fault chunk transfer
                    	readsRequired++;
                    	i--;
                    }
                } else {
                    // Other statuses are logged as warnings, and the loop continues with the next
                    // chunk.
                    LoggingFW.log(20000, this, StringDecoder.decode("") + xmlResp.getStatusCode());
                }
                out.flush();
                out.close();
                
            } catch (IOException e) {
                LoggingFW.log(40000, this, e.getMessage());
                return false;
            }
        }
        return true;
    }

	/**
	 * Ceiling division of the bytes after startPoint by the chunk size. For example, 2,000,000
	 * bytes at 1,048,576 gives 1, plus 1 for the remainder, for 2 chunks. An empty remainder gives
	 * 0 chunks, so uploadChunks sends nothing and returns true.
	 */
	private int countChunks(File lfile, long startPoint) {

		long size = getChunkSize();
		long transactionSize = lfile.length();
		if (startPoint > 0) { // If it is an existing file, then there is a resume point.
		    transactionSize = transactionSize - startPoint;	
		}
		long result = transactionSize / size;
		
		// A partial last chunk counts as one more chunk
		if (transactionSize % size > 0) {
		    result++;
		}
		
		if (result > Integer.MAX_VALUE) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return -1;
		}
		return (int) result;		
		
	}

    /**
     * Builds a HashMap holding a fixed entry and the directive as text. Session fields are added
     * only when useToken is true, which then needs a non-null auth.
     */
    public Map<String, String> buildParams(int directive, boolean useToken, AuthTicket auth) {
        Map result = new HashMap();
        if (useToken) {
            result.put(StringDecoder.decode(""), auth.getHostName());
            result.put("", auth.getSessionToken());
        }
        result.put(StringDecoder.decode(""), StringDecoder.decode(""));
        result.put(StringDecoder.decode(""), directive + "");
        return result;
    }    

    /**
     * Returns null for a null or empty folder and the entries when the service answers status 4.
     * Otherwise it throws VelroniaException carrying the status code, and an IOException from the
     * fetch propagates.
     */
    public List<FileEntry> listFiles(AuthTicket auth, String hostName, String folderPath, String criterion, String scope)
            throws IOException, VelroniaException {
    	
        if (folderPath == null || folderPath.length() == 0) {
            return null;
        }
        
        HttpClient connector = new HttpClient(hostName);
        // useToken is false, so auth only supplies the base URL below.
        Map params = this.buildParams(4, false, auth);
        
        params.put(StringDecoder.decode(""), folderPath + StringDecoder.decode(""));
        params.put(StringDecoder.decode(""), criterion == null? EMPTY_TEXT : criterion);
        params.put(StringDecoder.decode(""), scope == null? EMPTY_TEXT : scope);
        
        String response;
	        
		response = connector.fetchString(auth.getBaseUrlString(true), params, EMPTY_TEXT);
	    LoggingFW.log(10000, EMPTY_TEXT, response);
    
        XmlResponse xmlResp = new XmlResponse(response);
        if (xmlResp.getStatusCode() == 4)
			return xmlResp.getFileInfos();

		throw new VelroniaException(StringDecoder.decode("") , xmlResp.getStatusCode());
    }

	/**
	 * The size comes from a system property, with 1048576 (1 MiB) passed to readSizeProperty
	 * alongside it. countChunks and uploadChunks both call this, so the property must not change
	 * during an upload.
	 */
	private long getChunkSize() {
		String size = System.getProperty(StringDecoder.decode(""),
				StringDecoder.decode(""));
		return FileUtil2.readSizeProperty(size,
				1048576);
	}
}
