/*
 * Sends a named resource to an ICAP server for scanning and turns the server's verdict into a
 * result or a ContentBlockedException. getOptions runs an OPTIONS exchange once and caches the
 * server's preview size, 204 support and modes in serverConfig; a failure clears the cache so the
 * next call asks again. getHeaders validates the input, makes sure the options are cached, opens a
 * connection and hands it to doRespMod. doRespMod sends encapsulated HTTP headers, a preview chunk
 * and, after a 100 reply, the remaining chunks, then digests the request and any returned body.
 * getHeaders then checks the marker headers that doRespMod adds and deletes the temporary body
 * file.
 */
package com.velronia.icapclient.impl;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.icapclient.IcapClient;
import com.velronia.icapclient.dto.ICAPCachedResponse;
import com.velronia.icapclient.dto.ICAPHeaderInformation;
import com.velronia.icapclient.dto.ICAPMode;
import com.velronia.icapclient.dto.ICAPRequestInformation;
import com.velronia.icapclient.dto.ICAPResource;
import com.velronia.icapclient.dto.ICAPServiceInformation;
import com.velronia.icapclient.exception.ContentBlockedException;
import com.velronia.icapclient.impl.dto.ICAPRemoteServiceConfigurationImpl;
import com.velronia.icapclient.resolver.ResolverChain;
import com.velronia.icapclient.util.IoUtils;

import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One instance keeps the server address in serviceInfo and the cached OPTIONS result in
 * serverConfig, which every RESPMOD exchange reads for the preview size and 204 support.
 */
public class ICAPClientImpl implements IcapClient {
	/**
	 * The same algorithm digests the bytes sent and the bytes returned, so the two digests can be
	 * compared to detect an unchanged body.
	 */
	private String digestAlgorithm = "SHA-256";
	/**
	 * 8*1024 = 8192 bytes; used as the read size for response headers and as the largest chunk
	 * sent after the preview.
	 */
	private int bufferSize = 8*1024;
    private ICAPServiceInformation serviceInfo;
    private static final String LOG_TAG = "ICAPClientImpl";
    private static final String EMPTY = "";
    private static final String DOUBLE_CRLF = "\r\n\r\n";
    private static final String CRLF = "\r\n";
    
    
    /**
    * Provide parameters to this {@link IcapClient} for communicating with an
    * ICAP server
    * 
    * @param serviceInfo Server's connection information
    * @param serviceConfig {@link ICAPCachedResponse} response from the server
    */
	public ICAPClientImpl(final ICAPServiceInformation serviceInfo, final ICAPCachedResponse serviceConfig) {
		// A non-null serviceConfig is returned as is by getOptions, so no OPTIONS round trip is
		// made until an IOException there resets it.
		this.serviceInfo = serviceInfo;
		this.serverConfig = serviceConfig;
	}
	
    @Override
	public ICAPHeaderInformation getHeaders(final ICAPMode mode, final ICAPResource resource) throws IOException, ContentBlockedException {
    	// Delegates with a default ICAPRequestInformation, so request defaults such as the API
    	// version and user agent come from that class.
    	return getHeaders(mode, new ICAPRequestInformation(), resource);
    }

    /**
     * Cache of the server's OPTIONS answer; null means the next getOptions contacts the server.
     * The stored Instant is not checked for age anywhere in this class.
     */
    private ICAPCachedResponse serverConfig;

    /**
     * Only null is rejected here; the request's fields are not checked.
     */
    protected void checkRequestInfo(final ICAPRequestInformation input) throws IOException {
    	if (input == null)
    		throw new IOException(StringDecoder.decode(EMPTY));
    }
    
