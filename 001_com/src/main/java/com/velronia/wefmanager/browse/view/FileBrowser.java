/*
 * Dispatches one file-browser request on its action parameter: process looks up the user's
 * CacheFolder, sets two default request attributes, then calls one handler, falling back to
 * listing the accessible roots. Most handlers first build a FileNode through createTarget, which
 * Base64-decodes the path parameter, splits it after the first dollar sign into a root prefix and
 * a relative path, and throws when the path resolves outside that root. Handlers then act on the
 * file, write an audit entry and often a journal record, and finish by setting request attributes
 * and calling redirectTo. Listed entries carry their path Base64-encoded by encodeName so a later
 * request can send it back as the path parameter. stageFile supplies a decrypted temporary copy
 * for the download and email handlers.
 */
package com.velronia.wefmanager.browse.view;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.ajaxfe.client.AccessFlags;
import com.velronia.ajaxfe.client.RetryableException;
import com.velronia.ajaxfe.filemanager.FileService;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.journal.FileOperation;
import com.velronia.journal.JournalManager;
import com.velronia.util.Base64Files;
import com.velronia.util.ClientAddress;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.resources.AccessCallback;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.wefmanager.access.FileValidator;
import com.velronia.wefmanager.attachments.AttachmentHandler;
import com.velronia.wefmanager.branding.FileSource;
import com.velronia.wefmanager.actions.FileUploadHandler;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheFolder;
import com.velronia.wefmanager.license2.CsrfTokenManager;
import com.velronia.wefmanager.license2.EmailSender;
import com.velronia.wefmanager.license2.LicenseStore;
import com.velronia.wefmanager.recycle.RecycleBin;

import unnamed.Strings;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles the file browser actions selected by a request parameter.
 *
 */
public class FileBrowser extends BaseHandler {
	
	/**
	 * Lists the files. This is the default action in case the action parameter
	 * is not passed or is unknown.
	 * @param folder
	 */
	private void listDirectory(CacheFolder folder) {
		
		// items stays null when the retryable error is caught, so the page is still rendered, with
		// an empty list.
		AccessFlags [] items = null;
		try {
			items = FileService.getInstance().listAccessible( request );
		} catch ( RetryableException re ) {
			LoggingFW.log( 40000, this, Strings.decode("") + folder.getName() );
		}
		
		List list = new ArrayList();
		// A null or empty array both produce an empty list.
		if ( items != null && items.length != 0 ) {			
			FileSource f;
			
			for ( int i=0; i < items.length; i++ ) {
				
				// Items the user cannot read are left out of the listing.
				if ( !items[i].isRead() )
					continue;
				
				// Encoded so the path can return as the request parameter that createTarget
				// decodes.
				String encodedPath = encodeName( items[i].getPath() );
				
				f = new FileSource();
				f.setIncludeContent( false );
				// As in addEntries, the display name goes to setPath and the encoded path to
				// setName.
				f.setPath( items[i].getName() );
				f.setName( encodedPath );
				list.add( f );                		
			}		
		}
			
		request.setAttribute(Strings.decode(""), list);

		redirectTo( Strings.decode("") );
	}
	
