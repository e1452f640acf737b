/*
 * Splits stored mail files into their MIME parts, writing named parts out as separate files and
 * rebuilding the message without them; it can also change the body text of a parsed JavaMail
 * message. parseParts finds a boundary, or a legacy embedded block, parses the parts with
 * MimeParser and walks nested multiparts through parseNestedParts. Each part becomes a MailOptions
 * entry holding a position label (user), an output file name (host, null when the part stays
 * inline) and its handler. renderParts lists these entries, while splitToFile writes the named
 * parts and then calls rebuildParts, which relies on the boundaries collected in excludeFileNames
 * appearing in the same order as the list. replaceBodyText and transformMessage edit text parts in
 * place and call saveChanges, and all messages share one lazily created static Session.
 */
package com.velronia.mail.test;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils2;
import com.velronia.util.KmpMatcher;
import com.velronia.util.PatternFileFilter;
import com.velronia.file.util.FileInfoReporter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.core.util.text.HeaderTokenizer;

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

import mime.parse.core.MailHandler;
import mime.parse.core.MessageScanner;
import mime.parse.core.MimeParser;
import mime.parse.core.ParseOptions;
import unnamed.StringDecoder;

@SuppressWarnings({"deprecation", "unchecked"})
public class MailSplitter {

	// Key passed to MailHandler.getHeader in getAttachmentName and shouldKeepPart.
	private static final String EMPTY2 = "";
	// Parameter key and type pattern used in getAttachmentName, and the temp-file prefix in
	// decodeWithEncoding.
	private static final String EMPTY = "";

	// Created by the first getSession call with empty Properties; because it is static, every
	// instance reuses it afterwards.
	private static Session mailSession = null;