	@Override
	public ICAPCachedResponse getOptions(final ICAPRequestInformation request) throws IOException {
		// A cached answer wins even before the request is checked, so a null request is accepted
		// while the cache is set.
		if (serverConfig != null)
			return serverConfig;
		
		checkRequestInfo(request);

		// With an empty mode and a null source request, the id varies only with the current
		// instant.
		final String transId = buildTransactionId(StringDecoder.decode(EMPTY), null);
		final String serviceName = serviceInfo.getServiceNameReqMode();
		// try-with-resources closes the connection on every path, including the early returns and
		// exceptions below.
		try (final IcapConnection connection = new IcapConnection(transId, serviceInfo.getHostName(), serviceInfo.getServicePort(), serviceName);) {
			 final StringBuilder optionsText = new StringBuilder(StringDecoder.decode(""));
			 optionsText.append(serviceInfo.getHostName()) // hostname (part of request line)
			 	 .append(EMPTY).append(serviceName).append(StringDecoder.decode("")).append(request.getApiVersion()) // Request line
			 	 .append(CRLF) 
			 	 // request headers
			 	 .append(StringDecoder.decode("")).append(serviceInfo.getHostName()).append(CRLF)
			 	 .append(StringDecoder.decode("")).append(request.getUserAgent()) 
			 	 .append(CRLF)
			 	 .append("Encapsulated").append(StringDecoder.decode("")).append(CRLF)
			 	 .append(CRLF); // ** END of HEADER **
			 // The flush pushes the whole header block out before readResponse blocks waiting for
			 // the reply.
			 connection.write(optionsText.toString());
			 connection.flush();

			 // Now read the response
			 final ICAPHeaderInformation response = connection.readResponse(transId, DOUBLE_CRLF, bufferSize);
			 // Any status but 200 becomes an IOException, which the catch below turns into a cache
			 // reset.
			 if (response.getStatus() != 200)
				 throw new IOException(StringDecoder.decode("") + response.getStatus());
			 
			 // Parse ICAP response
			 int previewSize = FileUtils.parseIntOrDefault(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 100*1024*1024);
			 // Only the first Preview value counts; a non-numeric value is logged at level 30000
			 // and the earlier size is kept.
			 if (response.containsHeader("Preview")) {
				 final List<String> values = response.getHeaderValues("Preview");
				 if (values != null && values.size() > 0) {
					 try {
						 previewSize = Integer.parseInt(values.get(0));
						 LoggingFW.log(10000, LOG_TAG, transId + StringDecoder.decode("")+ previewSize);
					 } catch (final NumberFormatException exception) {
						 LoggingFW.log(30000, LOG_TAG, transId + StringDecoder.decode("") + values.get(0) + StringDecoder.decode("") + exception.getMessage());
					 }
				 }
			 }
			 
			 // Parse ICAP response
			 boolean allow204 = false;
			 // allow204 becomes true only when the first Allow value equals a fixed token,
			 // ignoring case.
			 if (response.containsHeader("Allow")) {
				 final List<String> values = response.getHeaderValues("Allow");
				 if (values != null && values.size() > 0)
					 allow204 = Boolean.valueOf(values.get(0).equalsIgnoreCase(StringDecoder.decode("")));
			 }

			 LoggingFW.log(10000, LOG_TAG, transId + StringDecoder.decode("")+ response.getStatus() + EMPTY + response.getMessage() + StringDecoder.decode("") + StringDecoder.decode("") + allow204 + EMPTY + StringDecoder.decode("") + response.getHeaderValues(StringDecoder.decode("")));
			 // Each value of this header is trimmed and mapped with ICAPMode.valueOf, keeping the
			 // order the server listed them.
			 final List<String> value = response.getHeaderValues(StringDecoder.decode(""));
			 final ICAPMode opModes[] = new ICAPMode[value.size()];
			 int index = 0;
			 for (final String mode : value)
				 opModes[index++] = ICAPMode.valueOf(mode.trim());
			 // The new configuration is stamped with the current instant and becomes the cache
			 // used by later RESPMOD calls.
			 serverConfig = new ICAPRemoteServiceConfigurationImpl(Instant.now(), opModes, previewSize, allow204);
			 return serverConfig;
		} catch (final IOException exception) {
			// Reset cache, next time attempt to contact the server again
			serverConfig = null;
			// The exception is rethrown unchanged after the cache is cleared.
			throw exception; 
		}
	}


	@Override
	public ICAPCachedResponse getOptions() throws IOException {
		// Same as getOptions with a default ICAPRequestInformation.
		return getOptions(new ICAPRequestInformation());
	}
    