	/**
	 * Main method to start processing requests
	 */
	@Override
	public boolean process() { 
		
		// The folder is looked up once here and passed to the handlers that check folder
		// permissions or use its name; sendFile looks it up again itself.
		CacheFolder folder = currentSession();
		
		// A missing action is treated like an unknown one: every branch tests for null first, so
		// the final else lists the roots.
		String action = request.getParameter( Strings.decode("") );

		// Defaults are set before dispatch, so handlers that do not set these attributes still
		// leave defined values.
		request.setAttribute( Strings.decode(""), Strings.decode("") );		
		request.setAttribute( Strings.decode(""), "" );
        
        //
        // Based on the requested action, call the corresponding method
        
		if ( action != null && action.equals( Strings.decode("") ) ) {
			listTarget( folder );			
		} else if ( action != null && action.equals( Strings.decode("") ) ) {
			refreshView();
		} else if ( action != null && action.equals( Strings.decode("") ) ) {
			compress();			
		} else if ( action != null && action.equals( Strings.decode("") ) ) {
			removeTarget(folder);
		} else if ( action != null && action.equals( Strings.decode("") ) ) {
			renameFile( folder );
		} else if ( action != null && action.equals( Strings.decode("") ) ) {
			sendFile();
		} else if ( action != null && action.equals( Strings.decode("") ) ) {
			sendToken();
		} else if ( action != null && action.equals( Strings.decode("") ) ) {
			moveFile(folder);
		} else if ( action != null && action.equals( Strings.decode("") ) ) {
			startSession(folder);	
		} else {
			listDirectory(folder);
		}
		// process returns true on every normal path; an IllegalArgumentException from createTarget
		// is not caught here and leaves process.
		return true;
	}

	/**
	 * Example: a decoded path "r1$/docs/a.txt" gives rootPrefix "r1$" (the dollar is kept because
	 * stripSuffix gets true) and relPath "/docs/a.txt", which is resolved under the root directory
	 * FileValidator returns for that prefix.
	 */
	private FileNode createTarget() {
		FileNode target = new FileNode( this );
        String path = decodeParam( request.getParameter( Strings.decode("") ) );
        
        FileValidator fileValidator = new FileValidator();
             
        target.rootPrefix = stripSuffix( path, true );        
        // With no dollar sign, or one at position 0, rootPrefix is the whole path and relPath is
        // empty, so the target is the root directory itself.
        target.relPath = path.substring( target.rootPrefix.length() ); 
        File root = fileValidator.getRootDir( request, target.rootPrefix );
        target.file = new File( root, target.relPath.toString() );  
        // Because both paths are normalised before the check, ".." segments that climb above the
        // root make createTarget throw instead of returning a node.
        if ( root == null || !isWithinRoot( root, target.file ) ) {
        	throw new IllegalArgumentException( "Path is outside of the root folder" );
        }
        target.fullPath = path;
        return target;
	}

	/**
	 * Path.startsWith compares whole name elements, so "/data/root2/x" is not inside "/data/root"
	 * even though the strings share a prefix.
	 */
	private static boolean isWithinRoot( File root, File file ) {
		Path base = ( root == null ? Paths.get( "" ) : root.toPath() ).toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith( base );
	}
	
private void showFileInfo(File file, String rootPrefix, String fullPath ) {
		
		request.setAttribute(Strings.decode(""), fullPath);
		request.setAttribute( Strings.decode("") , file);
		request.setAttribute( ""  , file.getName());
		// The size text joins the value and unit computed by FileUtils from the same byte length.
		request.setAttribute( Strings.decode("")  , (FileUtils.sizeValue(file.length()) + Strings.decode("") + FileUtils.sizeUnit(file.length()) + Strings.decode(""))  );
		request.setAttribute(Strings.decode(""), FileUtils.formatTimestamp(file.lastModified()));
		// The name is lower-cased first, so the ending check ignores case.
		if ( file.getName().toLowerCase().endsWith( Strings.decode("") ) ) {
			request.setAttribute(Strings.decode(""), "" );
		} else {
			request.setAttribute(Strings.decode(""), Strings.decode("") );
		}
		
		FileValidator fileValidator = new FileValidator();		
		// The permission result is stored as a string, using the same level 2 that openTarget
		// checks before offering upload fields.
		request.setAttribute( Strings.decode(""), ""+ fileValidator.isAllowed( request, rootPrefix, 2 ) + "" );		
		// The path parameter is read and decoded again here to build the path attributes, so it
		// must still be present in the request.
		FileNode fileNode = createTarget();
		setPathAttribute( fileNode );
		
		redirectTo( Strings.decode(""));
	}

