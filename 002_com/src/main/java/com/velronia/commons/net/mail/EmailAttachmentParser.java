package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.ByteSearcher;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.jvnet.mimepull.BoundaryLocator;
import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

/**
 * <p>This class can iterate through a MIME encoded message and extract the mime parts 
 * and save them individually along with their file names.
 * </p>
 * 
 * <p>Files without a Content-Type header are read in a legacy format, in which an
 * encoded part follows a boundary line.</p>
 * 
 * @see BoundaryLocator
 * @see FileNameFilter
 * @see Attachment
 * 
 */
public class EmailAttachmentParser  {

	private static final String parserName = "EmailAttachmentParser"; 				// DO NOT LOCALIZE.

	private static Session session = null;
	

	private static final String blank = ""; //$NON-NLS-1$
	
	/**
	 * Method for collecting all the attachments info to be saved later. This method ignores 
	 * HTML body of the mail. It is up to the caller to handle that.
	 * @param mailfile The mail file
	 * 	 
	 * @param boundaries This returns the names of the collected attachments
	 * @param batch This holds the collected attachments
	 * @return A string that describes the attachment information
	 * @exception IOException In case of IO error
	 * @exception MessagingException In case of messaging errors
	 */
	public String collectAttachments(File mailfile, List<String> boundaries, MailBatch batch) throws IOException, MessagingException {

		List<MailPart> partsCol = listAttachments(mailfile, new ArrayList<String>());

		StringBuffer sb = new StringBuffer();
		
		batch.setState(1);
		for(Iterator<MailPart> it=partsCol.iterator(); it.hasNext(); ) {
			
			MailPart pr = it.next();
			sb.append(pr.fileName).append(unnamed.M.B("")).append(pr.contentId==null? unnamed.M.B(""):pr.contentId);
			if(pr.contentId != null){
				boundaries.add(pr.contentId);
			}
			
			if(pr.mimePart != null){
				pr.mimePart.close();
			}
			
			if(pr.body != null ){
				batch.setState(2);
				batch.addItem(pr.body.getFile(), pr.contentId);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Writes the mail file without the named parts into a temporary file.
	 * @param mailfile
	 * @param partsCol
	 * @param boundaries
	 * @return The temporary file
	 * @throws IOException
	 */
	private File splitByBoundary(File mailfile, List<MailPart> partsCol, List<String> boundaries) throws IOException {
		
		FileReader fr = new FileReader(mailfile);

		LineNumberReader br = new LineNumberReader(fr);
		String line = null;

		File strippedFile = File.createTempFile(unnamed.M.B(""), null);
		FileOutputStream fos = new FileOutputStream(strippedFile);

		/*
		 * Keeps track of which portions of the file to write. The skippedEmpty flag
		 * stays set when no line after the first boundary has been written; in that
		 * case a dummy part is added at the end.
		 */
		boolean writelines = true;
		boolean skippedEmpty = true;
		int counter = -1;
		String EOL = "\r\n"; //$NON-NLS-1$
		
		for(line=br.readLine(); line !=null; line = br.readLine()) {
			
			// Check if this is a boundary line
			if(containsString(boundaries, line)) {
				counter ++;
				if(counter < partsCol.size() ) {
					if(partsCol.get(counter).contentId != null) {
						writelines = false;
					} else {
						writelines = true;					
					}
				} else {
					writelines = true;
				}
			}
			
			if(!writelines)
				continue;

			if(counter >= 0) {
				skippedEmpty = false;
			}

			// If this is a valid position, write this line out
			fos.write(line.getBytes());
			fos.write(EOL.getBytes());
		}
		
		fr.close();
		
		/*
		 * Add a dummy part if nothing was written after the first boundary.
		 */
		if(skippedEmpty){
			fos.write(new StringBuilder(unnamed.M.B("")).append(boundaries.get(0)).append(EOL)
				.append(unnamed.M.B("")).append(EOL)
				.append(EOL)
				.append(EOL)
				.toString()
				.getBytes());
		}
	
		
		/*
		 * Close the file 
		 */
		fos.write(new StringBuilder(unnamed.M.B("")).append(boundaries.get(0)).append(blank).append(EOL).toString().getBytes());
		fos.close();
		
		/*
		 * Delete the file after the JVM has exited.
		 */
		strippedFile.deleteOnExit();
		
		return strippedFile;
		
	}
	
	MimeMessage parseMessage(InputStream mailfile) {

		MimeMessage mm = null;
		
		try {
			mm = new MimeMessage(getSession(), mailfile);
		} catch (MessagingException me) {
			LoggingFW.log(40000, this, me.getMessage(), me);
		}
		
		return mm;
		
	}
	
	/**
	 * Method to make the file names unique.
	 * 
	 * @param partsCol
	 */
	private void uniquifyNames(List<MailPart> partsCol) {
		/*
		 * Mark duplicates and fix
		 */
		int i=0;
		Set<String> map = new HashSet<String>();
		for(i=0; i<partsCol.size(); i++) {
			if(partsCol.get(i).contentId != null) {
				
				if(map.contains(partsCol.get(i).contentId)) {
					partsCol.get(i).contentId = new StringBuilder(String.valueOf(i+1)).append(blank).append(partsCol.get(i).contentId).toString();
				}
				map.add(partsCol.get(i).contentId);
				
			} 
		}

	}
	
	
	/**
	 * <p>
	 * Method to rewrite the message file. Depending on a system property, the message is first
	 * rewritten in place. Otherwise the content type of the mail is reset to a multipart type 
	 * holding the original content and the generated text, either as attachment or as HTML.
	 * </p> 
	 * 
	 * @param mailfile This is the File object of the mail file
	 * @param generatedFile The generated text
	 * @param headerText The text inserted into plain text parts when rewriting in place
	 * @throws IOException
	 * @throws MessagingException
	 */
	private void rewriteMessage(File mailfile, String generatedFile, String headerText, boolean saveAsAttachment, boolean append) throws IOException, MessagingException {
		
		/*
		 * Optionally try parsing the message and adding text to it.
		 */
		if(System.getProperty(unnamed.M.B(""), unnamed.M.B("")).equals(unnamed.M.B(""))){
			try {
				if(rewriteMessageFile(mailfile, generatedFile, headerText, append)){
					return;
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				throw new IOException(e.getMessage());
			}
		}
		
		FileInputStream fis = new FileInputStream(mailfile);
		MimeMessage origMesg = parseMessage(fis);

		MimeMessage mm = new MimeMessage(getSession());
		
		MimeBodyPart mp1 = new MimeBodyPart();
		mp1.setContent(origMesg.getContent(), origMesg.getContentType());
		
		/*
		 * Create the second part of the message which holds the generated text
		 */
		MimeBodyPart mp2 = new MimeBodyPart();
		File temp = null;
		if(saveAsAttachment) {

			String pre = System.getProperty(unnamed.M.B(""), unnamed.M.B(""));
			temp = File.createTempFile(pre, unnamed.M.B(""));
			FileUtil2.writeText(temp, generatedFile) ;
			mp2.attachFile(temp);
			
			if(System.getProperty(unnamed.M.B(""), "false").equals(unnamed.M.B(""))) {
				mp2.setDisposition(MimeBodyPart.INLINE);	
			}
			mp2.setHeader("Content-Type", new StringBuilder(unnamed.M.B("")).append(temp.getName()).toString());
					
		} else  {
			mp2.setContent(generatedFile, "text/html");
			mp2.setHeader("Content-Disposition", System.getProperty(unnamed.M.B(""), "inline"));
		}

		
		Multipart mp = new MimeMultipart();
		mp.addBodyPart(mp1);
		mp.addBodyPart(mp2);
		
		/*
		 * Add all mail headers to the message
		 */
		for( Enumeration<?> e = origMesg.getAllHeaderLines(); e.hasMoreElements(); ) {
			String headerLine = (String)e.nextElement();
			mm.addHeaderLine(headerLine);
		}


		/*
		 * Format the message
		 */
		mm.setContent(mp);
		mm.saveChanges();
		
		
		/*
		 * Delete the old file and write this one under the name of the old file.
		 */
		
		File f = new File(mailfile+ unnamed.M.B(""));
		FileOutputStream fout = new FileOutputStream(f);
		mm.writeTo(fout);
		fout.close();
		fis.close();
		
		mailfile.delete();
		if(temp != null) {
			temp.delete();
		}
		
		/*
		 * Rename the new file mailfile
		 */
		f.renameTo(mailfile);
		
	}

	
	/**
	 * <p>
	 * This method decodes a file in-place, i.e. within the same file, using the decode
	 * method of {@link javax.mail.internet.MimeUtility}.
	 * </p>
	 * <p>
	 * After calling this method, the file keeps its name and holds the decoded content.
	 * </p>
	 * @param file This is the file that needs to be decoded
	 * @return <code>true</code> If the operation was successful
	 */
	private boolean decodeFileInPlace(File file) {
	
		if(!file.exists()) {
			return false;
		}
		
		try {
			File stripped = File.createTempFile(blank, null);
			
			InputStream is = new FileInputStream(file);
			
			FileUtil2.writeStream(stripped, MimeUtility.decode(is, unnamed.M.B("")));
			
			is.close();
	
			if(stripped.exists() && stripped.length()>0) {
				boolean deleted = file.delete();
				if(!deleted){
					LoggingFW.log(40000, this, 
							new StringBuilder(unnamed.M.B("")).append(file).append(unnamed.M.B("")).toString());
					return false;
				}
				if(!stripped.renameTo(file)) {
					LoggingFW.log(40000, this, 
							new StringBuilder(unnamed.M.B("")).append(file).append(unnamed.M.B("")).append(stripped).append(unnamed.M.B("")).toString());
				}
				return true;
			} else {
				return false;
			}
			
		} catch (Exception e) {
			LoggingFW.log(40000, this, 
					new StringBuilder(unnamed.M.B("")).append(e.getMessage()).append(unnamed.M.B("")).append(file).toString());
		}

		return false;
		
	}

	/*
	 * Removes surrounding quotes, if any
	 */
	private String stripQuotes(String fName) {
		if(fName != null && fName.length() >= 3) {
			if(fName.charAt(0) == '\"' && fName.charAt(fName.length()-1) == '\"'){
				fName = fName.substring(1, fName.length()-1);
			} 

			if(fName.charAt(0) == '\'' && fName.charAt(fName.length()-1) == '\''){
				fName = fName.substring(1, fName.length()-1);
			} 
		}
		return fName;		
	}
	

	/**
	 * <p>
	 * Inserts the marker text at the first matching position in the file.
	 * </p>
	 * 
	 * @param file
	 * @param marker
	 * @return <code>true</code> When successful
	 * @throws VelroniaException 
	 */
	boolean insertAfterMarker(File file, String marker) throws VelroniaException {
		
		if(!file.exists()) {
			return false;
		}
	
		// Files larger than 1 MB are not processed.
		if(file.length() > (1024*1024)){
			return false;
		}
		
		marker = trimDelimiters(marker);
		
		try {
			byte[] fileInMemory = FileUtil2.readBytes(file);
			ByteSearcher bs = new ByteSearcher();
			int pos = bs.indexOf(fileInMemory, unnamed.M.B("").getBytes());
			if(pos == -1){
				pos = bs.indexOf(fileInMemory, unnamed.M.B("").getBytes());
			}
			if(pos == -1){
				pos = bs.indexOf(fileInMemory, unnamed.M.B("").getBytes());
			}
			
			
			if(pos > -1){
				byte []tagHex = marker.getBytes();
				byte []newHex = new byte[fileInMemory.length + tagHex.length];// marker size
				System.arraycopy(fileInMemory, 0, newHex, 0, pos+1);
				System.arraycopy(tagHex, 0, newHex, pos, tagHex.length);
				System.arraycopy(fileInMemory, pos, newHex, pos+tagHex.length, fileInMemory.length-pos);
				boolean deleted = file.delete();
				if(!deleted){
					return false;
				}
				if(FileUtil2.writeBytes(file, newHex)){
					return true;
				} else {
					throw new VelroniaException(unnamed.M.B(""));
				}
			} else {
				return false;
			}
		} catch (IOException e) {
			LoggingFW.log(30000, this, 
					new StringBuilder(unnamed.M.B("")).append(file.getAbsolutePath()).append(unnamed.M.B("")).append(e.getMessage()).toString());
			return false;
		}

		
	}

	
	public static void main(String[] args) {
		

		try {
			System.setProperty(unnamed.M.B(""), unnamed.M.B(""));
			processAllFiles();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
	}
	
	private static void processAllFiles() throws IOException, VelroniaException, MessagingException {

		EmailAttachmentParser mp = new EmailAttachmentParser();
	
		File maildir = new File(unnamed.M.B(""));
		File attach_dir = new File(unnamed.M.B("")); // where to save the attachments
		FileUtil2.deleteRecursively(attach_dir);
		attach_dir.mkdirs();

		FileNameFilter fnf = new FileNameFilter();
		fnf.addIncludePattern(unnamed.M.B(""));
		
		File[] fa = maildir.listFiles(fnf);
		String dummyStr = unnamed.M.B("");
		for(int i = 0; i<fa.length; i++) {
			
			List<File> attachments = new ArrayList<File>();
			List<String> boundariesCol = new ArrayList<String>();
			MailBatch batch = new MailBatch();
			mp.collectAttachments(fa[i], boundariesCol, batch );
			
			if(boundariesCol.size()==0){
				System.out.println(fa[i].getName() + unnamed.M.B(""));
				continue;
			}
	
			
			File parsedFile = null;
			if(batch.getState() == 1) {
				parsedFile = mp.extractAttachments(fa[i], attach_dir, attachments, dummyStr, dummyStr, false, true);
			} else {
				parsedFile = mp.saveAttachments(fa[i], attach_dir, attachments, dummyStr, true, batch);
			}
			
			if(parsedFile != null) {
				File f2 = new File(attach_dir, fa[i].getName());				
				if(f2.exists()){
					f2.delete();
				}
				parsedFile.renameTo(f2);
				continue;
			}
			
	
			System.out.println(fa[i].getName() + unnamed.M.B(""));
	
		}
		
		FileUtil2.printSystemInfo(unnamed.M.B(""));
		
	}

	private boolean readEncodedPart(List<MailPart> partsCol, LineNumberReader ln, String line) throws IOException, FileNotFoundException {
		
		String fileName = line.substring(unnamed.M.B("").length());
		
		File tempFile = File.createTempFile("", null); //$NON-NLS-1$
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(tempFile));
		
		fos.write(new StringBuilder(line).append("\r\n").toString().getBytes()); //$NON-NLS-1$
				
		boolean blankLineFound = false;
		while((line = ln.readLine())!=null) {
			fos.write(new StringBuilder(line).append("\r\n").toString().getBytes()); //$NON-NLS-1$
			if(line.trim().equals(unnamed.M.B(""))) {
				fos.write("\r\n".getBytes()); //$NON-NLS-1$
				blankLineFound = true;
				break;
			}
		}
		fos.close();
		
		if(!blankLineFound) {
			tempFile.delete();
			return false;
		} 

		
		if(!decodeTransferEncoding(tempFile, unnamed.M.B(""))) {
			return false;
		}
		
		FileEntry attFIn = new FileEntry();
		attFIn.setFile(tempFile);
		attFIn.setDescription(fileName);

		MailPart mPart = new MailPart();
		mPart.contentId = fileName;
		mPart.body = attFIn;
		
		partsCol.add(mPart);
		
		return true;
		
	}

	/*
	 * Determines whether a part with the given name is to be treated as an attachment.
	 * Parts with a Content-ID of a certain content type are not, unless a system
	 * property turns the Content-ID check off.
	 */
	private boolean isAttachable(String fileName, MIMEPart part) {

		if(fileName == null){
			return false;
		}

		String partType = part.getContentType();
		
		List<String> contentIdCol =  part.getHeader("Content-ID");
		if(System.getProperty(unnamed.M.B("")
				, "false").equals(unnamed.M.B(""))) {
			contentIdCol = null;
			
		}
		
		if(contentIdCol != null && contentIdCol.size() >0 && contentIdCol.get(0).trim().length()>0 && partType.toLowerCase().startsWith(unnamed.M.B(""))){		
			return false;
		}
		
		return true;
		
	
	}
	/**
	 * <p>
	 * Creates a collection of the attachments inside of a file. This list includes all the 
	 * attachments and in some cases the embedded objects. 
	 * </p>
	 * 
	 * <p>To find attachments of a specific type in this list, traverse through it.
	 * </p> 
	 * @param mailfile The file to parse
	 * @param boundaryCol The returned collection of boundaries that are found in the file
	 * @return A List of {@link MailPart} objects 
	 * @throws IOException In case of IO error
	 * @throws MessagingException in case of Messaging problems with the file
	 */
	@SuppressWarnings("unchecked")
	public List<MailPart> listAttachments(File mailfile, List<String> boundaryCol) throws IOException, MessagingException{
		
		List<MailPart> partsCol = new ArrayList<MailPart>();
		
		BoundaryLocator bLoader = new BoundaryLocator();
		String boundary = bLoader.extractBoundary(mailfile);
		
		if(bLoader.isContentTypeHeaderMissing() ) {
			/*
			 * Without a Content-Type header, try reading the file in the legacy format.
			 */ 
			if(parseLegacyFormat(mailfile, partsCol)) { 

				return partsCol;
				
			}
		}
		
		if(boundary == null || boundary.length()==0) { 
			return partsCol;
		}
		
		boundaryCol.add(boundary);
				
		FileInputStream fIn = new FileInputStream(mailfile);
		
		MIMEConfig config = new MIMEConfig();
		
		MIMEMessage mm = new MIMEMessage(fIn, boundary, config);
		
		List<MIMEPart> partsList = mm.getAttachments();
				
		/*
		 * Identify the parts that have a name
		 */
		for(int i=0; i<partsList.size(); i++) {
			
			MailPart mPart = new MailPart();
			
			mPart.mimePart = partsList.get(i);
			mPart.fileName = "" + (i+1); //$NON-NLS-1$
			
			/*
			 * First check to see if there is any name provided in the Content-Disposition or Content-type
			 * attributes.
			 */
			String fileName = getAttachmentName(partsList.get(i), true);
			
			if(isAttachable(fileName, partsList.get(i))) {
				mPart.contentId = fileName;
			} else {
				mPart.contentId = null;
			}	
			
			partsCol.add(mPart);
			
			/*
			 * Now collect the objects within these parts.
			 */
			String contentType = partsList.get(i).getContentType();
			mPart.inline = collectParts(mailfile, boundaryCol, config, contentType, partsCol, mPart.fileName);

		}
		fIn.close();
		
		
		uniquifyNames(partsCol);
		
		return partsCol;
		
	}

	private String insertAtMarker(boolean saveAsAttachment, String original, String toInsert) {
		
		String lcOriginal, tag;
		/*
		 * If the original is null, then return only the text to insert.
		 */
		if(original == null) {
			return toInsert;
		}
		
		if(saveAsAttachment) {
			
			tag= System.getProperty(unnamed.M.B(""), unnamed.M.B("")).toLowerCase(); 
			
			lcOriginal = original.toLowerCase();
			int location = lcOriginal.indexOf(tag);
	
			if(location >= 0) {
				/*
				 * Insert before the marker
				 */
				return new StringBuilder(original.substring(0, location)).append(toInsert).append(original.substring(location,original.length())).toString();
			} else {
				return new StringBuilder(original).append(toInsert).toString();
			}
			
		} else {

			tag = System.getProperty(unnamed.M.B(""), unnamed.M.B("")).toLowerCase(); 
			lcOriginal = original.toLowerCase();
			/*
			 * Insert after the end of the marker tag
			 */
			int location = lcOriginal.indexOf(tag);
			if(location >= 0) {
				location = lcOriginal.toLowerCase().indexOf('>',location);
				return new StringBuilder(original.substring(0, location+1)).append(toInsert).append(original.substring(location+1,original.length())).toString();
			} else {
				return new StringBuilder(toInsert).append(original).toString();
			}
			

		}
		
	}


	/**
	 * 
	 * @param fileIn
	 * @param out
	 */
	private static void decodeFile(File fileIn, File out) {
		
		try {

			FileUtil2.writeStream(out, MimeUtility.decode( new FileInputStream(fileIn), unnamed.M.B("")));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Copies the lines of the file up to the first boundary line into a temporary file and
	 * appends the insertion.
	 * @param strippedFile
	 * @param insertion
	 * @return The temporary file
	 */
	private File writeLinesUntil(File strippedFile, String insertion) throws FileNotFoundException, IOException {
		
		String line;
		boolean emptyOnImage = true;
		
		FileReader fr = new FileReader(strippedFile);
		LineNumberReader ln = new LineNumberReader(fr);
		
		File modifiedFile = File.createTempFile(blank, null);
		
		PrintWriter pw = new PrintWriter(modifiedFile);
		
		for(line=ln.readLine(); line !=null; line = ln.readLine()) {
			
			if(isBoundaryLine(line)) {
				break;
			}
			if(line.trim().length()==0 && emptyOnImage) {
				emptyOnImage = false;
				pw.println(unnamed.M.B(""));
			}
			
			pw.println(line);
		}
		
		
		pw.println(insertion);
		ln.close();
		pw.close();
		
		return modifiedFile;
		
	}


	/**
	 * 
	 * <p>
	 * Method to extract attachments and then moving all of them to the directory specified. Optionally, this 
	 * method can embed the given text back into the message.
	 * </p>
	 * 
	 * @param mailfile The file from which attachments are to be extracted
	 * @param attach_dir The target directory where the attachments are to be moved
	 * @param outCol The out parameter that receives the extracted files
	 * @param htmlText The text that is to be appended or inserted
	 * @param headerText The text inserted into plain text parts
	 * @param saveAsAttachment Should the html text be saved as attachment (true), or embedded (false)
	 * @param append Should the text be appended (true), or inserted at the top (false)
	 * @return The stripped file, or <code>null</code> when no boundaries were found
	 * @exception IOException 
	 * @exception MessagingException 
	 */
	public File extractAttachments(File mailfile, File attach_dir, List<File> outCol, 
			String htmlText, String headerText, boolean saveAsAttachment, boolean append) throws IOException, MessagingException {
		
		// Parts without a name are only moved out when this is set.
		boolean dumpInlineParts = false;
		
		/*
		 * List the files and the boundaries.
		 */
		List<String> boundariesCol = new ArrayList<String>();
		List<MailPart> partsCol = listAttachments(mailfile, boundariesCol);
		
		
		/*
		 * So there are no boundaries.
		 */
		if(boundariesCol.size() == 0) {
			return null;
		}

		
		Iterator<MailPart> it = partsCol.iterator();
		while(it.hasNext()) {
			
			MailPart mPart = it.next();
			
			if(mPart.contentId != null) {
				
				File attachedFile = attachmentFile(attach_dir, mPart.contentId);
				mPart.mimePart.moveTo(attachedFile);
				mPart.mimePart.close();
				
				// See what encoding was used
				List<String> cteCol = mPart.mimePart.getHeader("Content-Transfer-Encoding");
				if(cteCol != null && cteCol.size()>0 && cteCol.get(0) != null) {
					decodeTransferEncoding(attachedFile, cteCol.get(0));
				}
				
				outCol.add(attachedFile);
				
			} else {

				if(dumpInlineParts && !mPart.inline){	
					File f2 = new File(attach_dir, new StringBuilder(unnamed.M.B("")).append(mPart.fileName).append(unnamed.M.B("")).toString());
					
					mPart.mimePart.moveTo(f2);
				}
				mPart.mimePart.close();

			}				
		}
				
		/*
		 * Convert the file suitable for writing  data to it.
		 */
		File strippedFile = splitByBoundary(mailfile, partsCol, boundariesCol);
		
		if(htmlText != null && htmlText.length() > 0)  {
			/*
			 * Add the text
			 */
			rewriteMessage(strippedFile, htmlText, headerText, saveAsAttachment, append);
		}
		
		return strippedFile;

	}

	/**
	 * Inserts the text into the message file in place.
	 * @param mailfile
	 * @param generatedFile
	 * @return true if successful
	 * @throws VelroniaException 
	 * @throws FileNotFoundException 
	 */
	private boolean rewriteMessageFile(File mailfile, String generatedFile, String headerText, boolean append) throws VelroniaException, FileNotFoundException {
		
		FileInputStream origStream;
		MimeMessage origMesg;
		origStream = new FileInputStream(mailfile);
		
		origMesg = parseMessage(origStream);
		boolean b = insertTextAround(origMesg, generatedFile, headerText, append);
		
		try {
			origStream.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					new StringBuilder(unnamed.M.B("")).append(mailfile).append(unnamed.M.B("")).append(e.getMessage()).toString());
		}
		
		if(!b){
			return false;
		}
		
		try {
			File f = File.createTempFile(unnamed.M.B(""), null);
			MailUtil.saveMessage(origMesg, f);
			
			if(mailfile.exists()){
				mailfile.delete();
			}

			return f.renameTo(mailfile);
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					new StringBuilder(unnamed.M.B("")).append(e.getMessage()).toString());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, 
					new StringBuilder(unnamed.M.B("")).append(e.getMessage()).toString());
		}
		
		return false;
	}


	/**
	 * Writes the file up to its first boundary with the header text and moves the
	 * collected attachments of the batch into the directory.
	 * @param strippedFile
	 * @param attach_dir
	 * @param outCol
	 * @param headerText
	 * @param append
	 * @param batch
	 * @return The rewritten file, or <code>null</code> on failure
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public File saveAttachments(File strippedFile, File attach_dir, List<File> outCol, 
			String headerText, boolean append, MailBatch batch) {
		
		try {
			strippedFile = writeLinesUntil(strippedFile, headerText);
			
			List<Attachment> partsList = (List<Attachment>) (List) batch.getItems();
			
			/*
			 * Write the attachments
			 */
			for(int i=0; i<partsList.size(); i++) {
				File f = attachmentFile(attach_dir, partsList.get(i).getName());
				
				if(!FileInfoPrinter.createFileOperations().moveFile(partsList.get(i).getFile(), f)) {
					LoggingFW.log(40000, this, 
							new StringBuilder(unnamed.M.B(""))
								.append(partsList.get(i).getFile())
								.append(unnamed.M.B(""))
								.append(f)
								.toString());
					return null;
				}
			}

		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					new StringBuilder(unnamed.M.B("")).append(e.getMessage()).toString());
			return null;
		}
		
		return strippedFile;
	}