	/**
	 * Expects serverConfig to be set and the resource validated, as getHeaders ensures. Returns
	 * the ICAP response headers; for a final 200 the body is written to savedResponse and digest
	 * marker headers are added.
	 */
	protected ICAPHeaderInformation doRespMod(final String transId, final IcapConnection connection, final ICAPRequestInformation request, final ICAPResource resource, final File savedResponse) throws IOException, ContentBlockedException {
         final StringBuilder content = new StringBuilder(StringDecoder.decode(EMPTY));
         // Add HTTP headers (which are Encapsulated along with the request)
         content.append(URLEncoder.encode(resource.getResourceName().trim(), StandardCharsets.UTF_8.name())).append(StringDecoder.decode(""))
         	 .append(CRLF)
         	 .append(StringDecoder.decode("")).append(serviceInfo.getHostName())
         	 .append(CRLF)
         	 .append(CRLF);

         // Snapshot taken before more text is appended; its length is the offset of the next
         // encapsulated section.
         final String httpHeaders = content.toString();
         // Add HTTP headers (which are Encapsulated along with the request data)
         content.append(StringDecoder.decode("")).append(CRLF)
         	 .append("Transfer-Encoding").append(StringDecoder.decode("")).append(CRLF)
         	 .append("Content-Length").append(StringDecoder.decode("")).append(resource.getResourceLength())
         	 .append(CRLF)
         	 .append(CRLF);
         // Holds httpHeaders plus the second header block, so its length is the offset where the
         // encapsulated body starts.
         final String httpResponseData = content.toString();
         
         // Preview size is clamped to the resource. Example: server preview 4096 and a 1000-byte
         // resource give serverPreviewSize 1000 and no preview header, so the whole body goes in
         // one chunk. A 10000-byte resource keeps 4096 and sends the rest after a 100 reply.
         int serverPreviewSize = serverConfig.getServerPreviewSize();
         boolean isPreviewIndicatorNeeded = true;
         if (resource.getResourceLength() < serverPreviewSize) {
        	 serverPreviewSize = (int)resource.getResourceLength();
        	 isPreviewIndicatorNeeded = false;
         }
         
         final String serviceName = serviceInfo.getServiceNameRespMode();
         // Step 1 - Build ICAP request data now
         content.setLength(0);
         // The request line uses RESPMOD and the RESPMOD service name, whatever mode the caller
         // gave getHeaders.
         content.append(ICAPMode.RESPMOD.name())
         	 .append(StringDecoder.decode("")).append(serviceInfo.getHostName()).append(EMPTY).append(serviceName).append(StringDecoder.decode("")).append(request.getApiVersion())  // Request line
         	 .append(CRLF) 
         	 // Request headers
         	 .append(StringDecoder.decode("")).append(serviceInfo.getHostName())
         	 .append(CRLF)
         	 .append(StringDecoder.decode("")).append(CRLF)
         	 .append(StringDecoder.decode("")).append(request.getUserAgent())
         	 .append(CRLF)
         	 .append(buildAllow204Suffix(transId, request.isAllow204()));
         // Not needed when the whole resource fits in one chunk; a resource exactly the preview
         // size still sends the header, because the test above uses a strict less-than.
         if (isPreviewIndicatorNeeded)
         	content.append(StringDecoder.decode("")).append(serverPreviewSize).append(CRLF);

         // Both offsets are Java String lengths of the text built above.
         content.append(StringDecoder.decode("")).append(httpHeaders.length())
	     	 .append(StringDecoder.decode("")).append(httpResponseData.length())
	     	 .append(CRLF)
	     	 .append(CRLF) // end request headers

	     	 .append(httpResponseData) // encapsulated data 
	     	 .append(Integer.toHexString(serverPreviewSize))
	     	 .append(CRLF); // Will be followed by file stream, this is for Chunk metadata
         
         connection.write(content.toString());
         
         // Now read data and write to socket
         final byte[] buffer = new byte[serverPreviewSize];
         final MessageDigest digest = IoUtils.getInstance().getDigest(digestAlgorithm);
    	 final DigestInputStream in = new DigestInputStream(resource.getResourceBody(), digest);
    	 in.read(buffer);
    	 connection.write(buffer);
    	 connection.write(CRLF);
    	 // Uses less-than-or-equal, so a resource exactly the preview size also ends here as a
    	 // single final chunk.
    	 if (resource.getResourceLength() <= serverPreviewSize) {
    		 // There is only one chunk, and that is the preview chunk.
    		 connection.write(StringDecoder.decode(""));
    		 connection.flush();
    	 } else {
        	 // Zero can occur only when the server advertised a zero preview, since validated
        	 // resources have a positive length.
        	 if (serverPreviewSize != 0) { // Close the preview only if one was sent
        		 connection.write(EMPTY);
        		 connection.flush();
        	 }
    	 }

         ICAPHeaderInformation response;
         // If we sent full content, we would have already received the response
         // and would just do one more read. If we sent only preview, then 
         // we shall wait for response, or the 'continue'  
         if (resource.getResourceLength() > serverPreviewSize) {
        	 response = connection.readResponse(transId, DOUBLE_CRLF, bufferSize);
             switch (response.getStatus()) {
             // An early 200 skips saving the body and adds no digest headers, so getHeaders
             // returns it without the identical-content check.
             case 200:
            	 // force code to exit
            	 return response;
             case 204:
            	 return response;
             case 404:
            	 throw new IOException(StringDecoder.decode(""));
             case 100:
            	 break; // need to read more data for server
            default:
            	throw new IOException(StringDecoder.decode("") + response.getStatus());
             }
         }

         // The rest is read from the same DigestInputStream, so digest ends up covering the whole
         // resource, not only the preview.
         if (resource.getResourceLength() > serverPreviewSize) {
	         // Send remaining response stream in chunks
	    	 final byte[] fileChunk = new byte[bufferSize];
	         
	    	 int countRead = 0;
	    	 while ((countRead = in.read(fileChunk)) != -1) {
         		// Each chunk is hex length, CRLF, data, CRLF; a full 8192-byte read gives a 2000
         		// header, and Arrays.copyOf trims the last, shorter read.
         		final String chunkHead = Integer.toHexString(countRead) + CRLF;
         		connection.write(chunkHead);
         		connection.write(Arrays.copyOf(fileChunk, countRead));
         		connection.write(CRLF);
	    	 }
	    	 // Now that we are done writing, write whatever could have been buffered
	    	 connection.write(EMPTY);
	    	 // The flush sends the closing chunk and anything still buffered before waiting for
	    	 // the final response.
	    	 connection.flush();
         }
         
         // We sent in the entire file, let's see what the server has to say
        response = connection.readResponse(transId, DOUBLE_CRLF, bufferSize);
        // 204 means the server has no modified content, so nothing is saved.
        if (response.getStatus() == 204) {
        	 return response;
        } else if (response.getStatus() == 200) {
        	// Save the body into the file parameter
        	final MessageDigest digest2 = IoUtils.getInstance().getDigest(digestAlgorithm);
        	// The body passes through DigestOutputStream so digest2 covers exactly the saved
        	// bytes; the try block closes the file before its length is read below.
        	try (final DigestOutputStream database = new DigestOutputStream(new BufferedOutputStream(new FileOutputStream(savedResponse)), digest2);) {
        		connection.readBody(database);
        	}
        	
        	// Both digests are stored as extra response headers so getHeaders and callers can
        	// inspect them.
        	String d = IoUtils.getInstance().formatDigest(digestAlgorithm, digest);
        	response.getHeaders().put("X-Request-Message-Digest", Arrays.asList(d));
        	final String d2 = IoUtils.getInstance().formatDigest(digestAlgorithm, digest2);
        	response.getHeaders().put("X-Response-Message-Digest", Arrays.asList(d2));
        	// Identical means equal length and equal digest; such a response is returned without
        	// running the resolver chain.
        	final boolean isContentIdentical = resource.getResourceLength() == savedResponse.length() && d.equals(d2);
        	response.getHeaders().put("X-Resource-Identical-Content", Arrays.asList(isContentIdentical + ""));
        	if (isContentIdentical) {
        		LoggingFW.log(10000, LOG_TAG, transId + StringDecoder.decode(""));
        		return response;
        	}

        	// If that returned 200 we need to read the entire file data 
        	if (savedResponse.exists() && savedResponse.length() < 1024*1024) {
        		final String content2 = FileUtils.readFileAsString(savedResponse);
        		// When a system property is set, a copy of the returned body is kept in a temp
        		// file and its path is logged at level 20000.
        		if (System.getProperty(StringDecoder.decode("")) != null) {
        			final File saveFile = TempFileManager.getInstance().createTempFile(StringDecoder.decode(""), true, StringDecoder.decode(""));
        			FileInfoPrinter.createFileOperations().copy(savedResponse, saveFile);
        			LoggingFW.log(20000, this, StringDecoder.decode("") + saveFile);
        		}

        		// A non-null resolver result is stored as the single value of X-Infection-Found,
        		// which getHeaders treats as blocked content.
        		final String resolved = ResolverChain.getInstance().resolve(content2);
        		if (resolved != null) {
        			final List<String> keywords = new ArrayList<String>();
        			keywords.add(resolved);
            	    response.getHeaders().put("X-Infection-Found", keywords);
        		}
        	}
        	return response;
        } else {
        	// Any final status other than 204 or 200 is an IOException.
        	throw new IOException(StringDecoder.decode("") + response.getStatus() + StringDecoder.decode(""));
        }
	} 