    /**
     * Without a folder for the user, or when the recipient or message is missing, the form page is
     * shown again with the file name filled in and nothing is sent.
     */
    private void sendFile() {
    	
    	FileNode fileNode = createTarget();
    	
    	String tokenHeard		= request.getParameter( Strings.decode("") );
    	String recipientEmail	= request.getParameter( "" );
    	String customMessage	= request.getParameter( "" );
    	
    	// A value of only whitespace counts as missing.
    	if ( recipientEmail == null || recipientEmail.trim().length() == 0 ||
    		customMessage == null || customMessage.trim().length() == 0 ) {
    	
    		request.setAttribute(Strings.decode(""), Strings.decode("") );
            request.setAttribute( Strings.decode("") , request.getParameter( Strings.decode("") ) );   
            request.setAttribute( Strings.decode("")	, fileNode.file.getName() );
            
            
            redirectTo( Strings.decode("") );
            return;
    	}
        
		CacheFolder folder = currentSession();
		
		if ( folder == null ) {
			request.setAttribute(Strings.decode(""), Strings.decode("") );
            request.setAttribute( Strings.decode("") , request.getParameter( Strings.decode("") ) );   
            request.setAttribute( Strings.decode("")	, fileNode.file.getName() );
            
            
            redirectTo( Strings.decode("") );
            return;
		}
		
		String userRemoteAddr = ClientAddress.getClientAddress( request );
		
		List list = new ArrayList(5);    	
    	list.add( fileNode.file );		    	 		    	
    	File scannedDir = null;
    	File temp = null;
    	String result = "";
    	
    	// Files above the attachment threshold are not attached: scanFiles produces text that is
    	// added to the message, and the list is cleared so the email carries no file.
    	if ( fileNode.file.length() >  AttachmentHandler.getInstance().getSizeThreshold() ) {
    		    
    		result = AttachmentHandler.getInstance().scanFiles( list, userRemoteAddr, fileNode.rootPrefix, folder.getName() );			    		
    		    		
    		try {
				
				// The temporary file is deleted after sending; if it cannot be created the error
				// page is shown and nothing is sent.
				temp = File.createTempFile( Strings.decode(""), Strings.decode("") );
			} catch ( IOException e2 ) {
				LoggingFW.log( 40000, this, new StringBuilder( Strings.decode("") ).append(  e2.getMessage() ).toString() );
	    		showError( Strings.decode("") );
	    		return;
			}
			
			list.clear();
			
			result = new StringBuilder( Strings.decode("") ).append( result ).toString();
    	} else {    	
    	
	    	// Get the downloaded file. If the file is not decrypted, it simply returns the same file
	        File downloadedFile = stageFile( fileNode );
	        // Smaller files are attached, with the decrypted copy from stageFile replacing the
	        // original when one was made; the copy is marked for deletion only when it lies under
	        // the temp directory.
	        if ( !downloadedFile.equals( fileNode.file ) ) {
	        	list.clear();
	        	list.add( downloadedFile );
	        	if (  downloadedFile.getAbsolutePath().startsWith( TempFileManager.getInstance().getTempDir() )) {
	        		scannedDir = downloadedFile;
	        	}
	        }
    	}
    	
        String responseMessage = null;
    	
        try {
	        String senderEmail    = "";
	        String senderName    = "";
												
			// The sent message is the user's text followed by the scan result, which stays empty
			// for attached files.
			customMessage = new StringBuilder( Strings.decode("") ).append(  customMessage ).append( result ).append( Strings.decode("") ).toString();
						
			AuditLogger.getInstance().log( request, 22,  fileNode.file.getAbsolutePath() );
			
			EmailSender sender = new EmailSender();
	    	sender.sendEmail(  folder.getTitle(), folder.getDescription(), recipientEmail, senderEmail, senderName, tokenHeard, customMessage, list, true,true, true);
	    	
    	} catch ( VelroniaException pe ) {
	    	LoggingFW.log( 40000, this, new StringBuilder( Strings.decode("") )
	    			.append( pe.getMessage() ).toString()
	    			);
	    	// A send failure is remembered so that a different message page is shown instead of
	    	// the success page.
	    	responseMessage = pe.getMessage();
				
    	} finally {
    		// In finally, so the decrypted copy is removed even when sending throws.
    		if ( scannedDir != null ) {
	    		scannedDir.delete();
	    	}
	    }
    	
    	if ( temp != null )
    		temp.delete();
    	
    	if ( responseMessage != null ) {
    		showMessage( Strings.decode("") );
    		return;
    	}
		
		showMessage( Strings.decode("") );
	}
    
