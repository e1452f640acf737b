package com.velronia.wefmanager.actions;

import com.velronia.sradef.config.UserRegistry;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.util.Base64Files;
import com.velronia.util.ClientAddress;
import com.velronia.util.FileUtils;
import com.velronia.file.util.FileInfoReporter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.attachments.AttachmentHandler;
import com.velronia.wefmanager.actions.ScanResult;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.license2.FileStore;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;

public class FileUploadHandler2 extends BaseHandler {
	private static final String notAuthorizedMessage = "101-Not authrorized";
	private static final String incompleteRequestMessage = "103-Incomplete request.";

	private static final String separator = "\r\n__SEPARATOR__\r\n";
	private static final String serverErrorMessage = "102-Server side error";
	
	private static final String emptyString = "";


	private static final String enterpriseRequiredMessage = "100-You must be use the Enterprise Edition of SynaMan";

	
	
	private void handleUpload() {
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("");

		String data = request.getParameter(StringDecoder.decode(""));
		String fileId = request.getParameter(StringDecoder.decode(""));
		String sessionId = request.getParameter(StringDecoder.decode(""));
		
		if (!LicenseLimits.getInstance().isEnterpriseLevel()) { // Step 1-A, validate License
			writeResponse(enterpriseRequiredMessage);
			return;
		}if (UserRegistry.getInstance().authorize(uid, pwd, request) != 1) { // Step 1-B, validate User
			writeResponse(notAuthorizedMessage);
			return;
		}
		

		String str = request.getParameter(StringDecoder.decode(""));
		if (str == null) {
			str = emptyString;
		}
		int parts = Integer.parseInt(str);

		str = request.getParameter(StringDecoder.decode(""));
		if (str == null) {
			str = emptyString;
		}
		int i = Integer.parseInt(str);

		str = request.getParameter(StringDecoder.decode(""));
		if (str == null) {
			str = emptyString;
		}
		int size = Integer.parseInt(str);

		str = request.getParameter(StringDecoder.decode(""));
		if (str == null) {
			str = emptyString;
		}
		int sizeReceived = Integer.parseInt(str);
		
		if (sessionId == null) {
			writeResponse(StringDecoder.decode(""));
			return;
		}


		if (fileId == null) {
			fileId = System.currentTimeMillis() + "" +
					FileUtils.randomString(10);
		}


		String internalFileId = fileId + "" + i;
		byte[] out = Base64Files.decode(data.toCharArray());
		FileStore.getInstance().writeFile(internalFileId, sizeReceived, size, out, sessionId);
		if (size == sizeReceived && parts == i) {
			mergeChunks(fileId, parts, ClientAddress.getClientAddress(request));
			return;
		}
		
		writeResponse(StringDecoder.decode(""));
	}


	
	@Override
	public boolean execute() {
		String mode = request.getParameter(StringDecoder.decode(""));
		if (mode != null && mode.equalsIgnoreCase(StringDecoder.decode(""))) 
			handleUpload();
		else if (mode != null && mode.equalsIgnoreCase(StringDecoder.decode(""))) 
			checkAccess();
		else
			handleSinglePart();
		return true;
	}

	
	
	
	private void respondWithFile(String uid, String pwd, File file) throws IOException {
		String str = StringDecoder.decode("");
		String successOutput = StringDecoder.decode("");
		String errorCode = null;
		String output = emptyString;
		boolean doSync = false;
		boolean processSuccess = false;

		if (!LicenseLimits.getInstance().isEnterpriseLevel()) { // Step 1-A, validate License
			errorCode = str + enterpriseRequiredMessage;
			doSync = processSuccess;
		} else if (UserRegistry.getInstance().authorize(uid, pwd, request) != 1) { // Step 1-B, validate User
			errorCode = str + notAuthorizedMessage;
			doSync = processSuccess;
		} else {
			long originalFileSize = file.length();
			long maxAllowedSize = AttachmentHandler.getInstance().getSizeThreshold();
			if (originalFileSize < maxAllowedSize) {
				output = FileUtils.readFileToString(file);				
				output = successOutput + originalFileSize +	emptyString + originalFileSize + "\r\n" + output; // small attachment, pass it right out
				processSuccess = true;
				doSync = processSuccess;
			} else {
				ScanResult scanResult = AttachmentHandler.getInstance().scanAttachments(ClientAddress.getClientAddress(request), file);
				if (scanResult.ok) {
					try {
						output = FileUtils.readFileToString(scanResult.file);
						long finalSize = output.length();
						output = successOutput + originalFileSize +	emptyString + finalSize + "\r\n" + output;
						scanResult.file.delete();
						processSuccess = true;
						doSync = processSuccess;
					} catch (IOException e) {
						LoggingFW.log(40000, this, StringDecoder.decode("") +
								e.getMessage());
						errorCode = str + serverErrorMessage;
						doSync = processSuccess;
					}
				}
			}
		}
		if (!doSync)
			output = errorCode + "\r\n" + output;
		
		LoggingFW.log(20000, this, StringDecoder.decode("") + output.length());
		writeResponse(output);
	}


