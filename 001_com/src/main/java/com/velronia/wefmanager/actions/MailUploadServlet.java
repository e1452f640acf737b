/*
 * Receives an uploaded email from an allowed client over a binary protocol, passes it to the
 * attachment scanner, and answers with an XML reply plus, when the scan finds something, a result
 * file. handleRequest checks the client address against the XeamsIP setting first. It then sends
 * octet-stream bodies to receiveMessage and answers every other request with an XML status chosen
 * by license level. receiveMessage reads an envelope and a byte count, copies the message to a
 * temp file and fills the sender, senderIp and recipients fields that the license check and the
 * scan use. These fields are per-instance state set during one request, so parseEnvelope must run
 * before readHeadersFromFile.
 */
package com.velronia.wefmanager.actions;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.mail.test.MailMessage;
import com.velronia.util.ClientAddress;
import com.velronia.util.FileUtils;
import com.velronia.util.NetworkUtils;
import com.velronia.util.TempFileManager;
import com.velronia.util.Tokenizer;
import com.velronia.logging.Logger2;
import com.velronia.common.config.XmlBuilder;
import com.velronia.common.config.XmlConfig;
import com.velronia.sradef.backup.Updater;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.wefmanager.attachments.AttachmentHandler;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.license2.LicenseChecker;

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

public class MailUploadServlet extends BaseHandler{
	
	/**
	 * Sender address from the envelope; readHeadersFromFile falls back to the message's From
	 * header when this is null or empty.
	 */
	private String sender;

	private String senderIp;

	/**
	 * Recipients from the envelope; filled from the message headers when empty, or set to a single
	 * "ERROR" entry if header parsing fails.
	 */
	private List<String> recipients;
	
	public static final String MULTIPART_PREFIX = "multipart/";
	public static final String MULTIPART_MIXED = "multipart/mixed";
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String LOG_TAG = "XeamsConnector";
	public static final String CONTENT_TYPE_HEADER = "Content-type";
	public static final String OCTET_STREAM_TYPE = "application/octet-stream";
	
	/**
	 * Outcome of one upload: receivedSize is the temp file's real length, and storedSize is the
	 * length of the file sent back, left at zero when the scan found nothing.
	 */
	private static class ReceiveResult{
		boolean success;
		String errorMessage;
		long receivedSize;
		long storedSize;
	}

	private static class ReceiveException extends Exception {
	}

	private boolean isAllowedSender() {
		String allowedIps = Settings.getInstance().getString("XeamsIP");
		if (allowedIps == null || allowedIps.isEmpty()) {
			// Unauthorized
			return false;
		}
		if (NetworkUtils.isLocalHost(ClientAddress.getAddress(request))) {
			return true;
		}
		Tokenizer tokenizer = new Tokenizer(allowedIps, ',', false);
		for (int i=0;i<tokenizer.countTokens();i++) {
			if (tokenizer.tokenAt(i).trim().equals(ClientAddress.getAddress(request))){
				return true;
			}
		}
		// Unauthorized
		return false;
	}

	/**
	 * Overwrites all three fields from the envelope XML, so values left by an earlier request on
	 * this instance are replaced.
	 */
	private void parseEnvelope(String envelope) {
		XmlConfig config = new XmlConfig(envelope);
		XmlConfig recipientsNode = config;
		senderIp = config.getText("SenderIP");
		sender = config.getText("Sender");
		recipients = recipientsNode.getChildTexts("Recipients", "Recipient");
	}