	/**
	 * Populates the template webpage with a list of files in the current directory 
	 * @param currentDir
	 * @param rootPrefix
	 * @param fullPath
	 */
    private void showDirectory( File currentDir, String rootPrefix, String fullPath ) {
    	        
        File [] allFiles = currentDir.listFiles();
        if ( allFiles != null ) {
        	// File.compareTo orders by abstract pathname, so entries are sorted by name.
        	Arrays.sort(allFiles);	// Sort by name
        }

        //
        // Directories first, then files
        //
        
        List list = new ArrayList();
        
        // Provide list of subfolders only if the user has access        
        FileValidator fileValidator = new FileValidator();
        
        // Directories (addFiles false) are listed only when canListFiles allows it; files are
        // always added after them, so directories come first.
        if ( fileValidator.canListFiles( request, rootPrefix) ) {        	   
	        addEntries( fullPath, allFiles, list, false );
        }
        addEntries( fullPath, allFiles, list, true );
          
        // Built from the request again so the page gets the same path attributes as the file
        // details page.
        FileNode fileNode = createTarget();
        setPathAttribute( fileNode );
       
       	request.setAttribute( Strings.decode(""), list);
        
		redirectTo( Strings.decode("") );

    }
	
	/**
	 * A directory is listed, with upload fields when the user may write there; a file gets its
	 * detail page; a path that is neither is logged and the root list is shown.
	 */
	private void openTarget( CacheFolder folder, FileNode parentNode ) {
	    if ( parentNode.file.isDirectory() ) { 		    
	    	// Check permission
	        FileValidator fileValidator = new FileValidator();
	        
	        boolean canWrite = fileValidator.isAllowed( request, parentNode.rootPrefix, 2 );
	        if ( canWrite ) {
	        	request.setAttribute( Strings.decode(""), Strings.decode("") );
	        	request.setAttribute( Strings.decode(""), new StringBuilder( Strings.decode("") ).append(  request.getParameter( Strings.decode("") ) ).toString() );                	
	        }
	        showDirectory( parentNode.file, parentNode.rootPrefix, parentNode.fullPath );
            
            // The audit entry is written after the listing attributes are set.
            AuditLogger.getInstance().log( request, 3,  parentNode.file.getAbsolutePath() );                            
	    } else if ( parentNode.file.isFile() ) {
	    	this.showFileInfo( parentNode.file, parentNode.rootPrefix, request.getParameter( Strings.decode("") ) );
	    } else {
	        LoggingFW.log( 40000, this, Strings.decode("") + parentNode.fullPath );
            this.listDirectory( folder );
	    }			    
	}
		
	/**
	 * Passes the selected file, decrypted if needed, to sendFileDefault and records the activity.
	 * A temporary decrypted copy is removed afterwards.
	 */
	private void compress() {
		
		FileNode fileNode = createTarget();		
		
		File downloadedFile = stageFile( fileNode );
		
		// The staged copy, decrypted when possible, is sent before the audit and journal entries
		// are written.
		sendFileDefault( downloadedFile, true );

		AuditLogger.getInstance().log( request, 11,  fileNode.file.getAbsolutePath() );
		
		JournalManager.getInstance().record( null, fileNode.file, FileOperation.COMPRESS, dispatcher.getUserId(), ClientAddress.getClientAddress( request ), "", null, fileNode.rootPrefix, 0 );
		
		// Cleanup applies only to a copy under the temp directory; deleteRecursive removes the
		// unique directory stageFile created for it.
		if ( !downloadedFile.equals( fileNode.file ) ) {
			if ( downloadedFile.getAbsolutePath().startsWith( TempFileManager.getInstance().getTempDir() )) {		        		
				FileUtils.deleteRecursive( downloadedFile.getParentFile() );
				downloadedFile.delete();
			}
		}
	}
	