    /**
     * A resource needs a non-blank name, a non-null body and a positive length; a single
     * IOException covers every failure.
     */
    protected void validateResource(final ICAPResource resource) throws IOException {
    	if (resource == null || resource.getResourceName() == null || resource.getResourceName().trim().isEmpty() || resource.getResourceBody() == null || resource.getResourceLength() <= 0) {
    		throw new IOException(StringDecoder.decode(""));
    	}
    }
    
	@Override
	public ICAPHeaderInformation getHeaders(final ICAPMode mode, final ICAPRequestInformation request, final ICAPResource resource) throws IOException, ContentBlockedException {
		checkRequestInfo(request);
		validateResource(resource);
		
        // Determine if we are doing REQMOD or RESPMOD
        ICAPMode operationMode = ICAPMode.REQMOD;
        // A null mode defaults to REQMOD; the mode only feeds the transaction id.
        if (mode != null)
        	operationMode = mode;
        
        String resName = null;
        Long resLength = null;
        if (resource != null) {
        	resName = resource.getResourceName().trim();
        	resLength = resource.getResourceLength();
        }
        // The source request text feeds the transaction id and the log and error messages.
        final String sourceRequest = request.prepareSourceRequest(resName, resLength);
        final String transId = this.buildTransactionId(operationMode.name(), sourceRequest);
        LoggingFW.log(10000, LOG_TAG, transId + StringDecoder.decode("") + sourceRequest + StringDecoder.decode(""));
        // getOptions either sets serverConfig or throws, so serverConfig is non-null from here on.
        if (serverConfig == null)
        	getOptions(request);

        int serverPreviewSize = serverConfig.getServerPreviewSize();
        if (resource.getResourceLength() < serverPreviewSize) {
        	int resourceLength = (int)resource.getResourceLength();
        }
        // One temp file per transaction receives any returned body; the finally block deletes it.
        final File httpSavedResponseFile = File.createTempFile(transId, StringDecoder.decode(""));
        
        final String serviceName = serviceInfo.getServiceNameReqMode();
        // The connection is built with the REQMOD service name, while doRespMod writes its own
        // RESPMOD request line.
        try (final IcapConnection connection = new IcapConnection(transId, serviceInfo.getHostName(), serviceInfo.getServicePort(), serviceName);) {
            final ICAPHeaderInformation result = doRespMod(transId, connection, request, resource, httpSavedResponseFile);
            // Remove extra headers, we want to see only what the server responded with
            result.getHeaders().remove("X-ICAP-Statusline");
            // Now check the code
            if (result.getStatus() == 200) {
            	String detectionElement = EMPTY;
            	// Collects every header whose lower-cased name starts with a fixed prefix, one per
            	// line, for the block message.
            	for (final Map.Entry<String, List<String>> element : result.getHeaders().entrySet()) {
            		if (element.getKey().toLowerCase().startsWith(StringDecoder.decode("")))
            			detectionElement += StringDecoder.decode("") + element.getKey() + StringDecoder.decode("") + element.getValue() + "\n";
            	}
            
            	// Check if Tokens are flagged
            	if (result.containsHeader("X-Infection-Found") || result.containsHeader("X-Violations-Found")) {
            		// The blocked text is read from the saved body only when an Encapsulated value
            		// has a first part equal to a fixed token.
            		String blockedContent = EMPTY;
            		if (httpSavedResponseFile != null && result.getHeaders().containsKey("Encapsulated") && !result.getHeaders().get("Encapsulated").isEmpty() && httpSavedResponseFile.length() > 0 && httpSavedResponseFile.exists()) {
            			for (int i = 0; i < result.getHeaders().get("Encapsulated").size(); i++) {
            				final String parts3[] = result.getHeaders().get("Encapsulated").get(i).split(StringDecoder.decode(""));
            				if (parts3.length > 1 && parts3[0].trim().equalsIgnoreCase(StringDecoder.decode(""))) {
            					blockedContent = new String(IoUtils.getInstance().readFileBytes(httpSavedResponseFile), StandardCharsets.UTF_8).trim();
            					break;
            				}
            			}
            		}
            		
            		final String msg = StringDecoder.decode("") + sourceRequest + StringDecoder.decode("") + result.getStatus() + StringDecoder.decode("") + detectionElement.trim();
            		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + transId + msg);
            		throw new ContentBlockedException(msg, result, blockedContent);
            	} else if (result.getHeaders().containsKey("X-Resource-Identical-Content") && !result.getHeaders().get("X-Resource-Identical-Content").isEmpty() && !Boolean.valueOf(result.getHeaders().get("X-Resource-Identical-Content").get(0))) {
            		final String msg = StringDecoder.decode("") + sourceRequest + StringDecoder.decode("") + result.getStatus() + StringDecoder.decode("") + detectionElement.trim();
            		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + transId + msg);
            		throw new ContentBlockedException(msg, result);
            	}
            }
            // Reached for 204, for an early 200 without markers, and for an unchanged 200 body.
            LoggingFW.log(10000, LOG_TAG, transId + StringDecoder.decode("") + sourceRequest + StringDecoder.decode("") + result.getStatus() + StringDecoder.decode(""));            	
            return result;
        } catch (final IOException exception) {
            // Only IOExceptions are logged here; ContentBlockedException passes through, and the
            // finally block still removes the temp file.
            LoggingFW.log(30000, LOG_TAG, transId + StringDecoder.decode("") + exception.getMessage());
        	throw exception;
        } finally {
        	if (httpSavedResponseFile != null && httpSavedResponseFile.exists())
        		httpSavedResponseFile.delete();
        }
	}
	
	/**
	 * The id is the upper-case hex hashCode of instant, mode and source text plus a fixed suffix;
	 * a hash of -1 gives FFFFFFFF, and equal inputs at the same instant give the same id.
	 */
	protected String buildTransactionId(final String mode, final String sourceRequest) {
        final StringBuilder transId = new StringBuilder(Integer.toHexString(("" + Instant.now() + "" + mode + "" + sourceRequest).hashCode()).toUpperCase()).append(StringDecoder.decode(""));
        return transId.toString();
	}

	/**
	 * Builds the Allow 204 header part of a request. It is only sent when the
	 * server allows 204 and the user did not turn it off.
	 * @param transId Current Transaction Id
	 * @param isAllow204RequestedByUser true if user is asking for using 204 explicitly
	 * @return the header text to append, empty when 204 is not used
	 */
	protected String buildAllow204Suffix(final String transId, final Boolean isAllow204RequestedByUser) {
        // These strings only build the debug log line; the method returns only suffix.
        String allow204 = StringDecoder.decode("");
        if (!serverConfig.isServerAllow204()) 
        	allow204 = StringDecoder.decode("") + allow204;
        
        String isRequestAllow204 = StringDecoder.decode("");
        if (isAllow204RequestedByUser == null)
        	isRequestAllow204 = StringDecoder.decode("");
        else {
        	if (!isAllow204RequestedByUser)
        		isRequestAllow204 = StringDecoder.decode("") + isRequestAllow204;
        }
        
        String isAllow204 = StringDecoder.decode("");
        String suffix = "";
        // The suffix is non-empty only when the server allows 204 and the user did not refuse it;
        // a null user choice counts as consent.
        if (serverConfig.isServerAllow204() && (isAllow204RequestedByUser == null || isAllow204RequestedByUser)) {
        	isAllow204 = StringDecoder.decode("");
        	suffix = StringDecoder.decode("");
        }
        LoggingFW.log(10000, LOG_TAG, transId + isAllow204 + StringDecoder.decode("") + isRequestAllow204 + StringDecoder.decode("") + allow204 + StringDecoder.decode(""));
        return suffix;
	}
}
