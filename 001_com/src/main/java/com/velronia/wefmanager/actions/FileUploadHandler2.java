/*
 * Handles upload requests from a client, choosing by a mode parameter between chunked uploads, an
 * access check and single-part uploads. Chunked uploads decode each chunk's data with ByteCodec
 * and store it in TempFileCache under the file id plus the chunk number. When the last chunk is
 * complete, mergeChunks copies every chunk into a new scan directory and has MailScanner scan and
 * render them. It then deletes the chunks and replies with two rendered results. Single-part
 * uploads append raw bytes under the file id, and on the last part respondWithFile validates
 * licence and user and returns the file content, scanned first when it is not under the attachment
 * size limit. Every reply goes through writeResponse as UTF-8 plain text.
 */
package com.velronia.wefmanager.actions;

import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.scan.MailScanner;
import com.velronia.wefmanager.scan.MailScanner.ScanResult;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.TempFileCache;

import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;

public class FileUploadHandler2 extends RequestHelper {
	/**
	 * Replies use a numeric code, a dash and a text, so a client can tell which check failed from
	 * the code alone.
	 */
	private static final String notAuthorizedMessage = "101-Not authrorized";
	private static final String incompleteRequestMessage = "103-Incomplete request.";

	/**
	 * Placed between the two strings returned by renderTemplates in the reply to a merged upload,
	 * on a line of its own.
	 */
	private static final String separator = "\r\n__SEPARATOR__\r\n";
	private static final String serverErrorMessage = "102-Server side error";
	
	private static final String emptyString = "";


	private static final String enterpriseRequiredMessage = "100-You must be use the Enterprise Edition of SynaMan";

	
	