    /**
     * Move file
     * 
     * @param folder
     */
    private void moveFile( CacheFolder folder ) {
    	
    	FileNode fileNode = createTarget();
                
        // The move permission is checked before anything changes.
        if ( !folder.isAccessible( fileNode.rootPrefix, AccessCallback.ACCESS_MOVE )) {
	        showError( Strings.decode("") );
	        return;
        }
                     
        RecycleBin.getInstance().recycleInternal( folder.getName(), fileNode.rootPrefix , fileNode.file, true );
        
        AuditLogger.getInstance().log( request, 4,  Strings.decode("") + fileNode.file.getName() );
        
        JournalManager.getInstance().record( null, fileNode.file, FileOperation.MOVE, dispatcher.getUserId(), ClientAddress.getClientAddress( request ), "", null, fileNode.rootPrefix, 0 );
        
        // Afterwards the parent directory is shown, or the root list when parentNode returns null.
        FileNode parentNode = fileNode.parentNode();
        if ( parentNode == null ) {
        	this.listDirectory( folder );
        } else {
        	this.openTarget( folder, parentNode );
        }
	}
    
	/**
	 * Returns the access token
	 * 
	 * @return
	 */
	private String generateToken() {
		
		// The token joins a random number times 4931, a buffer of twenty random characters from
		// this alphabet plus the session key, that buffer's hash times 4999, and the session key
		// again.
		char [] rep = Strings.decode("").toCharArray();
		
		// The int is widened by the long literal, so the product cannot overflow.
		long tmp = FileUtils.randomInt( 0, Integer.MAX_VALUE ) * 4931L;
		
		StringBuffer newBuffer = new StringBuffer();
		
		for ( int i=0; i < 20 ; i++ ) {
			newBuffer.append( rep[ FileUtils.randomInt( 0, rep.length - 1 ) ]);
		}
		
		String env = CsrfTokenManager.getInstance().getSessionKey( request.getSession() );
		newBuffer.append( Strings.decode("") ).append( env );
		
		
		return new StringBuilder().append( tmp ).append( "" )
		                          .append( newBuffer.toString() ).append( "" )
		                          .append( newBuffer.toString().hashCode() * 4999L ).append( "" )
		                          .append( env )
                                  .toString();        
	}

	private void listTarget( CacheFolder folder ) {    	
        openTarget( folder, createTarget() );
	}
	
	/**
	 * Decode the string
	 * @param parameter
	 * @return
	 */
	private String decodeParam( String parameter ) {
		
		String decodedString = parameter;
		
		try {
			// Only the charset error is caught; any other exception from decoding reaches the
			// caller.
			byte [] decoded = Base64Files.decode( parameter.toCharArray() );		
			decodedString = new String( decoded, "" );		
		} catch ( UnsupportedEncodingException e ) {
			// fall back to the undecoded value
		}
		return decodedString;
	}