	/**
	 * <p>Reads the file up to the first boundary line and then reads the encoded part
	 * that follows it.
	 * </p>
	 * 
	 * @param mailFile
	 * @param partsCol
	 * @return <code>true</code> if a part was read
	 */
	private boolean parseLegacyFormat(File mailFile, List<MailPart> partsCol) {
		
		String line;
		try {
			FileReader fr = new FileReader(mailFile);
			LineNumberReader ln = new LineNumberReader(fr);
			
			while((line=ln.readLine())!=null) {
				if(isBoundaryLine(line)) {
					boolean b = readEncodedPart(partsCol, ln, line);
					ln.close();
					return b;
				}
			}
			ln.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					new StringBuilder(unnamed.M.B("")).append(e.getMessage()).toString());
		}
			
		return false;
			
	}




	/**
	 * @param line
	 */
	private boolean isBoundaryLine(String line) {

		if(RegexUtils.containsMatch(line, unnamed.M.B(""))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Extracts the boundary from a content type value.
	 * @param line
	 * @return The boundary without surrounding quotes
	 */
	private String extractHeaderValue(String line) {
		
		String value = RegexUtils.extract(line, 
				unnamed.M.B(""), 1, 2);
		if(value == null || value.trim().length() == 0) {
			value = RegexUtils.extract(line, 
					unnamed.M.B(""), 1, 2);
			
		}
		return stripQuotes(value);
	}


	/**
	 * Trims the delimiters out of the marker
	 * @param marker
	 * @return
	 */
	private String trimDelimiters(String marker) {
		

		if(marker==null){
			return null;
		}
		
		final String delimiterStart = unnamed.M.B("");
		final String delimiterEnd = unnamed.M.B("");
		
		String clean = marker.trim();
		
		int start = clean.indexOf(delimiterStart); 
		int end = clean.indexOf(delimiterEnd);
		if(start >= 0 && end >= 0 && end > start){
			return clean.substring(delimiterStart.length(), 
					clean.length() - delimiterEnd.length());
		} else {
			return clean;
		}
		
	}


	/*
	 * This method actually performs the changes specified by the filter. If no changes are performed,
	 * then it simply does nothing.
	 * 
	 * @param body
	 * @param contentType
	 * @param filter
	 * @return
	 */
	private boolean rewriteMultipartText(Object body, String contentType, MailTextFilter filter) {

		try {
			
			Multipart multipart = (Multipart) body;
			int changesMade = 0;

            for (int i = 0, n = multipart.getCount(); i < n; i++) {
                BodyPart part = multipart.getBodyPart(i);

                BodyPart bpart = part;
    			contentType = part.getContentType().toLowerCase();
    			
    			body = part.getContent();

    			if(contentType.toLowerCase().indexOf("text/html")>=0){
    				String text = body.toString();
    				String filteredText = filter.filterText(text);
    				if(!text.equals(filteredText)){
    					bpart.setContent(filteredText, contentType);
    					changesMade = 1;
    				}
    			} else if(contentType.toLowerCase().indexOf("text/plain")>=0){
    				String text = body.toString();
    				String filteredText = filter.filterHtml(text);
    				if(!text.equals(filteredText)){
    					bpart.setContent(filteredText, contentType);
    					changesMade = 2;
    				}    								
    			} else if(contentType.toLowerCase().indexOf(unnamed.M.B(""))>=0){
    				return rewriteMultipartText(body, contentType, filter);    				
    			}
            }
            
            if(changesMade>0){
            	return true;
            } else {
            	return false;
            }

		} catch (MessagingException e) {
			LoggingFW.log(40000, parserName, e.getMessage(), e);					
		} catch (IOException e) {
			LoggingFW.log(40000, parserName, e.getMessage(), e);										
		} catch (Exception e) {
			LoggingFW.log(40000, parserName, e.getMessage(), e);										
		}

		return false;
		
	}

	/**
	 * <p>
	 * Method to apply any filter on a message. The implementor provides a techniques to operate on instances of
	 * Java Mail API MimeMessage using an instance of {@link MailTextFilter} interface. The method 
	 * returns <code>true</code> when changes are made, and <code>false</code> when no changes are made.
	 * </p>
	 * @param message The Java Mail API MimeMessage instance to be filtered.
	 * @param filter The filter to be applied
	 * @return <code>true</code> on success, if changes were made, and <code>false</code>
	 * when no changes were made.
	 */
	public boolean rewriteMessageText(javax.mail.internet.MimeMessage message, MailTextFilter filter) {

		try {
			Object body = message.getContent();
			String contentType = message.getContentType();
			
			if(body instanceof Multipart){
				boolean changesMade = false;
				Multipart multipart = (Multipart) body;
                for (int i = 0, n = multipart.getCount(); i < n; i++) {
                    BodyPart part = multipart.getBodyPart(i);
                    
                    BodyPart bpart = part;
        			contentType = part.getContentType().toLowerCase();
        			
        			body = part.getContent();

        			if(contentType.toLowerCase().indexOf(unnamed.M.B(""))>=0 ||
        					contentType.toLowerCase().indexOf(unnamed.M.B(""))>=0){
        				
        				if(rewriteMultipartText(body, contentType, filter)) {
        					message.saveChanges();
        					return true;
        				} else {
        					continue;
        				}
        			} else if(contentType.toLowerCase().indexOf("text/html")>=0){
	    				String text = body.toString();
	    				String filteredText = filter.filterText(text);
	    				if(!filteredText.equals(body)){
	    					bpart.setContent(filteredText, contentType);
	    					changesMade = true;
	    				}
        			} else if(contentType.toLowerCase().indexOf("text/plain")>=0){
	    				String text = body.toString();
	    				String filteredText = filter.filterHtml(text);
	    				if(!filteredText.equals(body)){
	    					bpart.setContent(filteredText, contentType);
	    					changesMade = true;
	    				}    								
        			} 
                    
                }
                if(changesMade){
                	message.saveChanges();
                }
                
                return changesMade;
				                
			} else if(contentType.toLowerCase().indexOf("text/html")>=0){
				String text = body.toString();
				String filteredText = filter.filterText(text);
				if(filteredText.equals(body)){
					return false;
				} else {
					message.setContent(filteredText, contentType);
					message.saveChanges();
					return true;
				}
			} else if(contentType.toLowerCase().indexOf("text/plain")>=0){
				String text = body.toString();
				String filteredText = filter.filterText(text);
				if(filteredText.equals(body)){
					return false;
				} else {
					message.setContent(filteredText, contentType);
					message.saveChanges();
					return true;
				}								
			} 
            

		} catch (MessagingException e) {
			LoggingFW.log(30000, parserName, e.getMessage(), e);					
		} catch (IOException e) {
			LoggingFW.log(40000, parserName, e.getMessage(), e);										
		} catch (Exception e) {
			LoggingFW.log(40000, parserName, e.getMessage(), e);										
		}

		return false;		
	}
	
	private boolean containsString(List<String> boundaries, String line) {
		for(Iterator<String> it = boundaries.iterator(); it.hasNext(); ) {
			String b = new StringBuilder(blank).append(it.next()).toString();
			if(line.equals(b)){
				return true;
			}
		}
		return false;

	}


	private String getAttachmentName(MIMEPart mimePart, boolean removeGarbage) {
		
		List<String> dispositionCol = mimePart.getHeader("Content-Disposition");
		String fileName = null;
		
		try {

			if(dispositionCol!=null && dispositionCol.size()!=0) {
	
				ContentDisposition ct = new ContentDisposition(dispositionCol.get(0));
				fileName = ct.getParameter("filename");
			}
	
			if(fileName == null) {
				List<String> contentTypeCol = mimePart.getHeader("Content-Type");
				if(contentTypeCol!=null && contentTypeCol.size()!=0) {
						
					ContentType ct = new ContentType(contentTypeCol.get(0));
					fileName = ct.getParameter("name");				
						
					if(fileName == null && ct.match("message/rfc822")){
						fileName = new StringBuilder(unnamed.M.B("")).append(FileUtils.randomString(8)).append(unnamed.M.B("")).toString();
					}
				}

			}
	
			if(fileName!=null && removeGarbage)
				return MimeUtility.decodeText(fileName);
			else 
				return (fileName);

		} catch (ParseException pe) {
			LoggingFW.log(40000, this, 
					new StringBuilder(unnamed.M.B("")).append(pe.getMessage()).toString());
		} catch (UnsupportedEncodingException ue) {
			LoggingFW.log(40000, this, 
					new StringBuilder(unnamed.M.B("")).append(ue.getMessage()).toString());
		}
		
		return null;
	}





	/**
	 * <p>
	 * This method uses Java Mail API to insert text before or after a marker.
	 * </p>
	 * 
	 * @param message
	 * @param tag The text inserted into HTML parts
	 * @param headerText The text inserted into plain text parts
	 * @param append
	 * @return
	 */
	public boolean insertTextAround(MimeMessage message, String tag, String headerText, boolean append) {

		try {
			Object body = message.getContent();
			
			String contentType = message.getContentType();

			if(body instanceof Multipart){
				boolean changesMade = false;
				Multipart multipart = (Multipart) body;
                for (int i = 0, n = multipart.getCount(); i < n; i++) {
                    BodyPart part = multipart.getBodyPart(i);
        			contentType = part.getContentType().toLowerCase();
        			
        			BodyPart bpart = part;
        			body = part.getContent();
        			
	    			if(contentType.toLowerCase().indexOf(unnamed.M.B(""))>=0){
	    				if(insertInMultipart(body, contentType, tag, headerText, append)){
	    					message.saveChanges();
	    					return true;
	    				} else {
	    					continue;
	    				}
	    			} else if(contentType.toLowerCase().indexOf("text/html")>=0){
	    				String temp = insertAtMarker(append, body.toString(), tag);
	    				bpart.setContent(temp, contentType);
	    				changesMade = true;
	    			} else if(contentType.toLowerCase().indexOf("text/plain")>=0){
	    				String temp;
	    				if(append){
	    					temp = new StringBuilder(body.toString()).append("\r\n\r\n").append(headerText).toString();
	    				} else {
		    				temp = new StringBuilder(headerText).append("\r\n\r\n").append(body.toString()).toString();
	    				}
	    				
	    				bpart.setContent(temp, contentType);
	    				changesMade = true;
	    			}
                    
                }
                
                if(changesMade){
                	message.saveChanges();	
                	return true;
                }

			} else if(contentType.toLowerCase().indexOf("text/html")>=0){
				message.setContent(insertAtMarker(append, body.toString(), tag), contentType);
				message.saveChanges();
				return true;
			} else if(contentType.toLowerCase().indexOf("text/plain")>=0){
				String temp;
				if(append){
					temp = new StringBuilder(body.toString()).append("\r\n\r\n").append(headerText).toString();
				} else {
					temp = new StringBuilder(headerText).append("\r\n\r\n").append(body.toString()).toString();
					
				}
				
				message.setContent(temp, contentType);
				message.saveChanges();
				return true;
			}

		} catch (MessagingException e) {
			LoggingFW.log(40000, parserName, e.getMessage(), e);					
		} catch (IOException e) {
			LoggingFW.log(40000, parserName, e.getMessage(), e);										
		} catch (Exception e) {
			LoggingFW.log(40000, parserName, e.getMessage(), e);										
		}

		return false;
	}
	

	/**
	 * <p>Inserts the header tag into HTML parts and appends the footer tag to plain
	 * text parts of a multipart body.
	 * </p>
	 * 
	 * @param body
	 * @param contentType
	 * @param headerTag
	 * @param footerTag
	 * @param append
	 * @return <code>true</code> when changes were made
	 */
	private boolean insertInMultipart(Object body, String contentType, String headerTag, String footerTag, boolean append) {
		
		try {

			Multipart multipart = (Multipart) body;
			int changesMade = 0;

			
            for (int i = 0, n = multipart.getCount(); i < n; i++) {
                BodyPart part = multipart.getBodyPart(i);
                
                BodyPart bpart = part;
    			contentType = part.getContentType().toLowerCase();
    			
    			body = part.getContent();
    			
    			if(contentType.toLowerCase().indexOf("text/html")>=0){
    				bpart.setContent(insertAtMarker(append, body.toString(), headerTag), contentType);
    				changesMade = 1;
    			} else if(contentType.toLowerCase().indexOf("text/plain")>=0){
    				String temp;
    				temp = new StringBuilder(body.toString()).append("\r\n\r\n").append(footerTag).toString();    				
    				bpart.setContent(temp, contentType);
    				changesMade = 2;
    			} else if(contentType.toLowerCase().indexOf(unnamed.M.B(""))>=0){
    				return insertInMultipart(body, contentType, headerTag, footerTag, append);    				
    			}
    			
            }
            if(changesMade>0){
            	return true;
            } else {
            	return false;
            }

		} catch (MessagingException e) {
			LoggingFW.log(40000, parserName, e.getMessage(), e);					
		} catch (IOException e) {
			LoggingFW.log(40000, parserName, e.getMessage(), e);										
		} catch (Exception e) {
			LoggingFW.log(40000, parserName, e.getMessage(), e);										
		}
		return false;
	}


	private void base64DecodeFile(File file) throws IOException {

		FileReader fr = new FileReader(file);
		LineNumberReader ln = new LineNumberReader(fr);
		
		File depad = File.createTempFile("base64", null);
		FileOutputStream fos = new FileOutputStream(depad);
		
		String line;
		for(line=ln.readLine(); line!=null; line=ln.readLine()) {
			byte[] b = ByteCodec.decode(line.toCharArray());
			fos.write(b);
		}
		fos.close();
		fr.close();
		
		boolean deleted = file.delete();
		if(!deleted){
			LoggingFW.log(40000, this, new StringBuilder(unnamed.M.B("")).append(file.getAbsolutePath()).toString());
		}
		
		boolean renamed = depad.renameTo(file);
		if(!renamed){
			LoggingFW.log(40000, this, new StringBuilder(unnamed.M.B("")).append(depad.getAbsolutePath()).append(unnamed.M.B("")).append(file.getAbsolutePath()).toString());
		}
		
	}


	private boolean collectParts(File mailFile, List<String> boundaryCol, MIMEConfig config, String contentType, List<MailPart> partsCol, String prefix) throws IOException {
		
		String boundary = extractHeaderValue(contentType);
		if(boundary == null || boundary.length()<=0){
			return false;
		}

		boundaryCol.add(boundary);
		
		FileInputStream fIn = new FileInputStream(mailFile);
		
		MIMEMessage mmm = new MIMEMessage(fIn, boundary, config);
		List<MIMEPart> partsList = mmm.getAttachments();
		
		/*
		 * Identify the parts that have a name
		 */
		for(int i=0; i<partsList.size(); i++) {
			
			MailPart mPart = new MailPart();
			
			mPart.mimePart = partsList.get(i);
			mPart.fileName = new StringBuilder(prefix).append(unnamed.M.B("")).append(i+1).toString();
			
			/*
			 * First check to see if there is any name provided in the Content-Disposition or Content-type
			 * attributes.
			 */
			String fileName = getAttachmentName(partsList.get(i), true);
			
			if(isAttachable(fileName, partsList.get(i))) {
				mPart.contentId = fileName;
			} else {
				mPart.contentId = null;
			}	
			
			partsCol.add(mPart);
			
			/*
			 * Now collect the objects within these parts.
			 */
			String innerContentType = partsList.get(i).getContentType();
			mPart.inline = collectParts(mailFile, boundaryCol, config, innerContentType, partsCol, mPart.fileName);

		}
		fIn.close();
		
		return true;
		
	}
	
	/**
	 * Decodes the file in place using the given content transfer encoding.
	 * 
	 * @param file
	 * @param contentTransferEncoding
	 * @return <code>true</code> when the file was decoded
	 * @throws IOException
	 */
	private boolean decodeTransferEncoding(File file, String contentTransferEncoding) throws IOException {
		
		if(!file.exists()) {
			return false;
		}
		
		File depad;
		
		depad = File.createTempFile("base64", null);
		
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(depad));
		BufferedInputStream fin = new BufferedInputStream(new FileInputStream(file));
        InputStream decoder;
        
		/*
		 * Decode the file
		 */
		try {
			decoder = MimeUtility.decode(fin, contentTransferEncoding);
	        byte[] buffer = new byte[4096];
	        int len = decoder.read(buffer);
	        while (len != -1) {
	            fos.write(buffer, 0, len);
	            len = decoder.read(buffer);
	        }
	        decoder.close();
	        fos.close();

	        /*
	         * Delete the old file and rename the decoded file
	         */
	        boolean deleted = file.delete();
	        if(!deleted){
	        	LoggingFW.log(40000, this, new StringBuilder(unnamed.M.B("")).append(file.getAbsolutePath()).toString());
	        }
	        boolean renamed = depad.renameTo(file);
	        if(!renamed){
	        	LoggingFW.log(40000, this, 
	        			new StringBuilder(unnamed.M.B("")).append(depad.getAbsolutePath()).append(unnamed.M.B("")).append(file.getAbsolutePath()).toString());	
	        }
	        return true;
	        
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, new StringBuilder(unnamed.M.B("")).append(file.getAbsolutePath()).append(unnamed.M.B("")).append(e.getMessage()).toString());			
			fos.close();
			return false;
		}
        
	}


	/*
	 * Returns the file for an attachment name inside the given directory. Only the last
	 * component of the name is used, so the file always lies directly in the directory.
	 */
	private File attachmentFile(File dir, String name) throws IOException {
		String baseName = name == null ? "" : new File(name).getName();
		if(baseName.length() == 0 || baseName.equals(".") || baseName.equals("..")) {
			throw new IOException("Invalid attachment name: " + name);
		}
		return new File(dir, baseName);
	}


	private javax.mail.Session getSession() {
		if(session == null) {
			session = javax.mail.Session.getInstance(new Properties());
		}
		return session;
	}
	

}
