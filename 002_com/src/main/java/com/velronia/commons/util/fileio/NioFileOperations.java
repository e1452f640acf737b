/*
 * Performs file operations through java.nio.file and falls back to java.io.File where attributes
 * can't be read. Timestamps come from basic attributes, listing goes through an escaped glob, and
 * moves can fall back to a copy. Owners are read and set, ACLs are checked and granted, and
 * attribute writes run only when Platform.isOsCheckZero() holds. rememberOwner stores an owner and
 * its file, and restoreOwner applies it only to that same file, so the two must be called in that
 * order on one instance. copy and createSymlink leave failure text in errorMessage for
 * getErrorMessage, and copyDirectory and replace both end in move.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Platform;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NioFileOperations extends FileCommandRunner implements FileOperations {

	/**
	 * Set by rememberOwner; while it is null, restoreOwner changes nothing and returns false.
	 */
	private UserPrincipal owner = null;
	private String errorMessage;
	/**
	 * The file whose owner was captured; restoreOwner compares against it with File.equals, which
	 * compares abstract paths.
	 */
	private File lastFile = null;
	private static final String EMPTY = "";
	
	/**
	 * Remembers the owner of the given file so that it can be restored later 
	 *  
	 * @see com.velronia.commons.util.fileio.FileOperations#rememberOwner(java.io.File)
	 */
	public boolean rememberOwner(File destinationFileName) throws IOException {		
		// NOFOLLOW_LINKS reads a symbolic link's own owner, not its target's; each call overwrites
		// the previous pair, so only one file is remembered at a time.
		owner = Files.getOwner(destinationFileName.toPath(), LinkOption.NOFOLLOW_LINKS);
		lastFile = destinationFileName;
		return true;
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#getCreationTime(java.io.File)
	 */
	public long getCreationTime(File f) {
		Path path = f.toPath();
		BasicFileAttributes attrs;
		try {
			attrs = Files.readAttributes(path, BasicFileAttributes.class);
			// Any IOException, such as a missing file, falls through to File.lastModified, which
			// returns 0 for a file that does not exist.
			return attrs.creationTime().toMillis();
		} catch (IOException e) {			
			System.out.println( EMPTY +e.getMessage());
		}
		return f.lastModified();
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#getLastModifiedTime(java.io.File)
	 */
	public long getLastModifiedTime(File f) {
		Path path = f.toPath();
		BasicFileAttributes attrs;
		try {
			attrs = Files.readAttributes(path, BasicFileAttributes.class);
			return attrs.lastModifiedTime().toMillis();
		} catch (IOException e) {			
			System.out.println( EMPTY +e.getMessage());
		}
		// Same fallback as getCreationTime, so a failed read reports the modification time from
		// File.
		return f.lastModified();
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#getErrorMessage()
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#getLastAccessTime(java.io.File)
	 */
	public long getLastAccessTime(File f) {
		Path path = f.toPath();
		BasicFileAttributes attrs;
		try {
			attrs = Files.readAttributes(path, BasicFileAttributes.class);
			return attrs.lastAccessTime().toMillis();
		} catch (IOException e) {			
			System.out.println( EMPTY +e.getMessage());
		}
		// On failure the modification time, not an access time, is returned.
		return f.lastModified();
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#listFiles(java.io.File, java.lang.String)
	 */
	@Override
	public List<File> listFiles(File dir, String glob) {
		// Escaping makes brackets, braces and parentheses match literally while * and ? stay
		// wildcards: "a[1]*.txt" becomes "a\[1\]*.txt", matching names that begin with "a[1]"
		// instead of treating [1] as a character class; a null pattern becomes EMPTY.
		glob = escapeGlob(glob);
		
		Path path = dir.toPath();
		DirectoryStream<Path> ds = null;
		try {
			List<File> list = new ArrayList<File>();				
			ds = Files.newDirectoryStream(path, glob);
			for (Path p : ds) {
				list.add(p.toFile());
			}
			ds.close();
			return list;
		} catch (IOException e1) {
			// On an IOException, such as dir not being a directory, null is returned instead of an
			// empty list, so callers must tell null apart from no matches.
			LoggingFW.log (40000, this,  EMPTY + dir + EMPTY + e1.getMessage());
		} 
			
		return null;
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#setDosAttribute(java.io.File)
	 */
	public boolean setDosAttribute(File f) throws IOException {
		// Nothing is changed and false is returned unless the platform check holds; exceptions
		// from setAttribute reach the caller.
		if (Platform.isOsCheckZero()) {
			Path path = f.toPath();
			Files.setAttribute(path, EMPTY,true); 	
			return true;
		}
		return false;
	}

	
	
	/**
	 * 
	 * @see com.velronia.commons.util.fileio.FileOperations#move(java.io.File, java.io.File, boolean)
	 */	
	public boolean move(File sourceFile, File targetFile, boolean two) {
		try {
			// Read before the move because the source path no longer exists afterwards.
			long originalSize = sourceFile.length();
			Path from = sourceFile.toPath();
			Path to = targetFile.toPath();
			// With no copy options Files.move throws FileAlreadyExistsException when the target
			// exists; that case returns false with no logging and no copy fallback.
			Path resultFile = Files.move(from, to);
			if (resultFile.toFile().exists() == false)return false;
			
			// A size mismatch is logged and reported as false even though the file has already
			// been moved.
			if (targetFile.length() != originalSize) {
				LoggingFW.log (40000, this,  EMPTY
						+ FileUtil2.formatSize(originalSize)
						+ EMPTY
						+ FileUtil2.formatSize(resultFile.toFile().length()));
				return false;
			}
			return true;
			
		} catch (FileAlreadyExistsException e) {						
			return false;
		} catch (UnsupportedOperationException uoe) {						
			return false;
		} catch (IOException e) {			
			// For any other IOException, when two is set, copy is tried; copy replaces an existing
			// target and leaves the source in place, so a successful fallback returns true with
			// both files present.
			if (two) {
				// Try copying
				boolean three = copy(sourceFile, targetFile);
				if (three) return true;
			}
			
			LoggingFW.log (40000, this,  EMPTY + sourceFile + EMPTY + targetFile + EMPTY + e.getMessage());
		}		 
		return false;
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#copyOwner(java.io.File, java.io.File)
	 */
	public boolean copyOwner(File file1, File file2) throws IOException {
		Path path2 = file2.toPath();
		// file1 takes file2's owner, not the reverse; false means the owners were already equal
		// and nothing changed.
		UserPrincipal owner2 = Files.getOwner(path2, LinkOption.NOFOLLOW_LINKS);
		Path path1 = file1.toPath();
		UserPrincipal owner1 = Files.getOwner(path1, LinkOption.NOFOLLOW_LINKS);
		if (owner1.equals(owner2)) {
			return false;
		}
		Files.setOwner(path1, owner2);
		return true;
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#isWritable(java.io.File)
	 */
	@Override
	public boolean isWritable(File file) {
		Path path = file.toPath();
		return Files.isWritable(path);
	}

	/**
	 * Appends the source file to the target file and deletes the source if the target exists.
	 * Otherwise the source is moved to the target.
	 * 
	 * @see com.velronia.commons.util.fileio.FileOperations#copyDirectory(java.io.File, java.io.File)
	 */
	@Override
	public boolean copyDirectory(File sourceDir, File targetDir) {
		// Works on file contents: an existing target gets the source's bytes appended (append mode
		// true) and the source is then deleted, and true is returned once the append completes; a
		// missing target is handled by replace, which moves the source.
		if (targetDir.exists()) {
			try {
				FileUtil2.copyFileReturningSize(sourceDir, new FileOutputStream(targetDir, true) );
				sourceDir.delete();
				return true;
			} catch (Exception e1) {
				LoggingFW.log(40000, EMPTY, EMPTY + sourceDir.toString() + EMPTY + targetDir.toString()+ EMPTY + e1.getMessage());
				return false;
			}
		} else {
			return replace(sourceDir, targetDir);
		}
		
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#isDirectory(java.io.File)
	 */
	@Override
	public boolean isDirectory(File file) {
		Path path = file.toPath();  
		return Files.isDirectory(path);
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#runCommand(java.io.File)
	 */
	public boolean runCommand(File file) throws IOException {
		if (Platform.isOsCheckZero()) {
			try {
				// Three fixed elements followed by the absolute path; true means the process was
				// started, not that it finished, and any exception from exec yields false.
				String cmd[] = {EMPTY, EMPTY, EMPTY, file.getAbsolutePath()};
				Runtime.getRuntime().exec(cmd);
				return true;
			} catch (Exception e) {				
			}
		}
		return false;
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#isExecutable(java.io.File)
	 */
	@Override
	public boolean isExecutable(File file) {
		Path path = file.toPath();
		return Files.isExecutable(path);
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#isReadable(java.io.File)
	 */
	public boolean isReadable(File file) {
		Path path = file.toPath();
		return Files.isReadable(path);
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#checkAcl(java.io.File, java.lang.String)
	 * Checks to see if specified user/group has full access 
	 */
	public int checkAcl(File file, String userDomain) {		
		// Returns 0 when the platform check fails or the ACL can't be read, 1 when an entry whose
		// principal name matches case-insensitively holds every permission in allPermissions, and
		// 2 otherwise; an entry with only READ_DATA and EXECUTE fails containsAll, the scan
		// continues, and 2 results.
		if (Platform.isOsCheckZero()) {
			try {
				Path path = file.toPath();
				AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
				Iterator<AclEntry> itt = view.getAcl().iterator();
				while (itt.hasNext()) {
					AclEntry acl = itt.next();
					String name = acl.principal().getName();
					if (name.equalsIgnoreCase(userDomain) || name.equalsIgnoreCase("" + userDomain)) {
						if (acl.permissions().containsAll(allPermissions())) {
							return 1;
						}
					}
				}
				return 2;
			} catch (IOException e) {						
				LoggingFW.log (30000, this,  EMPTY + file + EMPTY + e.getMessage());				
			}
		}
		return 0;
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#isWriteAccessible(java.io.File)
	 */
	public boolean isWriteAccessible(File file) {
		FileAccessChecker fac = new FileAccessChecker();
		// FileAccessChecker.writeError returning null is taken as writable.
		if (fac.writeError(file) == null) return true;
		return false;
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#setReadOnly(java.io.File, boolean)
	 */
	@Override
	public boolean setReadOnly(File file, boolean bolFlag) throws IOException {
		
		// A null or missing file returns false before any platform branch.
		if (file == null || file.exists() == false)return false;
		
		if (Platform.isOsCheckZero()) {
			Path path = file.toPath();
			Files.setAttribute(path, EMPTY, bolFlag); 	
			return true;
		} else {
			// On other platforms File.setReadOnly or File.setWritable(true) is used, and true is
			// returned whatever those calls report.
			if (bolFlag)file.setReadOnly(); else file.setWritable(true);
		}
		return true;
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#grantAccess(java.io.File, java.lang.String)
	 */
	public boolean grantAccess(File file, String userDomain) {
		if (Platform.isOsCheckZero() == false) return false;
		try {
			Path path = file.toPath();
			AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
			UserPrincipal user = 
					path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(userDomain);
			AclEntry.Builder builder = AclEntry.newBuilder();
			builder.setPermissions(allPermissions());
			builder.setPrincipal(user);
			builder.setType(AclEntryType.ALLOW);
			AclEntry entry = builder.build();
			// The new ALLOW entry is added after the existing entries and the whole list is
			// written back, so earlier entries stay in place.
			List<AclEntry> acl = view.getAcl();
			acl.add(entry);
			view.setAcl(acl);
			return true;
		} catch (UserPrincipalNotFoundException e1) {						
			LoggingFW.log (30000, this, EMPTY + userDomain 
					+ EMPTY + file
					+ EMPTY);
		} catch (Throwable e) {		
			LoggingFW.log(
					30000, 
					this, 
					EMPTY+file + EMPTY+userDomain + EMPTY+e.getMessage());
		} 
		return false;
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#isHidden(java.io.File)
	 *
	 */
	@Override
	public boolean isHidden(File f) {
		// Windows: it is hidden if the hidden attribute is set 
		// Unix/Linux: it is hidden if it begins with a dot
		Path path = f.toPath();
		try {
			return Files.isHidden(path);
		} catch (IOException e) {
			// If the attribute read fails, File.isHidden answers instead.
			return f.isHidden();
		}		
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#setDosFlag(java.io.File)
	 */
	public boolean setDosFlag(File file) throws IOException {
		if (Platform.isOsCheckZero()) {
			Path path = file.toPath();
			Files.setAttribute(path, EMPTY, true); 	
			return true;
		}
		return false;
	}
	
	private String escapeGlob(String g) {
		if (g == null) return EMPTY;
		// The ten extra chars leave room for a few escapes before the buffer grows.
		StringBuffer buffer = new StringBuffer(g.length()+10);
		char chars[] = g.toCharArray();
		for (char c : chars) {
			switch (c) {
			case '(' :
			case ')' :
			case '[' :
			case ']' :
			case '{' :
			case '}' :
				buffer.append('\\').append(c);
				break;
			default:
				buffer.append(c);					
			}
		}
		return buffer.toString();
	}
	
	/**
	 * The fourteen permissions that both checkAcl and grantAccess use as full access; a new
	 * EnumSet is built on each call, so callers cannot change a shared set.
	 */
	private Set<AclEntryPermission> allPermissions () {
		return EnumSet.of(
				AclEntryPermission.READ_DATA,
				AclEntryPermission.EXECUTE,
  			    AclEntryPermission.READ_ACL,
				AclEntryPermission.READ_ATTRIBUTES,
				AclEntryPermission.READ_NAMED_ATTRS,
				AclEntryPermission.WRITE_ACL,
				AclEntryPermission.DELETE,
				AclEntryPermission.WRITE_ATTRIBUTES,
				AclEntryPermission.WRITE_DATA,
				AclEntryPermission.WRITE_NAMED_ATTRS, 
				AclEntryPermission.APPEND_DATA,
				AclEntryPermission.SYNCHRONIZE,
				AclEntryPermission.DELETE_CHILD ,
				AclEntryPermission.WRITE_OWNER);
		
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#isSymlink(java.io.File)
	 */
	@Override
	public boolean isSymlink(File f) {
		try {
			// toPath throws InvalidPathException for a path string the file system can't
			// represent; that is reported as not a link.
			return Files.isSymbolicLink(f.toPath());
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#isOther(java.io.File)
	 */
	public boolean isOther(File file) {
		try {
			// NOFOLLOW_LINKS reports a symbolic link as itself, so a link to a device is not
			// counted as other; read failures print the message and return false.
			return Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther();
		} catch (InvalidPathException e) {			
			System.out.println( EMPTY +e.getMessage());
		} catch (IOException e) {
			System.out.println( EMPTY +e.getMessage());
		}
		
		return false;
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#isRegularFile(java.io.File)
	 */
	@Override
	public boolean isRegularFile(File file) {
		// Follows symbolic links, so a link to a regular file counts as regular.
		return Files.isRegularFile(file.toPath());
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#restoreOwner(java.io.File)
	 */
	public boolean restoreOwner(File f) throws IOException {
		// Only the file passed to the last rememberOwner call gets the owner back.
		if (lastFile.equals(f)){
			if (owner != null) {
				Files.setOwner(f.toPath(), owner);
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @see com.velronia.commons.util.fileio.FileOperations#copy(java.io.File, java.io.File)
	 */	
	@Override
	public boolean copy(File srcFile, File dstFile) {
		try {
			// sourceFile Does not exist
			if (!srcFile.exists()) {
				// Each early return and catch below records text in errorMessage; success leaves
				// the previous text in place.
				this.errorMessage = srcFile +EMPTY;
				return false;
			}
			
			// Missing parent directories are created first; a destination with no parent, such as
			// a bare name, skips this step.
			File f = dstFile.getParentFile();
			if (f != null) {
				if (f.exists() == false && f.mkdirs() == false) 
					{
					this.errorMessage = EMPTY + dstFile.getParentFile() + EMPTY + srcFile + EMPTY + dstFile;
					return false;
					}
			}
			// REPLACE_EXISTING overwrites the destination, and COPY_ATTRIBUTES carries over
			// attributes such as timestamps; copying a directory this way creates the directory
			// without its entries.
			Files.copy(srcFile.toPath(), dstFile.toPath(), 
					StandardCopyOption.COPY_ATTRIBUTES, 
					StandardCopyOption.REPLACE_EXISTING	
					);
			return true;
		} catch (FileAlreadyExistsException e) {						 
			this.errorMessage = EMPTY +dstFile + EMPTY + e.getMessage();
		} catch (DirectoryNotEmptyException e) {						 
			// Thrown when the destination is a non-empty directory that REPLACE_EXISTING cannot
			// replace.
			this.errorMessage = EMPTY +dstFile + EMPTY + e.getMessage();
		} catch (IOException e) {			
			this.errorMessage = e.getMessage();
			// The cause's message, when there is one, is appended to give more detail.
			if (e.getCause() != null)this.errorMessage += EMPTY + e.getCause().getMessage();
		}  
		return false;
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#createSymlink(java.io.File, java.io.File)
	 */
	public boolean createSymlink(File link, File target) {
		try {
			Path p = Files.createSymbolicLink(link.toPath(), target.toPath());
			// exists() follows the new link, so a link created to a missing target still returns
			// false.
			return p.toFile().exists();
		} catch (IOException e) {
			errorMessage = e.getMessage();
		}
		return false;
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#replace(java.io.File, java.io.File)
	 */
	@Override
	public boolean replace(File sourceFile, File targetFile) {
		// A move with the copy fallback enabled.
		return move(sourceFile, targetFile, true);		
	}

	/**
	 * @see com.velronia.commons.util.fileio.FileOperations#setOwnerByName(java.io.File, java.lang.String)
	 */
	public boolean setOwnerByName(File f, String name) throws IOException {
		// The lookup uses the default file system rather than the file's own; a failed lookup or
		// setOwner throws to the caller, so true is returned only when both succeed.
		UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();
		UserPrincipal userPrincipal = lookupService.lookupPrincipalByName(name);		
		Files.setOwner(f.toPath(), userPrincipal);
		return true;
	}
}