	private void renameFile( CacheFolder folder ) {
		        
		FileNode fileNode = createTarget();
                
        // The modify permission is checked before validation runs.
        if ( !folder.isAccessible( fileNode.rootPrefix, AccessCallback.ACCESS_MODIFY )) {
	        showError( Strings.decode("") );
	        return;
        }
        
		FileValidator fileValidator = new FileValidator();
		
		try {
			// validateRename receives the root prefix, the parent path relative to that root and
			// the current name, and returns a message.
			String errorMsg = fileValidator.validateRename( request, fileNode.rootPrefix, fileNode.relParentPath(), fileNode.file.getName() );
			
			if ( errorMsg.startsWith( "" ) ) {
				showError( errorMsg );
				return;
			}
			
			// The parent view is set up first; the audit and journal entries follow it.
			FileNode parentNode = fileNode.parentNode();        
	        if ( parentNode == null ) {
	        	this.listDirectory( folder );
	        } else {
	        	this.openTarget( folder, parentNode );
	        }					
			
			AuditLogger.getInstance().log( request, 10, Strings.decode("") + fileNode.file.getName() );
			
			JournalManager.getInstance().record( null, fileNode.file, FileOperation.RENAME, dispatcher.getUserId(), ClientAddress.getClientAddress( request ), "", null, fileNode.rootPrefix, 0 );
			
			return;
		} catch ( RetryableException re ) {
			
			// A retryable failure is logged and shown as an error page with its message.
			LoggingFW.log( 40000, this, re.getMessage() );
			
			showError( new StringBuilder( Strings.decode("") ).append( re.getMessage() ).toString() );
			return;			
		}				
	}
	
	/**
	 * Copies the file to a new temporary folder and decrypts it there.
	 * Returns the original file if the copy is not decrypted.
	 */
	private File stageFile( FileNode fileNode ) {
		
        // Defaults to the original file, which is what callers get whenever no decrypted copy is
        // made.
        File downloadedFile = fileNode.file;        
		
        // A copy is attempted only when AccountManager grants this user access to the target's
        // root.
        if ( AccountManager.getInstance().canAccess( fileNode.rootPrefix, dispatcher.getUserId() )) {
			if ( fileNode.file.isFile() ) {
					        		
				// Each call gets its own directory, so two copies of files with the same name do
				// not collide.
				File newTmpDir = TempFileManager.getInstance().createUniqueDir();
				File newTmpFile = new File( newTmpDir, fileNode.file.getName() );
				try {
					FileUtils.copyFile( fileNode.file, newTmpFile );	
	                		                    		                    		                    	
	                int result = new FileEncryptor().decryptFileInPlace( newTmpFile, LicenseStore.getInstance().getEncryptionKey() );
	                // For result 1 the decrypted copy is returned; for -4 or any other code the
	                // original file is returned and only a log entry differs.
	                if ( result == 1 ) {
	                	LoggingFW.log( 10000, this, Strings.decode("") );
	                	downloadedFile = newTmpFile; 
	                	
	                } else if ( result == -4 ) {
	                	LoggingFW.log( 30000, this, Strings.decode("") );
	                		                	
	                } else {
	                	
	                	LoggingFW.log( 30000, this, new StringBuilder( Strings.decode("") ).append(  result ).append( Strings.decode("") ).append(  fileNode.file ).toString() );                		                	
	                }
				} catch ( IOException ioe ) {
					// A copy failure is logged and the original file is returned.
					LoggingFW.log( 30000, this, Strings.decode("") );					
				}		                
				
			} else {
				LoggingFW.log( 30000, this, Strings.decode("") );									
			}
        }
        return downloadedFile;
	}
	
	private void sendToken() {
		
		boolean isPublicFolder = Settings.getInstance().getBoolean( "" );
		// The token is generated only when this setting is false.
		if ( !isPublicFolder ) {
			request.setAttribute( Strings.decode(""), generateToken() );
		}
		redirectTo( Strings.decode("") );
	}

    /**
	 * Encodes a file path so that it can be passed in a request.
	 *
	 * @param requestedTarget Non-encoded  file path
	 * @return The encoded file path
	 */
	private String encodeName( String requestedTarget ) {
		
		String encodedStr = requestedTarget;
		try {
			 // Mirrors decodeParam: on a charset error the path is returned unencoded.
			 byte [] b = requestedTarget.getBytes( "" );
			 char [] enc = Base64Files.encode( b );
			 encodedStr = new String( enc );
		} catch ( UnsupportedEncodingException e ) {
			// fall back to the unencoded value
		}
		
		return encodedStr;
	}