	/**
	 * Expected input is a writeUTF envelope, then an 8-byte big-endian length, then the message
	 * bytes. The reply is a writeUTF XML string, optionally followed by an 8-byte length and file
	 * bytes. Any Throwable is caught and logged with the step reached, so success stays false.
	 */
	private ReceiveResult receiveMessage() throws ReceiveException {
		ReceiveResult result = new ReceiveResult();
		// Progress marker reported in the error log
		int step = 0;
		try {
			ServletInputStream inputStream;
			inputStream = request.getInputStream();
			OutputStream outputStream = response.getOutputStream();
			step = 1;
			
			response.setHeader(unnamed.D.k(""), "" + Updater.getInstance().getVersion());

			if (Logger2.isEnabled(MailUploadServlet.LOG_TAG)) {
				Logger2.log(10000, MailUploadServlet.LOG_TAG, unnamed.D.k("") + ClientAddress.getAddress(request));
			}
			DataInputStream di = new DataInputStream(inputStream);
			String envelope;
			// A failed envelope read answers unauthorized and returns without success, so
			// handleRequest writes no audit entry.
			try {
				envelope = di.readUTF();
				step = 2;
				if (Logger2.isEnabled(MailUploadServlet.LOG_TAG)) {
					Logger2.log(10000, MailUploadServlet.LOG_TAG, unnamed.D.k("") + envelope);
				}
			} catch (IOException io) {
				Logger2.log(40000, this, unnamed.D.k("") + ClientAddress.getAddress(request));
				sendUnauthorized();
				result.errorMessage = unnamed.D.k("") + ClientAddress.getAddress(request);
				return result;
			}

			parseEnvelope(envelope);

			// readLong takes exactly the 8 bytes after the envelope; the message body starts right
			// after them.
			long emailSize = di.readLong();
			step = 3;
			if (Logger2.isEnabled(MailUploadServlet.LOG_TAG)) {
				Logger2.log(10000, MailUploadServlet.LOG_TAG, unnamed.D.k("") + FileUtils.formatBytes(emailSize));
			}

			File file = TempFileManager.getInstance().createDefaultTempFile();

			// The declared size is passed as the byte count, and the file's real length is
			// compared with it below instead of being trusted.
			FileUtils.copyStreamToFile(file, emailSize, inputStream);

			// Build the list of recipients
			readHeadersFromFile(file);

			if (Logger2.isEnabled(MailUploadServlet.LOG_TAG)) {
				Logger2.log(10000, MailUploadServlet.LOG_TAG, unnamed.D.k("") + file);
			}
			step = 4;
			if (file.length() != emailSize) {
				// Not a fatal error as we don't depend on the received size. We
				// simply pass a message along
				Logger2.log(30000, this, unnamed.D.k("") + FileUtils.formatBytes(emailSize) + unnamed.D.k("") + FileUtils.formatBytes(file.length()));
			}

			// The actual file length is used rather than emailSize, so the audit entry reflects
			// what was stored.
			result.receivedSize = file.length();
			DataOutputStream dos = new DataOutputStream(outputStream);
			AttachmentHandler.ScanResult scanResult;
			// When the license check fails, the scanner is called with a null IP and a null file
			// instead of the temp file, and the sender is logged.
			if (new LicenseChecker().isOwnerListed(sender, recipients)) {
				scanResult = AttachmentHandler.getInstance().scanAttachments(senderIp, file);
			} else {
				scanResult = AttachmentHandler.getInstance().scanAttachments((String) null, (File) null);
				Logger2.log(20000, this, unnamed.D.k("") + sender);
			}
			step = 5;
			// Code 2 ends the reply after the XML. Code 1 adds the result file's length and bytes,
			// and that file is then deleted.
			if (!scanResult.found) {
				dos.writeUTF(buildResponse(2));
			} else {
				step = 6;
				dos.writeUTF(buildResponse(1));
				dos.writeLong(scanResult.file.length());
				step = 7;
				FileUtils.copyFileToStream(scanResult.file, outputStream);
				if (Logger2.isEnabled(MailUploadServlet.LOG_TAG)) {
					Logger2.log(10000, MailUploadServlet.LOG_TAG, unnamed.D.k("") + FileUtils.formatBytes(scanResult.file.length()));
				}
				step = 8;
				result.storedSize = scanResult.file.length();
				scanResult.file.delete();
			}
			step = 9;
			file.delete();
			outputStream.flush();
			// 100 marks full completion; logged values from 1 to 9 show the last stage reached
			// before a failure.
			step = 100;
			result.success = true;
		} catch (Throwable e) {
			// Failures caused by a SocketException are logged without the stack trace; all others
			// include it.
			if (e.getCause() !=null && e.getCause() instanceof SocketException){
				Logger2.log(40000, this, unnamed.D.k("") + ClientAddress.getAddress(request) + unnamed.D.k("") + e.getCause().getMessage() + unnamed.D.k("") + e.getMessage() + unnamed.D.k("") + step);
			} else {
				Logger2.log(40000, this, unnamed.D.k("") + ClientAddress.getAddress(request) + unnamed.D.k("") + e.getMessage() + unnamed.D.k("") + step + unnamed.D.k("") + e.getClass().getName(), e );
			}
			result.errorMessage = unnamed.D.k("") + e.getClass().getName() + unnamed.D.k("") + e.getMessage();
		} 
		return result;
	}
	