	/**
	 * Returns a success if the user is allowed to perform this operation.
	 */
	private void checkAccess() {
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("");

		if (!LicenseLimits.getInstance().isEnterpriseLevel()) { // Step 1-A, validate License
			writeResponse(enterpriseRequiredMessage);
			return;
		}if (UserRegistry.getInstance().authorize(uid, pwd, request) != 1) { // Step 1-B, validate User
			writeResponse(notAuthorizedMessage);
			return;
		}

		writeResponse(emptyString);		
	}






	/**
	 * Copies all stored chunks into a work directory, processes them and writes the result.
	 * @param fileId
	 * @param parts - number of chunks
	 * @param clientAddress
	 */
	private void mergeChunks(String fileId, int parts, String clientAddress) {

		long nextAttId = AttachmentHandler.getInstance().getExpiryTime();
		List<File> files = new ArrayList<File>();
		List<String> fileNames = new ArrayList<String>();
		File input;

		File finalDestination = AttachmentHandler.getInstance().createWorkDir(nextAttId);
		for (int i = 1; i <= parts; i++) {
			String internalFileId = fileId + "" + i;
			String realName = FileStore.getInstance().getLabel(internalFileId);
			File output = new File(finalDestination, realName);
			input = FileStore.getInstance().getFile(internalFileId);
			if (isWithin(finalDestination, output) && FileInfoReporter.createOperations().copyFile(input, output)) {
				files.add(output);
				fileNames.add(output.getName());
			} else
				LoggingFW.log(40000, this, StringDecoder.decode("") + 
						input + StringDecoder.decode("") + 
						output);
		}

		String mimeFile = AttachmentHandler.getInstance().scanFileList(files, nextAttId, clientAddress);
		String[] templateResult = AttachmentHandler.getInstance().renderTemplates(mimeFile, nextAttId, fileNames);

		// Delete the stored chunks
		for (int i = 1; i <= parts; i++) {
			String internalFileId = fileId + "" + i;
			FileStore.getInstance().deleteFile(internalFileId);
		}

		writeResponse(templateResult[0] + separator + templateResult[1]);
	}


	private static boolean isWithin(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}


	
	/**
	 * Single part was uploaded. Process it
	 */
	public void handleSinglePart() {
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("");

		String data = request.getParameter(StringDecoder.decode(""));
		String fileId = request.getParameter(StringDecoder.decode(""));
		String str = request.getParameter(StringDecoder.decode(""));
		if (str == null) {
			str = emptyString;
		}
		int parts = Integer.parseInt(str);

		str = request.getParameter(StringDecoder.decode(""));
		if (str == null) {
			str = emptyString;
		}
		int i = Integer.parseInt(str);
		
		if (fileId == null) {
			fileId = System.currentTimeMillis() + "" +
					FileUtils.randomString(10);
		}
		File file = FileStore.getInstance().writeFile(fileId, i, parts, data.getBytes(), null);
		
		if (parts == i) {
			try {
				respondWithFile(uid, pwd, file);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") +
						e.getMessage());
			}
			FileStore.getInstance().deleteFile(fileId);
			return;
		}

		writeResponse(StringDecoder.decode(""));		
	}
	
    
	
	private void writeResponse(String str){
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		response.setContentLength(bytes.length);
		response.setContentType("text/plain");
		response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));

		try {
			ServletOutputStream sos;
			(sos = response.getOutputStream()).write(bytes);
			sos.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") +
					e.getMessage());
		}
	}

}