	// Takes a parameter from the first value of a header parsed as a ContentDisposition. If that
	// yields nothing, it reads the header again as a ContentType and takes its parameter. When
	// that is also missing but the type matches, it builds a name around an 8-character random
	// string. With compensate the result goes through MimeUtility.decodeText, so encoded-word
	// names come back readable. ParseException and UnsupportedEncodingException are logged and
	// give null, as does a part without the header.
	private String getAttachmentName( MailHandler mailHandler, boolean compensate ){
		String text = null;
		List<String> list1 = mailHandler.getHeader( EMPTY2 );
		try {
			if ( list1 != null && list1.size() != 0 ){
				// Only the first header value is used; any later values are ignored.
				ContentDisposition contentDisposition = new ContentDisposition( list1.get(0) );
				text = contentDisposition.getParameter( EMPTY );
			}
			// Compensating for missing file name
			if ( text == null ){
				list1 = mailHandler.getHeader( EMPTY2 );
				if ( list1 != null && list1.size() != 0 ){
					ContentType contentDisposition = new ContentType( list1.get(0) ); 
					text = contentDisposition.getParameter( EMPTY );
					// The random fallback name is produced only when the type matches, so other
					// unnamed parts stay null and remain inline.
					if ( text == null && contentDisposition.match( EMPTY ) )
						text = StringDecoder.decode("") + FileUtils.randomString(8) + StringDecoder.decode("");
				}
			}
			
			if ( text != null ){
				if ( compensate )
					return MimeUtility.decodeText( text );
				return text;
			}
		} catch (ParseException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
		}catch (UnsupportedEncodingException uee) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + uee.getMessage() );
		}
		return null;
	}

	
	// Parses the file, lets replaceBodyText change the body and closes the input. If nothing
	// changed, it returns false and leaves the file untouched. Otherwise it writes the message to
	// a temp file, deletes the original and renames the temp file into its place. If parseMessage
	// returns null, replaceBodyText catches the resulting exception and returns false, so a parse
	// failure also leaves the file alone.
	private boolean replaceInFile( File newFile, String quotedMessageText, String replyText, boolean newestOnTop ) throws VelroniaException, FileNotFoundException {
		boolean replaced = false;
		
		FileInputStream fis = new FileInputStream( newFile );
		MimeMessage mm = parseMessage( fis );
		replaced = replaceBodyText( mm, quotedMessageText, replyText, newestOnTop );
		try {
			// A failed close is only logged and does not stop the save that follows.
			fis.close();
		} catch (IOException e1) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") +  newFile + StringDecoder.decode("") + e1.getMessage());
		}

		if ( ! replaced )
			return false;
		
		// There are modifications that need to be saved
		try {
			// The original is deleted only after the modified message has been fully written to
			// the temp file.
			File file2 = File.createTempFile( StringDecoder.decode(""), null);
			MailHandlerWriter.write( mm, file2 );
			if ( newFile.exists() )
				newFile.delete();
			// By this point the original is already gone, so the return value reports only whether
			// the rename succeeded.
			return file2.renameTo( newFile );
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );	
		} catch (MessagingException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
		}
		return false;
	}

	/**
	 * Parses the mail file into a list of parts with their handlers and file names.
	 * Every boundary found is added to excludeFileNames.
	 */
	public List<MailOptions> parseParts( File emlFile, List<String> excludeFileNames ) throws IOException, MessagingException {
		// Entries appear depth-first, with each part followed directly by its nested parts,
		// because parseNestedParts appends after the parent has been added.
		ArrayList<MailOptions> mailHandlers = new ArrayList<MailOptions>();
		final MessageScanner messageScanner = new MessageScanner();

		String delimiter = messageScanner.findBoundary( emlFile );
		
		// A successful legacy parse returns a single embedded-file entry and leaves
		// excludeFileNames untouched. A failed one falls through to boundary parsing.
		if ( messageScanner.isLegacyFormat() && tryParseLegacy( emlFile, mailHandlers ) )
			return mailHandlers;
		// Without a boundary the list comes back empty and excludeFileNames stays unchanged, which
		// splitToFile treats as nothing to split.
		if ( delimiter != null && delimiter.length() != 0 ) {
			// Recorded so rebuildParts can recognise this boundary's lines when it copies the
			// file.
			excludeFileNames.add( delimiter );
			FileInputStream is = new FileInputStream( emlFile );
			ParseOptions pOptions = new ParseOptions();
			MimeParser mp = new MimeParser( is, delimiter, pOptions );
			List<MailHandler> mhl = mp.parse();
			for ( int i=0; i<mhl.size(); i++ ){
				MailOptions mailUser = new MailOptions();
				mailUser.handler = mhl.get(i);
				// 1-based position label; for example, the third top-level part is labelled "3",
				// and parseNestedParts extends this label for children.
				mailUser.user = "" + (i+1);
				String name1 = getAttachmentName( mhl.get(i), true ); // Compensate
				// host is set only for a named part that shouldKeepPart accepts; a null host means
				// the part stays inline in the rebuilt message.
				if ( shouldKeepPart( name1, mhl.get(i) ) )
					mailUser.host = name1;
				else
					mailUser.host = null;
				
				mailHandlers.add( mailUser );
				// enabled records whether this part's content type carried its own boundary and
				// therefore has children listed after it.
				mailUser.enabled = parseNestedParts( emlFile, excludeFileNames, pOptions, mhl.get(i).getContentType(), mailHandlers, mailUser.user );
			}
			is.close();
			// Deduplication runs after the whole tree is collected, so names from nested parts are
			// compared as well.
			dedupeNames( mailHandlers ); // Unique names

		}
		return mailHandlers;
	}

	// Decodes src with MimeUtility under a fixed transfer encoding and streams the result into
	// dest; errors are only printed.
	private static void decodeFile(File src, File dest) {
		try {
			InputStream in = MimeUtility.decode( new FileInputStream(src), StringDecoder.decode("") );
			FileUtil2.writeStream( dest, in );
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	// insertMarkerLine first makes a copy of the mail that is cut at the first marker line and
	// ends with the delimiter. Then every entry of fel is copied into baseDir under its entry
	// name. Returns that temp copy, or null if any copy or IO step fails.
	public File writePartFiles( File emlFile, File baseDir, List<File> files, String delimiter, boolean copyAttacedFiles, FileEntryList fel ){
		int i = 0;

		try {
			emlFile = insertMarkerLine( emlFile, delimiter );

			List<NamedFileRef> list = fel.getEntries();
			i = 0;
			while( i < list.size() ){	
					// resolveInBaseDir throws IOException for names that escape baseDir; the catch
					// below turns that into a null result.
					File ff = resolveInBaseDir( baseDir, list.get(i).getName() );
					if ( FileInfoReporter.createOperations().copyFile(list.get(i).getFile(), ff) == false ) {
						LoggingFW.log( 40000, this, StringDecoder.decode("") + list.get(i).getFile() + StringDecoder.decode("") + ff );
						return null;
					}

				i++;
			}
		} catch (IOException e){
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
			return null;
		}

		return emlFile;
	}	

	/**
	 * Parses the mail file and returns a listing of its parts.
	 * @param emlFile - The file to parse
	 * @param excludeFileNames - A list that receives the names of the attached files
	 */
	public String renderParts( File emlFile, List<String> excludeFileNames, FileEntryList fel ) throws IOException, MessagingException {
		// Boundaries go to a throwaway list, so the caller's excludeFileNames receives only part
		// names from this method.
		List<MailOptions> mailHandlers = parseParts( emlFile, new ArrayList<String>() );
		StringBuffer sb = new StringBuffer();
		// Mode starts at 1 and becomes 2 once any entry carries an attachment from a legacy
		// embedded block; processDirectory uses the mode to choose between splitToFile and
		// writePartFiles.
		fel.setMode( 1 );
		Iterator<MailOptions> iter = mailHandlers.iterator();
		while ( iter.hasNext() ) {
			MailOptions mailUser = (MailOptions) iter.next();
			// One row per part: the label, a separator, then the name or a fixed text when the
			// part has no name.
			sb.append( mailUser.user ).append( StringDecoder.decode("") ).append( mailUser.host == null ? StringDecoder.decode("") : mailUser.host );
			if ( mailUser.host != null )
				excludeFileNames.add( mailUser.host );

			// Handlers are released because nothing is written here; legacy entries have no
			// handler.
			if ( mailUser.handler != null )
				mailUser.handler.release();
			if ( mailUser.attachment != null ){
				fel.setMode( 2 );
				fel.addEntry(  mailUser.attachment.getFile(), mailUser.host );
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void processDirectory() throws IOException, VelroniaException, MessagingException{

		int i = 0;

		MailSplitter es = new MailSplitter();
		File root = new File(StringDecoder.decode(""));
		File out = new File( StringDecoder.decode("") );
		FileUtils2.deleteRecursively( out );
		out.mkdirs();
		PatternFileFilter mfReg = new PatternFileFilter();
		mfReg.addInclude( StringDecoder.decode("") );
		
		File files[] = root.listFiles( mfReg );
		String delimiter = StringDecoder.decode("");
		while ( i < files.length ){
			File ovFile = null;
			List<File> fContainer = new ArrayList<File>();	
			List<String> excludeList = new ArrayList<String>();
			FileEntryList fel = new FileEntryList();
			es.renderParts( files[i], excludeList, fel );
			// No named part was found, so a message is printed and nothing is written for this
			// file.
			if ( excludeList.size() == 0 ){
				System.out.println( files[i].getName() + StringDecoder.decode("") );
			}
			else {
				if ( fel.getMode() == 1 ){
					// The same delimiter is passed as both path and markerText, with newestOnTop
					// false and copyAttacedFiles true.
					File ff = es.splitToFile( files[i], out, fContainer, delimiter, delimiter, false, true );
					ovFile = ff;
				}
				else
					ovFile = es.writePartFiles( files[i], out, fContainer, delimiter, true, fel );
				
				if (ovFile == null)
					System.out.println( files[i].getName() + StringDecoder.decode("") );
				else {
					File dest = new File( out, files[i].getName() );
					// An earlier result with the same name is replaced.
					if ( dest.exists() )
						dest.delete();
			
					ovFile.renameTo( dest );
				}
			}
			i++;
		}
		
		FileUtil2.openFile( StringDecoder.decode(""));
	}


	// For a multipart message it walks the top-level parts. A nested multipart goes to
	// applyToMultipart, and the first success saves and returns at once. A part matched by the
	// first text test gets quotedMessageText inserted through insertMarker; a part matched by the
	// second gets replyText joined with a separator. A non-multipart message has its whole content
	// changed the same way. Any exception is logged and gives false.
	public boolean replaceBodyText( MimeMessage mimeMessage, String quotedMessageText, String replyText, boolean newestOnTop ) {
		boolean bodyReplaced = false;
		try {
			Object messageContent = mimeMessage.getContent();
			String messageContentType = mimeMessage.getContentType();
 
			if ( messageContent instanceof Multipart ){
				Multipart mp = (Multipart)messageContent;
				for ( int i=0; i<mp.getCount(); i++ ){
					BodyPart bp = mp.getBodyPart(i);
					messageContent = bp.getContent();
					// Lowercased so the type tests below do not depend on case.
					messageContentType = bp.getContentType().toLowerCase();
					if ( messageContentType.indexOf( StringDecoder.decode("")) >= 0 ){
						// Recursively apply to this content
						if ( applyToMultipart( messageContent, messageContentType, quotedMessageText, replyText, newestOnTop ) ) {
							mimeMessage.saveChanges();
							return true;
						}
					}
					else if ( messageContentType.indexOf( "" ) >= 0 ){
						bp.setContent( insertMarker( newestOnTop, messageContent.toString(), quotedMessageText ), messageContentType );
						bodyReplaced = true;
					}
					else if ( messageContentType.indexOf( "" ) >= 0 ){
						String s;
						// With existing text "A" and reply "R", newestOnTop gives "A", separator,
						// "R"; otherwise the result is "R", separator, "A".
						if ( newestOnTop )
							s = messageContent.toString() + StringDecoder.decode("") + replyText;
						else
							s = replyText + StringDecoder.decode("") + messageContent.toString();
						bp.setContent( s, messageContentType );
						bodyReplaced = true;
					}	
				}
				
				// saveChanges updates the message headers to match the new content, and is called
				// only when a part changed.
				if ( bodyReplaced )
					mimeMessage.saveChanges();
				return bodyReplaced;
			}
			else if ( messageContentType.toLowerCase().indexOf( "" ) >= 0 ){
				// The type test uses a lowercased copy, but setContent keeps the original type
				// string.
				mimeMessage.setContent( insertMarker( newestOnTop, messageContent.toString(), quotedMessageText ), messageContentType );
				mimeMessage.saveChanges();
				return true;
			}
			else if ( messageContentType.toLowerCase().indexOf( "" ) >= 0 ){
				String s;
				if ( newestOnTop )
					s = messageContent.toString() + StringDecoder.decode("") + replyText;
				else
					s = replyText + StringDecoder.decode("") + messageContent.toString();

				mimeMessage.setContent( s, messageContentType );
				mimeMessage.saveChanges();
				return true;
			}
		
		
		} catch (MessagingException e) {
			LoggingFW.logException( 40000, "", e.getMessage(), e );
		} catch (IOException e) {
			LoggingFW.logException( 40000, "", e.getMessage(), e );
		} catch (Exception e) {
			LoggingFW.logException( 40000, "", e.getMessage(), e );
		}


		return false;
	}
	
	// Looks up a value under a first key with HeaderTokenizer and tries a second key when the
	// first gives null or blank. It then removes one surrounding pair of quotes through
	// stripQuotes.
	private String extractMarkedValue( String embedMarker ){
		String s = HeaderTokenizer.extractValue( embedMarker, StringDecoder.decode(""), 1, 2 );
		if ( s == null || s.trim().length() == 0 )
			s = HeaderTokenizer.extractValue( embedMarker, StringDecoder.decode(""), 1, 2 );
		return stripQuotes( s );
	}

	// Copies the file to a temp file up to the first marker line; that line and everything after
	// it are dropped. A fixed line is inserted before the first blank line, then the marker is
	// appended. println writes platform line endings.
	private File insertMarkerLine( File newFile, String marker ) throws FileNotFoundException, IOException {
		FileReader fr = new FileReader( newFile );
		LineNumberReader lnr = new LineNumberReader( fr );
		String line;
		File ovFile = File.createTempFile("", null);
		PrintWriter pw = new PrintWriter(ovFile);
		boolean markerLine = true;
		while ( (line = lnr.readLine() ) != null ){
			if ( isMarkerLine( line ) ){
				break;
			}
			// The flag makes the insertion happen only once, at the first blank line, which ends
			// the header block.
			if ( line.trim().length() == 0 && markerLine ) {
				markerLine = false;
				pw.println( StringDecoder.decode("") );
			}
			pw.println(line);
		}
		pw.println( marker );

		lnr.close();
		pw.close();
		return ovFile;
	}

	public static void main(String[] args) {
		try {
			// Sets a system property before processing so the property lookups in the other
			// methods can see it.
			System.setProperty( StringDecoder.decode(""), StringDecoder.decode(""));
			MailSplitter.processDirectory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Returns null when parseParts found no boundary. Each named part is written to baseDir,
	// transfer-decoded in place using the first value of a header, and added to files, while
	// handlers are released. rebuildParts then produces the remainder, and embedFile adds the path
	// text when path is non-empty.
	public File splitToFile( File emlFile, File baseDir, List<File> files, String path, String markerText, boolean newestOnTop, boolean copyAttacedFiles ) throws IOException, MessagingException {
		int i = 0;
		List<String> excludeFileNames = new ArrayList<String>();
		
		List<MailOptions> mailHandlers = parseParts( emlFile, excludeFileNames );
		if ( excludeFileNames.size() == 0 ){
			return null;
		}
		
		Iterator<MailOptions> iter = mailHandlers.iterator();
		
		while ( iter.hasNext() ) {
			MailOptions mailUser = iter.next();
			if ( mailUser.host != null ) {
				File ff = resolveInBaseDir( baseDir, mailUser.host );
				mailUser.handler.writeTo( ff );
				mailUser.handler.release();

				List<String> list2 = mailUser.handler.getHeader( "" );
				if ( list2 != null && list2.size() > 0 && list2.get(0) != null ){
					// decodeWithEncoding replaces ff with its decoded bytes; an unknown encoding
					// leaves ff as written.
					decodeWithEncoding( ff, list2.get(0) );
				}

				files.add( ff );
			}
			else {
				// Unnamed parts are only written out when i is set
				if ( i != 0 && ! mailUser.enabled ){
					File ff = new File( baseDir, StringDecoder.decode("") + mailUser.user + StringDecoder.decode("") );
					mailUser.handler.writeTo( ff );
				}
				mailUser.handler.release();
			}
		}

		File ovFile = null;
		// rebuildParts reads the first collected boundary, which the empty check above guarantees
		// exists.
		ovFile = rebuildParts( emlFile, mailHandlers, excludeFileNames );

		if ( path != null && path.length() > 0 ){
			// Parameters map onto embedFile as path to fileName, markerText to embedMarker,
			// newestOnTop to replaceAscii and copyAttacedFiles to addBackupProcessingNumber.
			embedFile( ovFile, path, markerText, newestOnTop, copyAttacedFiles );
		}
		
		return ovFile;
	}
	
	/**
	 * Inserts textToInsert into origContent. With newestOnTop the text goes before the delimiter tag,
	 * or at the end; otherwise it goes after the closing '>' of the tag, or at the start.
	 */
	private String insertMarker( boolean newestOnTop, String origContent, String textToInsert ){
		final boolean indicatingTextOnly = newestOnTop;
		
		// With no original content, the result is just the inserted text.
		if ( origContent == null )
			return textToInsert;
		
		if ( indicatingTextOnly ){
			// The tag comes from a system property with a default and is searched
			// case-insensitively on a lowercased copy.
			String delimiterTag = System.getProperty( StringDecoder.decode(""), StringDecoder.decode("") ).toLowerCase();
			int preambleIx = -1;
			// Example: with the tag at index 10, the text is spliced in at 10 so it sits directly
			// before the tag.
			if ( ( preambleIx = origContent.toLowerCase().indexOf( delimiterTag) ) >= 0 ) {
				String newHtml = origContent.substring( 0, preambleIx)
					+ textToInsert 
					+ origContent.substring( preambleIx, origContent.length() );
				return newHtml;
			}
			else
				return origContent + textToInsert;
		}
		else {
			String delimiterTag = System.getProperty( StringDecoder.decode(""), StringDecoder.decode("") ).toLowerCase();
			int preambleIx = -1;
			if ( ( preambleIx = origContent.toLowerCase().indexOf( delimiterTag) ) >= 0 ) {
				// Finds the first '>' at or after the tag; with the tag at 5 and '>' at 11, the
				// text goes in at 12. If no '>' follows, -1 plus 1 puts the text at the start.
				preambleIx = origContent.toLowerCase().indexOf( '>', preambleIx);
				String newHtml = origContent.substring( 0, preambleIx + 1)
					+ textToInsert 
					+ origContent.substring( preambleIx + 1, origContent.length() );
				return newHtml;
			}
			else
				return textToInsert + origContent;
		}
	}

	// The first occurrence of a name keeps it, and later duplicates get their 1-based position as
	// a prefix. For example, "a.txt" at indexes 0 and 2 gives "a.txt" and "3a.txt", and another at
	// index 4 gives "5a.txt".
	private void dedupeNames( List<MailOptions> mailUsers ){
		// Repeated names get their position as prefix
		Set<String> names = new HashSet<String>();
		for ( int i=0; i<mailUsers.size(); i++ ){
			if ( mailUsers.get(i).host != null ) {
				if ( names.contains( mailUsers.get(i).host ) )
					mailUsers.get(i).host = (i + 1) + "" + mailUsers.get(i).host;
				names.add( mailUsers.get(i).host );
			}
		}
	}

	@SuppressWarnings("static-access")
	private boolean applyToMultipart( Object messageContent, String messageContentType, String delimiterTag, String textToInsert, boolean newestOnTop ){
		
		try {
			Multipart mp = (Multipart)messageContent;
			int bodyReplaced = 0;
			for ( int i=0; i<mp.getCount(); i++ ){
				BodyPart bp = mp.getBodyPart(i);
				messageContent = bp.getContent();
				messageContentType = bp.getContentType().toLowerCase();
				if ( messageContentType.toLowerCase().indexOf( "" ) >= 0 ) {
					bp.setContent( insertMarker( newestOnTop, messageContent.toString(), delimiterTag ), messageContentType );
					bodyReplaced = 1;
				}
				else if ( messageContentType.toLowerCase().indexOf( "" ) >= 0 ){
					bp.setContent( 
							messageContent.toString() + StringDecoder.decode("") + textToInsert, 
							messageContentType
							);
					bodyReplaced = 2;
				}
				else if ( messageContentType.toLowerCase().indexOf( StringDecoder.decode("") ) >= 0 ) {
					// Returns the nested result directly, which ends the loop; changes made
					// earlier at this level are reported only through that result.
					return applyToMultipart( messageContent, messageContentType, delimiterTag, textToInsert, newestOnTop ); // Recursive invocation
				}
			}
			if ( bodyReplaced > 0 )
				return true;
		} catch (MessagingException e) {
			LoggingFW.logException( 40000, "", e.getMessage(), e );
		} catch (IOException e) {
			LoggingFW.logException( 40000, "", e.getMessage(), e );
		} catch (Exception e) {
			LoggingFW.logException( 40000, "", e.getMessage(), e );
		}

		return false;
	}

	private File rebuildParts( File newFile, List<MailOptions> mailHandlers, List<String> excludeFileNames ) throws IOException{
		// Copies the source to a temp file with CRLF endings, switching between keeping and
		// dropping lines at every line that equals a collected boundary. The nth boundary line
		// selects the nth entry of mailHandlers, and a named entry drops its section including the
		// boundary line. Example with entries [named, unnamed]: boundary 1 drops, boundary 2
		// keeps, and boundary 3 is past the list and keeps. Lines before the first boundary are
		// kept.
		int excludeListWalker = -1;
		boolean write = true;
		boolean firstWrite = true;
		
		FileReader fr = new FileReader( newFile );
		LineNumberReader lnr = new LineNumberReader( fr );
		String line;
		File ovFile = File.createTempFile( StringDecoder.decode(""), null);

		FileOutputStream fos = new FileOutputStream( ovFile ); 
	
		String s = "\r\n";
		
		while ( (line = lnr.readLine() ) != null ){
			if ( containsString( excludeFileNames, line ) ){
				excludeListWalker++;
				// Parts saved as separate files are left out
				if ( excludeListWalker < mailHandlers.size() && mailHandlers.get( excludeListWalker ).host != null )
					write = false;
				else
					write = true;
			}
			if ( write ){
				if ( excludeListWalker >= 0 )
					firstWrite = false;
				// getBytes uses the platform default charset.
				fos.write( line.getBytes() );
				fos.write( s.getBytes() );
			}
		}
		fr.close();
		
		// True only if nothing was written after the first boundary, meaning every part was
		// removed. A placeholder part opened with the first boundary is then added so the message
		// keeps a body.
		if ( firstWrite ) {
			fos.write(
					(
						StringDecoder.decode("")
							+ excludeFileNames.get(0)
							+ s
							+ StringDecoder.decode("") + s
							+ s 
							+ s
					).getBytes()
			);
		}
		// The output ends with a line built from the first boundary.
		fos.write(
			(StringDecoder.decode("")
					+ excludeFileNames.get(0)
					+ ""
					+ s
			).getBytes()
		);
		
		fos.close();
		// If the file is still at this path when the JVM exits it is deleted, so callers must move
		// it to keep it.
		ovFile.deleteOnExit();
		return ovFile;
	}

	// The file name is whatever follows a fixed prefix on the marker line. The marker line and the
	// following lines, up to and including a terminator line, are copied with CRLF into a temp
	// file. An unterminated block deletes the file and gives false. After successful decoding, an
	// entry is added with host set to the name and the file as its attachment, but no handler.
	private boolean parseEmbeddedBlock( List<MailOptions> mailHandlers, LineNumberReader lnr, String line ) throws IOException, FileNotFoundException {
		File file = null;
		String fileName = line.substring( StringDecoder.decode("").length() );
		file = File.createTempFile("", null );
		OutputStream os = new BufferedOutputStream( new FileOutputStream( file ) );
		os.write( (line + "\r\n").getBytes() );
		boolean unTerminated = true;
		while ( ( line = lnr.readLine() ) != null ){
			os.write( (line + "\r\n").getBytes() );
			if ( line.trim().equals( StringDecoder.decode("") ) ){
				os.write( "\r\n".getBytes() );
				unTerminated = false;
				break;
			}
		}
		os.close();
		if ( unTerminated ){
			file.delete();
			return false;
		}
		
		if ( decodeWithEncoding( file, StringDecoder.decode("") ) ){
			FileEntry fi = new FileEntry();
			fi.setFile( file );
			fi.setName( fileName );
			MailOptions mailUser = new MailOptions();
			mailUser.host = fileName;
			mailUser.attachment = fi;
			mailHandlers.add( mailUser );
			return true;
		}
		return false;
	}

	// An unnamed part is never kept. A named part is rejected only when a header has a non-blank
	// first value and its content type starts with a fixed prefix. A system property set to a
	// fixed value disables that header check.
	private boolean shouldKeepPart( String attachmentName, MailHandler mailHandler ){
		if ( attachmentName == null )
			return false;

		String contentType = mailHandler.getContentType();

		String excludeJpegMarkerStr = null;
		List<String> list1 = mailHandler.getHeader( EMPTY2 );
		if ( System.getProperty( StringDecoder.decode(""), "" ).equals( StringDecoder.decode("") ) )
			list1 = null;
				
		if ( list1 != null && list1.size() > 0 ){
			excludeJpegMarkerStr = list1.get(0);
			
			if ( excludeJpegMarkerStr.trim().length() > 0 ){
				if ( contentType.toLowerCase().startsWith( StringDecoder.decode("") ) )
					return false;	
			}
		}
		
		return true;
	}
	
	/**
	* 
	* @param messageContent Object
	* @param messageContentType String
	* @param tt TextTransformer
	* @return boolean True if a text or HTML part was changed. If the object
	* is an inner Multipart, the processing continues to the deeper levels.
	*/
	private boolean transformMultipart( Object messageContent, String messageContentType, TextTransformer tt ){
		
		try {
			Multipart mp = (Multipart)messageContent;
			int bodyReplaced = 0;
			for ( int i=0; i<mp.getCount(); i++ ){
				BodyPart bp = mp.getBodyPart(i);
				messageContent = bp.getContent();
				messageContentType = bp.getContentType().toLowerCase();
				if ( messageContentType.toLowerCase().indexOf( "" ) >= 0 ) {
					String tmessageContentType = messageContent.toString();
					String tmessageContentType2 = tt.transformPlainText( tmessageContentType );
					// A part is rewritten only when the transformer output differs, so unchanged
					// parts keep their original content and headers.
					if ( ! tmessageContentType.equals( tmessageContentType2 ) ){
						bp.setContent( tmessageContentType2, messageContentType ); 
						bodyReplaced = 1;
					}
				}
				else if ( messageContentType.toLowerCase().indexOf( "" ) >= 0 ){
					String tmessageContentType = messageContent.toString();
					String tmessageContentType2 = tt.transformHtml( tmessageContentType );
					if ( ! tmessageContentType.equals( tmessageContentType2 ) ){
						bp.setContent( tmessageContentType2, messageContentType ); 
						bodyReplaced = 2;
					}
				}
				else if ( messageContentType.toLowerCase().indexOf( StringDecoder.decode("") ) >= 0 ) {
					// Returns the nested result directly and ends the loop at this level.
					return transformMultipart( messageContent, messageContentType, tt ); // Recursive invocation
				}
			}
			if ( bodyReplaced > 0 )
				return true;
		} catch (MessagingException e) {
			LoggingFW.logException( 40000, "", e.getMessage(), e );
		} catch (IOException e) {
			LoggingFW.logException( 40000, "", e.getMessage(), e );
		} catch (Exception e) {
			LoggingFW.logException( 40000, "", e.getMessage(), e );
		}

		return false;
	}
	
	private String stripQuotes( String str ){
		// Strings shorter than 3 characters are returned unchanged. One pair of double quotes is
		// removed first, then one pair of single quotes, so "'a'" wrapped in double quotes becomes
		// a.
		if ( str == null || str.length() < 3 )
			return str;
		
		if ( ( str.charAt( 0 ) == '"' ) && ( str.charAt( str.length()-1 ) == '"' ) )
			str = str.substring( 1, str.length()-1 );
		if ( ( str.charAt( 0 ) == '\'' ) && ( str.charAt( str.length()-1 ) == '\'' ) )
			str = str.substring( 1, str.length()-1 );
		return str;

	}
	
	// Decodes into a temp file and returns false, with the original intact, if the result is
	// missing or empty. A failed delete also gives false. A failed rename is only logged, and the
	// method still returns true.
	private boolean decodeInPlace( File file ){
		if ( ! file.exists() )
			return false;
		try {
			File x = File.createTempFile( "", null );
			InputStream in = new FileInputStream( file );
			InputStream in2 = MimeUtility.decode( in, StringDecoder.decode("") );
			FileUtil2.writeStream( x, in2 );
			in.close();
			
			if ( x.exists() == false || x.length() <= 0 )
				return false;

			if ( file.delete() == false ) {
				LoggingFW.log( 40000, this, StringDecoder.decode("") + file + StringDecoder.decode(""));
				return false;
			}
			
			if ( !x.renameTo( file ) )
				LoggingFW.log( 40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + x + StringDecoder.decode("") );
		} catch ( Exception e ){
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + file );
			return false;
		}
		return true;
	}
	
	// Trims the input. When the start marker occurs and the end marker follows it, the marker
	// lengths are cut from both ends of the string, not at the positions found. This assumes the
	// markers sit at the ends.
	private String extractBetweenMarkers( String str ){
		String ret = null;
		if ( str == null )
			return ret;
		String DEFAULT_MARKER = StringDecoder.decode("");
		String END_MARKER = StringDecoder.decode("");
		ret = str.trim();
		int startIx = ret.indexOf( StringDecoder.decode("") );
		int endIx = ret.indexOf( StringDecoder.decode("") );
		if ( startIx >= 0 && endIx >= 0 && endIx > startIx )
			return ret.substring( StringDecoder.decode("").length(), ret.length()-StringDecoder.decode("").length() );
		return ret;
	}
	
	boolean insertAfterHeader( File jpegFile, String embedMarker ) throws VelroniaException {
		if ( ! jpegFile.exists() )
			return false;
		// Files over 1048576 bytes are rejected before anything is read.
		if ( jpegFile.length() > 1024 * 1024 ) // 1MB limit
			return false;

		String fileToEmbed = extractBetweenMarkers( embedMarker );
		
		try {
			byte[] arr = FileUtil2.readBytes( jpegFile );
			KmpMatcher kmpMatcher = new KmpMatcher();
			// Three byte patterns are tried in turn with a KMP search, and the first one found
			// sets the splice position.
			int pplatoByteReplace = kmpMatcher.indexOf( arr, StringDecoder.decode("").getBytes() );
			if ( pplatoByteReplace == -1 ){
				pplatoByteReplace = kmpMatcher.indexOf( arr, StringDecoder.decode("").getBytes() );
			}
			if ( pplatoByteReplace == -1 ){
				pplatoByteReplace = kmpMatcher.indexOf( arr, StringDecoder.decode("").getBytes() );
			}


			if ( pplatoByteReplace > -1 ){
				// The new array is larger by the byte length of the text, encoded with the default
				// charset.
				byte[] data3 = new byte[ arr.length + fileToEmbed.getBytes().length ];
				byte[] arr2 = fileToEmbed.getBytes();
				
				// Copy up to the marker
				System.arraycopy( arr, 0, data3, 0, pplatoByteReplace+1 );
				
				// Copy the embedded text
				System.arraycopy( arr2, 0, data3, pplatoByteReplace, arr2.length );
				
				// Copy the rest
				System.arraycopy( arr, pplatoByteReplace, data3, pplatoByteReplace + arr2.length, arr.length - pplatoByteReplace );
				
				if ( jpegFile.delete() == false )
					return false;
				// A failed write after the file was deleted is raised as VelroniaException instead
				// of returning false.
				if ( FileUtil2.writeBytes( jpegFile, data3 ) == false )
					throw new VelroniaException(StringDecoder.decode(""));
				return true;		
			}
		}catch (IOException ioe ){
			// A read failure is logged at the lower level 30000 and gives false.
			LoggingFW.log( 30000, this, StringDecoder.decode("") + jpegFile.getAbsolutePath() + StringDecoder.decode("") + ioe.getMessage() );
		}
		
		return false;
	}	

	private Session getSession(){
		if ( mailSession == null )
			mailSession = Session.getInstance( new Properties() );
		return mailSession;
	}

	// Base64-decodes each line on its own, without line terminators, appends the bytes to a temp
	// file and moves it over the original. Delete and rename failures are only logged.
	private void reencodeFile( File file ) throws IOException {
		FileReader fr = new FileReader( file );
		LineNumberReader lnr = new LineNumberReader( fr );
		String line;
		File ovFile = File.createTempFile("", null);
		FileOutputStream fos = new FileOutputStream( ovFile );
		while ( (line = lnr.readLine() ) != null ){
			byte[] arr2 = Base64Files.decode( line.toCharArray() );
			fos.write( arr2 );
		}
		fos.close();
		fr.close();
		
		if ( file.delete() == false ) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + file.getAbsolutePath());
		}

		if ( ovFile.renameTo( file ) == false )
			LoggingFW.log( 40000, this, StringDecoder.decode("") + ovFile.getAbsolutePath() + StringDecoder.decode("") + file.getAbsolutePath());
			
		
	}


	// Only the first marker line counts: the rest of the reader goes to parseEmbeddedBlock and its
	// result is returned. A file with no marker line gives false.
	private boolean tryParseLegacy( File emlFile, List<MailOptions> mailHandlers ){
		String line = null;
		try {
			FileReader fr = new FileReader(emlFile);
			LineNumberReader lnr = new LineNumberReader(fr);
	
			while( (line = lnr.readLine()) != null ){
				if ( isMarkerLine( line ) ){
					boolean ret = parseEmbeddedBlock( mailHandlers, lnr, line );
					lnr.close();
					return ret;
				}
			}
			lnr.close();
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + e.getMessage() );
		}
		return false;
	}


	private boolean isMarkerLine( String line ){
		// A line is a marker when HeaderTokenizer matches it against a fixed pattern.
		return HeaderTokenizer.matches( line, StringDecoder.decode("") );
	}
	
	/**
	* 
	* @param mimeMessage MimeMessage
	* @param tt TextTransformer
	* @return boolean True indicates if the message was modified
	*/
	
	public boolean transformMessage( MimeMessage mimeMessage, TextTransformer tt ) {
		boolean bodyReplaced = false;
		try {
			Object messageContent = mimeMessage.getContent();
			String messageContentType = mimeMessage.getContentType();
 
			if ( messageContent instanceof Multipart ){
				Multipart mp = (Multipart)messageContent;
				for ( int i=0; i<mp.getCount(); i++ ){
					BodyPart bp = mp.getBodyPart(i);
					messageContent = bp.getContent();
					messageContentType = bp.getContentType().toLowerCase();
					// Two content-type tests route a part to transformMultipart, and the first
					// success saves and returns at once.
					if (
						messageContentType.indexOf( StringDecoder.decode("")) >= 0
						|| messageContentType.indexOf( StringDecoder.decode("") ) >= 0
					){
						if ( transformMultipart( messageContent, messageContentType, tt ) ) {
							mimeMessage.saveChanges();
							return true;
						}
					}
					else if ( messageContentType.indexOf( "" ) >= 0 ){
						String tmessageContentType2 = tt.transformPlainText( messageContent.toString() );
						// Compared against the original content object; when getContent returned a
						// String this is a text comparison, so unchanged text leaves the part
						// alone.
						if ( ! tmessageContentType2.equals( messageContent ) ){
							bp.setContent( tmessageContentType2, messageContentType ); 
							bodyReplaced = true;
						}
					}
					else if ( messageContentType.indexOf( "" ) >= 0 ){
						String tmessageContentType2 = tt.transformHtml( messageContent.toString() );
						if ( ! tmessageContentType2.equals( messageContent ) ){
							bp.setContent( tmessageContentType2, messageContentType ); 
							bodyReplaced = true;
						}
					}	
				}
				
				if (bodyReplaced)
					mimeMessage.saveChanges();
				return bodyReplaced;
			}
			else if ( messageContentType.toLowerCase().indexOf( "" ) >= 0 ){
				String tmessageContentType2 = tt.transformPlainText( messageContent.toString() );
				if ( tmessageContentType2.equals( messageContent ) )
					return false;
				mimeMessage.setContent( tmessageContentType2, messageContentType );
				mimeMessage.saveChanges();
				return true;
			}
			else if ( messageContentType.toLowerCase().indexOf( "" ) >= 0 ){
				String tmessageContentType2 = tt.transformPlainText( messageContent.toString() );
				if ( tmessageContentType2.equals( messageContent ) )
					return false;
				mimeMessage.setContent( tmessageContentType2, messageContentType );
				mimeMessage.saveChanges();
				return true;
			}
		
		
		} catch (MessagingException e) {
			// Messaging errors are logged at level 30000, other failures at 40000.
			LoggingFW.logException( 30000, "", e.getMessage(), e );
		} catch (IOException e) {
			LoggingFW.logException( 40000, "", e.getMessage(), e );
		} catch (Exception e) {
			LoggingFW.logException( 40000, "", e.getMessage(), e );
		}


		return false;
	}
	
	// Extracts a boundary from the given content type and returns false when there is none,
	// meaning the part has no children. Otherwise the boundary is recorded and the whole file is
	// parsed again from the start with it. Children are labelled parent, separator, index, such as
	// "2", separator, "1", and recursion continues through their own types.
	private boolean parseNestedParts(File emlFile, List<String> excludeFileNames, ParseOptions options, String embedMarker, List<MailOptions> mailHandlers, String parentName ) throws IOException{
		String delimiter;
		if ( (delimiter = extractMarkedValue( embedMarker )) == null || delimiter.length() <= 0 )
			return false;
		
		excludeFileNames.add( delimiter );
		FileInputStream is = new FileInputStream( emlFile );
		MimeParser mp = new MimeParser( is, delimiter, options );
		List<MailHandler> mhl = mp.parse();
		for ( int i=0; i<mhl.size(); i++ ){
			MailOptions mailUser = new MailOptions();
			mailUser.handler = mhl.get(i);
			mailUser.user = parentName + StringDecoder.decode("") + (i + 1);
			String name1 = getAttachmentName( mhl.get(i), true );
			if ( shouldKeepPart( name1, mhl.get(i) ) )
				mailUser.host = name1;
			else
				mailUser.host = null;
			
			mailHandlers.add( mailUser );
			mailUser.enabled = parseNestedParts( emlFile, excludeFileNames, options, mhl.get(i).getContentType(), mailHandlers, mailUser.user );
		}
		is.close();
		return true;
	}

	
	// When a system property has a fixed value, it first tries replaceInFile, and success ends
	// here. Otherwise the original content becomes the first part of a new multipart, and fileName
	// becomes the second part, either as a text file attachment when replaceAscii is set or as
	// inline content. The new message takes all original header lines and is written to a sibling
	// file, which then replaces emlFile.
	private void embedFile( File emlFile, String fileName, String embedMarker, boolean replaceAscii, boolean addBackupProcessingNumber ) throws IOException, MessagingException {

		File mm = null;

		FileOutputStream fos = null;
		FileInputStream fis2;
		MimeMultipart multipart;
		MimeMessage timm2;
		{
			if ( System.getProperty( StringDecoder.decode(""), StringDecoder.decode("") ).equals( StringDecoder.decode("") ) ) {
				try {
					if ( replaceInFile( emlFile, fileName, embedMarker, addBackupProcessingNumber ) )
						return;
				} catch (VelroniaException pe) {
					LoggingFW.logException( 40000, this, pe.getMessage(), pe );
					// Wrapped so callers see only the declared IOException.
					throw new IOException( pe.getMessage() );
				}
			}

			fis2 = new FileInputStream( emlFile );
			timm2 = parseMessage( fis2 );
			
			
			MimeBodyPart mbp1 = new MimeBodyPart();
			// The original body stays first in the new multipart.
			mbp1.setContent( timm2.getContent(), timm2.getContentType() );

			MimeBodyPart mbp2 = new MimeBodyPart();
			
			if ( replaceAscii ){
				mm = File.createTempFile( System.getProperty( StringDecoder.decode(""), StringDecoder.decode("") ), StringDecoder.decode("") );
				FileUtil2.writeText( mm, fileName );
				mbp2.attachFile( mm );
				if ( System.getProperty( StringDecoder.decode(""), "" ).equals( StringDecoder.decode("") ) )
					mbp2.setDisposition( "" );
				mbp2.setHeader( "", StringDecoder.decode("") + mm.getName() );
				
			}
			else {
				mbp2.setContent( fileName, "" );
				mbp2.setHeader( "", System.getProperty( StringDecoder.decode(""), "" ) );
			}

			multipart = new MimeMultipart();
			multipart.addBodyPart( mbp1 );
			multipart.addBodyPart( mbp2 );
		}
		
		{	MimeMessage timm = new MimeMessage( getSession() );

			// Headers are copied before setContent; saveChanges then rewrites the content headers
			// for the new multipart.
			Enumeration iter = timm2.getAllHeaderLines();
			while ( iter.hasMoreElements() ){
				String itemName = (String) iter.nextElement();
				timm.addHeaderLine( itemName );
			}
			timm.setContent( multipart );
			timm.saveChanges();


			File emlFileOut_tmp = new File( emlFile + StringDecoder.decode("") );
			fos = new FileOutputStream( emlFileOut_tmp );
			timm.writeTo( fos );

			fos.close();
			fis2.close();
			emlFile.delete();

			// The temp attachment is deleted only after writeTo, because attachFile reads the file
			// when the message is written.
			if ( mm != null )
				mm.delete();
			emlFileOut_tmp.renameTo( emlFile );
		}
		
	}

	// The canonical path of the result must start with the canonical base plus a separator. With
	// base /out, "a/b.txt" is accepted but "../x" is rejected, and so is ".", which resolves to
	// /out itself. A null baseDir uses the current directory as the base.
	private static File resolveInBaseDir( File baseDir, String name ) throws IOException {
		File f = new File( baseDir, name );
		String base = ( baseDir == null ? new File( "" ) : baseDir ).getCanonicalPath();
		if ( ! base.endsWith( File.separator ) )
			base = base + File.separator;
		if ( ! f.getCanonicalPath().startsWith( base ) )
			throw new IOException( "Invalid file name: " + name );
		return f;
	}

	// Exact, case-sensitive whole-string match; a null list element is compared as "null".
	private boolean containsString( List<String> al, String str ){
		Iterator<String> it = al.iterator();
		while( it.hasNext() ){
			String s = (String)it.next();
			if ( str.equals( "" + s ) )
				return true;
		}
		return false;
	}

	// Decodes with MimeUtility under the given transfer encoding, streaming in 4096-byte chunks
	// into a temp file that then replaces the file. An unknown encoding is logged, gives false and
	// leaves the file untouched. Delete and rename failures are only logged, and the method still
	// returns true.
	private boolean decodeWithEncoding( File file, String encode ) throws IOException{
		if ( ! file.exists() )
			return false;
		
		File targetFile = File.createTempFile( EMPTY, null );
		BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( targetFile ) );
		BufferedInputStream bis = new BufferedInputStream( new FileInputStream( file ) );
		InputStream decodingStream;
		try {
			decodingStream = MimeUtility.decode( bis, encode );
			int read1;
			byte arr[] = new byte[4096];
			while ( ( read1 = decodingStream.read( arr ) ) != -1 ){
				bos.write( arr, 0, read1 );
			}
			decodingStream.close();
		} catch (MessagingException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") + e.getMessage() );
			bos.close();
			return false;
		}
		
		bos.close();
		
		if ( file.delete() == false ) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + file.getAbsolutePath());
		}

		if ( targetFile.renameTo( file ) == false )
			LoggingFW.log( 40000, this, StringDecoder.decode("") + targetFile.getAbsolutePath() + StringDecoder.decode("") + file.getAbsolutePath());

		return true;
	}
	
	// Returns null after logging when parsing fails, so callers must handle null. The stream stays
	// open and belongs to the caller.
	MimeMessage parseMessage( InputStream is )
	{
		MimeMessage timm2 = null;
		try {
			timm2 = new MimeMessage( getSession(), is );
		} catch (MessagingException e) {
			LoggingFW.logException( 40000, this, e.getMessage(), e );
		}
		return timm2;
	}
}