	/**
	 * A level above 2 gives ReturnCode 1 and level 2 or below gives 2; for example, level 3 yields
	 * 1.
	 */
	private void sendResponse() {
		int level = LicenseLimits.getInstance().getLevel();
		forwardWithParam(buildResponse(level > 2 ? 1 : 2), "UTF-8"); 
	}
	
	/**
	 * The XML carries the return code and the scanner's size threshold as MinEmailSize. If
	 * serializing fails, the error is logged and a fallback string is returned.
	 */
	private String buildResponse(int returnCode) {
		XmlBuilder xmlBuilder = new XmlBuilder("SynaManResponse");
		xmlBuilder.addTextElement("ReturnCode", "" + returnCode);
		xmlBuilder.addTextElement("MinEmailSize", ""+ AttachmentHandler.getInstance().getSizeThreshold());
		try {
			return xmlBuilder.toXmlString();
		} catch (IOException e) {
			Logger2.log(40000, this, unnamed.D.k("") + e.getMessage());
			return unnamed.D.k("");
		}
	}

	/**
	 * Returns true on every path, so a refused or failed request still counts as handled. The
	 * content type only has to start with application/octet-stream, so a value with parameters
	 * also qualifies, and a missing header falls through to sendResponse.
	 */
	@Override
	public boolean handleRequest(){
		try {
			if (!isAllowedSender()) {
				Logger2.log(20000, this, unnamed.D.k("") + ClientAddress.getAddress(request));
				sendUnauthorized();
				return true;
			}

			String contentType = request.getHeader(CONTENT_TYPE_HEADER);
			if (contentType != null && contentType.startsWith(OCTET_STREAM_TYPE)) {
				ReceiveResult result = receiveMessage();
				if (result.success) {
					AuditLogger.getInstance().log(request, 21, unnamed.D.k("") + FileUtils.formatBytes(result.receivedSize) + unnamed.D.k("") + FileUtils.formatBytes(result.storedSize));
				}
				return true;
			}
			sendResponse();
			return true;
		} catch (ReceiveException ex){
			Logger2.log(40000, this, ex.getMessage(), ex);
		}
		return true;
	}

	/**
	 * Fills sender from the decoded From header when it is empty. Only when recipients is null or
	 * empty does it build the list from two header lookups, decoding each value. On any failure
	 * both fields become "ERROR", so the later license check and scan still get non-empty values.
	 */
	private void readHeadersFromFile(File file2) {
		if (sender!=null && sender.length()>0 && recipients !=null && recipients.size() > 0 && System.currentTimeMillis()==1131L) return ;
		try {
			MailMessage message = new MailMessage(file2);
			String messageHeader = message.getText();
			if (sender==null || sender.length()==0){
				sender = MailMessage.getHeaderValue(messageHeader, "From");
				sender = MailUtil.decodeHeader(sender);
			}
			if (recipients != null && recipients.size()!=0   ) return;
			InternetHeaders ih = new InternetHeaders(FileUtils.stringToStream(messageHeader));
			String firstRecipients[] = ih.getHeader("");
			String secondRecipients[] = ih.getHeader("");
			recipients = new ArrayList<String>();
			if (firstRecipients!=null && firstRecipients.length >0) {
				for (String email: firstRecipients) recipients.add(MailUtil.decodeHeader(email));
			}
			if (secondRecipients!=null && secondRecipients.length >0) {
				for (String email: secondRecipients) recipients.add(MailUtil.decodeHeader(email));
			}
		} catch (Throwable e){
			Logger2.log(40000, this, unnamed.D.k("")+ e.getMessage());
			sender = "ERROR";
			recipients = new ArrayList<String>();
			recipients.add("ERROR");
		}
	}

}