	/**
	 * Returns the current active folder.
	 */
	private CacheFolder currentSession() {
		
		String userId = dispatcher.getUserId();
		// The folder is keyed by the dispatcher's user id.
		CacheFolder folder = AccountManager.getInstance().getFolder( userId ); 				
		return folder;
	}

	/**
	 * Stores the selected target in the session and runs the upload handler
	 */
	private void startSession( CacheFolder folder ) {
		
		FileNode fileNode = createTarget();
		
        // The target's absolute path and root prefix are put in the session before the upload
        // handler runs.
        request.getSession().setAttribute( "", fileNode.file.getAbsolutePath() );
        request.getSession().setAttribute( "", fileNode.rootPrefix   );
        
        // The upload handler shares this request, response, result code and dispatcher.
        FileUploadHandler fus = new FileUploadHandler();
        fus.setRequest( request );
        fus.setResponse( response );
        fus.setResultCode( getResultCode() );
        fus.setDispatcher( dispatcher );
        fus.process();  				
				
		AuditLogger.getInstance().log( request, 12,  fileNode.file.getAbsolutePath() );
		
		// The target is opened again after the upload, so its listing is rendered last.
		listTarget( folder );
	}


	/**
	 * Strip anything after and including the dollar sign.
	 * @param str
	 * @param includeDollar Set to true to indicate that the dollar sign should be included
	 * @return
	 */
	private String stripSuffix( String str, boolean includeDollar ) {
		
		// A null string gives an empty prefix.
		if ( str == null ) {
			return "";
		}
		
		int pos = str.indexOf( '$' );
		// With no dollar, or one at position 0, the whole string is returned; "r1$/x" gives "r1$"
		// with includeDollar true and "r1" with false.
		if ( pos <= 0 )
			return str;
		
		return str.substring( 0, pos + (includeDollar?1:0) );
	}


	/**
	 * Display the specified informational message
	 */
	private void showMessage( String msg ) {
		// The message goes into a request attribute read by the page that redirectTo selects.
		request.setAttribute( Strings.decode("") ,  msg );
		redirectTo( Strings.decode("") ); 		
	}

	/**
	 * Display the specified error message
	 */
	private void showError( String msg	) {
		// Same pattern as showMessage, with an error attribute and page.
		request.setAttribute( Strings.decode(""), msg );
		redirectTo(Strings.decode(""));		
	}
	
    /**
	 * Returns the full path of the parent/containing directory of the current target
	 * @return
     * @param doEncode true to return the path encoded
	 */
    private String parentPath( String lastDir, boolean doEncode ) {
    	
    	// Example: "r1$/docs/a.txt" gives "r1$/docs", Base64 encoded when doEncode is true.
    	if ( lastDir == null ) {
    		return "";
    	} else if ( lastDir.endsWith( Strings.decode("") ) ) {
    		return lastDir;
    	} else {
    		File newFile = new File( lastDir );
    		
    		String path = newFile.getParentFile().getPath();
    		
    		if ( doEncode )
    			return encodeName( path );
    		return path;
    	}
    }
    
	/**
	 * Sets the path attributes for the given node
	 */
	private void setPathAttribute( FileNode fileNode ) {

	    String currentFolder;
		// A target at the root (empty relPath) gets a fixed value; otherwise the value is a prefix
		// followed by the encoded parent path.
		if ( fileNode.relPath.trim().length() == 0 ) {
			currentFolder = Strings.decode("");
			
		} else {		
			currentFolder = new StringBuilder( Strings.decode("") ).append(  parentPath( fileNode.fullPath, true ) ).toString();
		}	
		
	    request.setAttribute( Strings.decode("") , currentFolder );
	    request.setAttribute( Strings.decode(""), Strings.decode("") );
            
	}