	/**
	 * Stores one slice of one chunk of a multi-chunk upload: i and parts pick the chunk, while
	 * sizeReceived and size track how far that chunk is filled. All parameters are read before the
	 * licence and user checks run.
	 */
	private void handleUpload() {
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("");

		String data = request.getParameter(StringDecoder.decode(""));
		String fileId = request.getParameter(StringDecoder.decode(""));
		String sessionId = request.getParameter(StringDecoder.decode(""));
		
		if (!LicBean.getInstance().isEntOrHigher()) { // Step 1-A, validate License
			writeResponse(enterpriseRequiredMessage);
			return;
		}if (SecurityManager.getInstance().checkUser(uid, pwd, request) != 1) { // Step 1-B, validate User
			writeResponse(notAuthorizedMessage);
			return;
		}
		

		// A missing numeric parameter becomes the empty string, which Integer.parseInt rejects
		// with NumberFormatException, so all four counters must be present.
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
		
		// Without a session id the chunk is answered with a fixed reply before anything is stored.
		if (sessionId == null) {
			writeResponse(StringDecoder.decode(""));
			return;
		}


		// A missing file id is replaced by the current time in milliseconds followed by ten random
		// characters.
		if (fileId == null) {
			fileId = System.currentTimeMillis() + "" +
					FileUtils.randomString(10);
		}


		// Chunk keys are the file id with the chunk number appended, e.g. id abc and chunk 3 give
		// abc3; mergeChunks and its cleanup loop rebuild the same keys for 1 to parts.
		String internalFileId = fileId + "" + i;
		byte[] out = ByteCodec.decode(data.toCharArray());
		TempFileCache.getInstance().appendBytes(internalFileId, sizeReceived, size, out, sessionId);
		// Merging starts only on the last chunk once its received size equals its total, e.g.
		// parts 3, i 3, size 500, sizeReceived 500 merges, while sizeReceived 200 only
		// acknowledges. mergeChunks writes the reply itself, hence the return.
		if (size == sizeReceived && parts == i) {
			mergeChunks(fileId, parts, ClientAddressResolver.getClientIp(request));
			return;
		}
		
		writeResponse(StringDecoder.decode(""));
	}


	
	/**
	 * Compares the mode parameter case-insensitively with two fixed values; an absent or unmatched
	 * mode falls through to single-part handling, and true is returned on every path.
	 */
	@Override
	public boolean handle() {
		String mode = request.getParameter(StringDecoder.decode(""));
		if (mode != null && mode.equalsIgnoreCase(StringDecoder.decode(""))) 
			handleUpload();
		else if (mode != null && mode.equalsIgnoreCase(StringDecoder.decode(""))) 
			checkAccess();
		else
			handleSinglePart();
		return true;
	}

	
	
	
	/**
	 * Builds the reply for a finished single-part upload: a status prefix, the sizes, a CRLF and
	 * the content. doSync is set from processSuccess and decides whether an error line is put in
	 * front.
	 */
	private void respondWithFile(String uid, String pwd, File file) throws IOException {
		String str = StringDecoder.decode("");
		String successOutput = StringDecoder.decode("");
		String errorCode = null;
		String output = emptyString;
		boolean doSync = false;
		boolean processSuccess = false;

		if (!LicBean.getInstance().isEntOrHigher()) { // Step 1-A, validate License
			errorCode = str + enterpriseRequiredMessage;
			doSync = processSuccess;
		} else if (SecurityManager.getInstance().checkUser(uid, pwd, request) != 1) { // Step 1-B, validate User
			errorCode = str + notAuthorizedMessage;
			doSync = processSuccess;
		} else {
			long originalFileSize = file.length();
			long maxAllowedSize = MailScanner.getInstance().getMaxAttachmentSize();
			// Files smaller than the scanner's maximum are returned as they are, with the original
			// size written twice. Larger ones go through scanFile, and the reply carries the
			// original size and the character count of the scanned output.
			if (originalFileSize < maxAllowedSize) {
				output = FileUtil2.readFileToString(file);				
				output = successOutput + originalFileSize +	emptyString + originalFileSize + "\r\n" + output; // small attachment, pass it right out
				processSuccess = true;
				doSync = processSuccess;
			} else {
				ScanResult scanResult = MailScanner.getInstance().scanFile(ClientAddressResolver.getClientIp(request), file);
				if (scanResult.attached) {
					try {
						output = FileUtil2.readFileToString(scanResult.outputFile);
						long finalSize = output.length();
						output = successOutput + originalFileSize +	emptyString + finalSize + "\r\n" + output;
						// The scan output file is removed once its content has been read.
						scanResult.outputFile.delete();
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
		// On failure paths errorCode and a CRLF are placed before output.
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

		// Applies the same licence-then-user checks as the upload paths and answers with an empty
		// body when both pass.
		if (!LicBean.getInstance().isEntOrHigher()) { // Step 1-A, validate License
			writeResponse(enterpriseRequiredMessage);
			return;
		}if (SecurityManager.getInstance().checkUser(uid, pwd, request) != 1) { // Step 1-B, validate User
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

		// The same value names the new scan directory and is passed on to scanFiles and
		// renderTemplates.
		long nextAttId = MailScanner.getInstance().getRetentionTime();
		List<File> files = new ArrayList<File>();
		List<String> fileNames = new ArrayList<String>();
		File input;

		File finalDestination = MailScanner.getInstance().newScanDirectory(nextAttId);
		// Chunks are numbered from 1 to parts inclusive, matching the keys built in handleUpload.
		for (int i = 1; i <= parts; i++) {
			String internalFileId = fileId + "" + i;
			String realName = TempFileCache.getInstance().getEntryName(internalFileId);
			// The stored entry name becomes the file name inside the scan directory. isWithin
			// rejects names whose canonical path leaves it, such as ones with .. segments; those
			// chunks, like failed copies, are logged and left out.
			File output = new File(finalDestination, realName);
			input = TempFileCache.getInstance().getFile(internalFileId);
			if (isWithin(finalDestination, output) && FileInfoPrinter.createFileOperations().copyFile(input, output)) {
				files.add(output);
				fileNames.add(output.getName());
			} else
				LoggingFW.log(40000, this, StringDecoder.decode("") + 
						input + StringDecoder.decode("") + 
						output);
		}

		// Only chunks copied successfully are scanned, and fileNames keeps the same order as
		// files.
		String mimeFile = MailScanner.getInstance().scanFiles(files, nextAttId, clientAddress);
		String[] templateResult = MailScanner.getInstance().renderTemplates(mimeFile, nextAttId, fileNames);

		// Delete the stored chunks
		for (int i = 1; i <= parts; i++) {
			String internalFileId = fileId + "" + i;
			TempFileCache.getInstance().deleteFile(internalFileId);
		}

		// renderTemplates must return at least two elements, since both the first and the second
		// are read.
		writeResponse(templateResult[0] + separator + templateResult[1]);
	}


	/**
	 * Compares canonical paths, so symbolic links and .. segments are resolved first. Appending
	 * the separator to the base stops a sibling such as /scan/10b from matching /scan/10, and the
	 * directory itself does not count as inside. Any IOException yields false.
	 */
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
		// As in handleUpload, a missing count parameter reaches Integer.parseInt as the empty
		// string and throws NumberFormatException.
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
		// Unlike the chunked path, the data is stored as the string's platform-default bytes under
		// the bare file id, with i and parts as the size arguments and no session id.
		File file = TempFileCache.getInstance().appendBytes(fileId, i, parts, data.getBytes(), null);
		
		// Licence and user are checked only here, inside respondWithFile. The cached file is
		// deleted afterwards even when responding threw IOException.
		if (parts == i) {
			try {
				respondWithFile(uid, pwd, file);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") +
						e.getMessage());
			}
			TempFileCache.getInstance().deleteFile(fileId);
			return;
		}

		writeResponse(StringDecoder.decode(""));		
	}
	
    
	
	/**
	 * Content length is the UTF-8 byte count, not the character count, so multibyte text is framed
	 * correctly; write errors are logged and not rethrown.
	 */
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
