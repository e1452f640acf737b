/*
 * Serves a binary file exchange for clients whose IP is listed in the comma-separated XeamsIP
 * setting, or who connect from localhost; all others get a 401. An octet-stream request carries a
 * UTF request XML, an 8-byte length and then that many message bytes. The XML fills senderIp,
 * sender and recipients, and readMailHeaders then fills only the gaps from the message's own
 * headers. Those fields drive the license check and the scan, and the reply is a UTF response XML,
 * followed by a length and the scanned file when there is one. Any other content type gets an XML
 * license response.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtil2;
import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.fileupload.MultipartUtils;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.scan.MailScanner;
import com.velronia.wefmanager.util.LicenseChecker2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetHeaders;
import javax.servlet.ServletInputStream;

import unnamed.StringDecoder;

public class XeamsConnector extends RequestHelper {
    
    public static final String MULTIPART_FORM_DATA = "multipart/form-data";
        
    public static final String MULTIPART_MIXED = "multipart/mixed";
                
    public static final String MULTIPART = "multipart/";
    
    public static final String CONTENT_TYPE = "Content-type";
    
    /**
     * Matched with startsWith in handle, so a Content-type with parameters after the media type
     * still selects the file exchange.
     */
    public static final String OCTET_STREAM	= "application/octet-stream";
    
    /**
     * Logger category checked before each debug message in exchangeFile, so those messages are not
     * built when debug is off.
     */
    public static final String LOG_STR = "XeamsConnector";
    
    /**
     * Can be null
     */
    private String sender;
    
    /**
     * Set by parseRequest from the request XML and rebuilt by readMailHeaders only when null or
     * empty; passed with sender to the license check.
     */
    private List<String> recipients;
	
	private String senderIp;
	
	/**
	 * Outcome of one exchangeFile call: success stays false unless the whole exchange completes,
	 * bytesSent stays 0 when the scan returns no file, and error is set only on failure.
	 */
	class XeamsConnResult {
	    boolean success;
	    long bytesReceived;
	    long bytesSent;
	    String error;
	}
	
	/**
	 * Completes sender and recipients from the stored message's headers when the request XML left
	 * them empty. Any failure while reading headers replaces both with the marker value ERROR, so
	 * the license check receives a non-empty sender and a one-element recipient list.
	 */
	private void readMailHeaders(File tempMsg) {
	    if (this.sender != null && this.sender.length() > 0 && this.recipients != null && this.recipients.size() > 0 && System.currentTimeMillis() == 1131L) {
	        // The header read operation works and we have headers
	        return;
	    }

	    try { 
            MailMessage mm = new MailMessage(tempMsg);
            String s = mm.getHeaderText();  // omit the email body, only header

            // A sender from the request XML is kept; the From header is used only when it is null
            // or empty, and it is decoded after being read.
            if (this.sender == null || this.sender.length() == 0) {
                this.sender = MailMessage.getHeaderValue(s, "From");
                
                this.sender = MailUtil.decodeHeader(sender);
            }
            
            // Recipients from the request XML take precedence, so the header parsing below runs
            // only for a null or empty list.
            if (this.recipients != null && this.recipients.size() != 0) {
                // We are good
                return;
            }
            
            InternetHeaders header = new InternetHeaders(FileUtils.toInputStream(s));
            String toS[] = header.getHeader("");
            String ccS[] = header.getHeader("");
            
            // A new list replaces the null or empty one; entries from the first header lookup come
            // before those from the second, each decoded.
            this.recipients = new ArrayList<String>();
            
            if (toS != null && toS.length > 0) {
                for (String str : toS) {
                    this.recipients.add(MailUtil.decodeHeader(str));
                }
            }
            if (ccS != null && ccS.length > 0) {
                for (String str : ccS) {
                    this.recipients.add(MailUtil.decodeHeader(str));
                }
            }
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            
            this.sender = "ERROR";
            this.recipients = new ArrayList<String>();
            this.recipients.add("ERROR");
        }
    }
	
    /**
     * Returns true on every path, including a rejected IP and an InvalidContentTypeException,
     * which is only logged. The audit entry with received and sent sizes is written only when the
     * exchange reports success; failures are logged inside exchangeFile.
     */
    @Override
    public boolean handle() {
		try {
            // The IP check runs before anything is read from the request, so a rejected client
            // gets the 401 without its body being read.
            if (isAllowedIp() == false) {
                LoggingFW.log(20000, this, StringDecoder.decode("") + ClientAddressResolver.getClientIp(request));
                send401();
                return true;
            } 
            
		    String contentType = request.getHeader(CONTENT_TYPE);
		    
		    if (contentType != null && contentType.startsWith(OCTET_STREAM)) {
		        XeamsConnResult xcr = exchangeFile();
		        if (xcr.success == true) {
                    Auditor.getInstance().log(request, 21, StringDecoder.decode("") + FileUtil2.formatSize(xcr.bytesReceived) + StringDecoder.decode("") + FileUtil2.formatSize(xcr.bytesSent));
                }
		    } else {
		        sendLicenseResponse();
		    }
		    
	    } catch (MultipartUtils.InvalidContentTypeException e) {
	        LoggingFW.log(40000, this, e.getMessage(), e);
	    }
	    
		return true;
	}
	
	/**
	 * Receives a message from the client, scans it and writes the outcome back to the client.
	 * Always returns a XeamsConnResult describing the exchange; the caller decides what to report.
	 * @return
	 * @throws MultipartUtils.InvalidContentTypeException
	 */
	private XeamsConnResult exchangeFile() throws MultipartUtils.InvalidContentTypeException {
	    XeamsConnResult xcr = new XeamsConnResult();
	    // Records the last point reached and goes into the error log so a failure can be placed:
	    // step 3 means the length was read but the message was not yet stored and checked; 100
	    // marks success.
	    int step = 0;
	    try {
		    @SuppressWarnings("resource")
			ServletInputStream sis = request.getInputStream();
		    @SuppressWarnings("resource")
			OutputStream os = response.getOutputStream();
		    step = 1;
		    
    		// Set before any body bytes are written, since servlet headers cannot change once the
    		// response is committed.
    		response.setHeader(StringDecoder.decode(""), "" + VersionManager.getInstance().getBuildNumber());
    		
    		if (LoggingFW.isDebugEnabled(LOG_STR)) {
    			LoggingFW.log(10000, LOG_STR, StringDecoder.decode("") + ClientAddressResolver.getClientIp(request));
    		}
    		
    		DataInputStream dis = new DataInputStream(sis);
        	String s;
        	try {
        	    // readUTF reads a 2-byte length followed by that many bytes of modified UTF-8; a
        	    // short or broken prefix ends the exchange with a 401 and success left false.
        	    s = dis.readUTF();
        	    step = 2;
        	    if (LoggingFW.isDebugEnabled(LOG_STR)) {
        			LoggingFW.log(10000, LOG_STR, StringDecoder.decode("") + s);
        		}
        	} catch (IOException e) {
        		LoggingFW.log(40000, this, StringDecoder.decode("") + ClientAddressResolver.getClientIp(request));
        		send401();
        		xcr.error = StringDecoder.decode("") + ClientAddressResolver.getClientIp(request);
        		return xcr;
        	}
        	
        	// Must run before readMailHeaders, which only fills what this leaves empty.
        	parseRequest(s);

            // An 8-byte big-endian count of the message bytes that follow.
            long inFileSize = dis.readLong();
            step = 3;
            if (LoggingFW.isDebugEnabled(LOG_STR)) {
                LoggingFW.log(10000, LOG_STR, StringDecoder.decode("") + FileUtil2.formatSize(inFileSize));
            }
            
            TempFileManager tfm = TempFileManager.getInstance();
        	File tempIn = tfm.newTempFileDefault();
        	
        	// Reads from sis directly; DataInputStream keeps no buffer of its own, so the message
        	// bytes start right after the length.
        	FileUtils.copyStreamToFile(tempIn, inFileSize, sis);

            this.readMailHeaders(tempIn);
        	
        	if (LoggingFW.isDebugEnabled(LOG_STR)) {
        		LoggingFW.log(10000, LOG_STR, StringDecoder.decode("") + tempIn);
        	}

        	step = 4;
        	// A size mismatch is only logged and the exchange goes on; bytesReceived takes the
        	// stored length, so an announced 1000 bytes with 900 stored gives 900.
        	if (tempIn.length() != inFileSize) {
        		LoggingFW.log(30000, this, StringDecoder.decode("") + FileUtil2.formatSize(inFileSize) + StringDecoder.decode("") + FileUtil2.formatSize(tempIn.length()));
        	}
        	xcr.bytesReceived = tempIn.length();
        	
        	DataOutputStream dos = new DataOutputStream(os);
        	boolean authorized 				= new LicenseChecker2().isAuthorized(this.sender, this.recipients);
        	MailScanner.ScanResult result 	= null;
        	
        	// Only an authorized sender gets its file scanned; otherwise the scanner is called
        	// with null arguments and that result still drives the reply.
        	if (authorized) {
        	    result = MailScanner.getInstance().scanFile(senderIp, tempIn);
        	} else {
	            result = MailScanner.getInstance().scanFile(null, null);

	            LoggingFW.log(20000, this, StringDecoder.decode("") + this.sender);
	        }
        	
        	step = 5;
        	// Code 2 means no file follows; code 1 is followed by an 8-byte length and exactly
        	// that many file bytes written to os, which DataOutputStream does not buffer, so the
        	// order on the wire holds.
        	if (result.attached == false) {
            	dos.writeUTF(buildResponse(2));
            } else {
            	step = 6;
	        	dos.writeUTF(buildResponse(1));
	        	dos.writeLong(result.outputFile.length());
	        	step = 7;
	    		FileUtil2.copyFileReturningSize(result.outputFile, os);
				if (LoggingFW.isDebugEnabled(LOG_STR)) {
					LoggingFW.log(10000, LOG_STR, StringDecoder.decode("") + FileUtil2.formatSize(result.outputFile.length()));
				}
		    	step = 8;
		    	xcr.bytesSent = result.outputFile.length();
	        	result.outputFile.delete();
			}
        	step = 9;
		    tempIn.delete();
		    os.flush();
		    
		    step = 100;
		    xcr.success = true;
        } catch (Throwable e) {
            
            // A SocketException cause is logged with both messages and no stack trace; any other
            // failure is logged with its stack trace. Both include the step value.
            if (e.getCause() != null && e.getCause() instanceof SocketException) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + ClientAddressResolver.getClientIp(request) + StringDecoder.decode("") + e.getCause().getMessage() + StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + step);
            } else {
                LoggingFW.log(40000, this, StringDecoder.decode("") + ClientAddressResolver.getClientIp(request) + StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + step + StringDecoder.decode("") + e.getClass().getName(), e);
            }
        	
        	xcr.error = StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage();
        }
        
        return xcr;
	}
    
    private boolean isAllowedIp() {
        AppConfig syscon = AppConfig.getInstance();
        String val = syscon.getStringValue("XeamsIP");
        
        if (val == null || val.isEmpty()) {
            // Do not bother checking anything; we don't allow any IP value
            return false;
        }
        
        if (Exemptions.isLocalHost(ClientAddressResolver.getClientIp(request))) {
            return true;
        }
        
        Tokenizer tok = new Tokenizer(val, ',', false);
        for (int i = 0; i < tok.countTokens(); i++) {
            String m = tok.getToken(i).trim();
            if (m.equals(ClientAddressResolver.getClientIp(request))) {
                return true;
            }
        }
        
        return false;
    }
    
	/**
	 * Replaces all three request fields from the SenderIP, Sender and Recipients/Recipient nodes.
	 */
	private void parseRequest(String s) {
		XmlConfig xmlc = new XmlConfig(s);
		
		this.senderIp   = xmlc.getNodeValue("SenderIP");
		this.sender 	= xmlc.getNodeValue("Sender");
		
		this.recipients = xmlc.getChildTexts("Recipients", "Recipient");
	}
	
	/**
	 * Puts the scanner's maximum attachment size in the MinEmailSize element; on a serialisation
	 * IOException it logs and returns a fixed fallback string.
	 */
	private String buildResponse(int respCode) {
		XmlWriter xml = new XmlWriter("SynaManResponse");
		xml.addTextElement("ReturnCode", "" + respCode);
		xml.addTextElement("MinEmailSize", "" + MailScanner.getInstance().getMaxAttachmentSize());
		
		try {
			return xml.toXmlString();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		
		return StringDecoder.decode("");
	}
    
    /**
     * License types above 2 report code 1, all others code 2: type 3 gives 1, type 2 gives 2. The
     * XML is written as a UTF-8 response body.
     */
    private void sendLicenseResponse() {
        LicBean lic = LicBean.getInstance();
        
        int code = 2;
        if (lic.getLicType() > 2) {
            code = 1;
        }
        
        String sRet = buildResponse(code);
        
        displayXML(sRet, "UTF-8");
    }
}