	/**
	 * One pass takes the entries whose isFile() equals addFiles, so false yields directories and
	 * true yields files.
	 */
	private void addEntries( String fullPath, File[] allFiles, List<FileSource> list, boolean addFiles ) {
		String encodedPath;
		FileSource f;
		for ( int i=0; i < allFiles.length; i++ ){
			
		    if ( (allFiles[i].isFile() == addFiles) ) {	    	
		    	// The entry's path is fullPath joined with its name, then encoded so it can be
		    	// requested next.
		    	encodedPath = encodeName( new StringBuilder( String.valueOf( fullPath )).append( "" ).append( allFiles[i].getName() ).toString() );                		       
		    	
                f = new FileSource();             
                // Content is flagged only for files.
                f.setIncludeContent( addFiles );                      
                f.setPath( allFiles[i].getName() );
                f.setName( encodedPath );
                list.add( f );                		
		    }		    
		}		
	}
	
	/**
	 * Removes the selected file/folder.
	 */
	private void removeTarget( CacheFolder folder ) {
				
		FileNode fileNode = createTarget();
                
        if ( !folder.isAccessible( fileNode.rootPrefix, AccessCallback.ACCESS_MODIFY )) {
	        showError( Strings.decode("") );
	        return;
        }
				        
        FileValidator fileValidator = new FileValidator();
        
        // The target is passed as a one-element selection alongside its name.
        String [] selectedFiles = new String [1];        
        selectedFiles[ 0 ] = fileNode.file.getName();
        
		try {
			String str = new StringBuilder().append( fileNode.file.getName() ).append( Strings.decode("") ).toString();        		
			String errorMsg = fileValidator.validateDelete( request, fileNode.rootPrefix, fileNode.relParentPath(), str, selectedFiles );
			// null from validateDelete means success; any other value is shown as an error.
			if (errorMsg == null ) {
				
				FileNode parentNode = fileNode.parentNode();        
		        if ( parentNode == null ) {
		        	this.listDirectory( folder );
		        } else {
		        	this.openTarget( folder, parentNode );
		        }		
		        
		        // The same name string built for validation is written to the audit entry.
		        AuditLogger.getInstance().log( request, 9, new StringBuilder( Strings.decode("") ).append( str ).toString() );
		                
		        JournalManager.getInstance().record( null, fileNode.file, FileOperation.DELETE, dispatcher.getUserId(), ClientAddress.getClientAddress( request ), "", null, fileNode.rootPrefix, 0 );
		        
				
			} else {			
				showError( new StringBuilder( Strings.decode("") ).append( errorMsg ).toString() );
			}
		} catch ( RetryableException re ) {
			// A retryable failure is logged and shown as an error page with its message.
			LoggingFW.log( 40000, this, re.getMessage() );
			showError( new StringBuilder( Strings.decode("") ).append( re.getMessage() ).toString() );				
		}
	}

	/**
	 * Updates the view.
	 */
	private void refreshView() {
		
		FileNode fileNode = createTarget();
		setPathAttribute( fileNode );
	    request.setAttribute(  Strings.decode(""), request.getParameter( Strings.decode("") ) );	    
		request.setAttribute( Strings.decode("") , fileNode.file.getName() );
		request.setAttribute( "" , request.getSession().getAttribute( Strings.decode("") ) );
		
		String max;
		String current;
		
		// The same threshold sendFile uses to choose between attaching a file and scanning it
		// selects which texts and flag the page gets.
		if ( fileNode.file.length() <= AttachmentHandler.getInstance().getSizeThreshold() ) {			

			max =  new StringBuilder( Strings.decode("") ).append(  fileNode.file.getName() ).toString();
			current =  new StringBuilder().append( fileNode.file.getName() ).append( Strings.decode("") ).toString();			
            request.setAttribute( Strings.decode(""), Strings.decode("") );            
		} else {
			
			max =  new StringBuilder( Strings.decode("") ).append(  fileNode.file.getName() ).toString();
			current =  new StringBuilder( Strings.decode("") ).append(  fileNode.file.getName() ).toString();
	        request.setAttribute( Strings.decode(""), "" );                        
		}		
		request.setAttribute(  Strings.decode(""), max );
		request.setAttribute( "", current );
					
		redirectTo(  Strings.decode("") );		
	}		

}
