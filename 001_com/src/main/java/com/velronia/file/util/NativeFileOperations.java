/*
 * Implements FileOperations on java.nio.file and inherits root lookup and the access command from
 * BaseFileOperations. An owner is kept between saveOwner and a later restoreOwner on the same
 * File. copyFile and createSymlink record failures for getLastError. Moves go from moveFile to
 * moveFileWithFallback, which may fall back to copyFile, and moveOrAppendFile uses moveFile when
 * the target is absent. Most methods catch their errors and answer false, 0, null or a
 * java.io.File value, and several act only when Platform.isUnix() is true.
 */
package com.velronia.file.util;

import com.velronia.util.FileUtils;
import com.velronia.common.util.Platform;
import com.velronia.logging.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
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
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * File operations implemented with java.nio.file.
 */
public class NativeFileOperations extends BaseFileOperations implements FileOperations {

	/**
	 * Returned by escapeSpecialChars for null input and passed as the log source in
	 * moveOrAppendFile.
	 */
	private static final String EMPTY = "";

	/** User principal to be used to save ownership */
	private UserPrincipal savedOwner = null;
	/**
	 * Set together with savedOwner by saveOwner; it is a single slot, so a second save replaces
	 * the first.
	 */
	private File savedFile = null;
	/**
	 * Only copyFile and createSymlink write it, and nothing resets it on success, so it holds the
	 * message from the latest failing call of either.
	 */
	private String lastError;

	@Override
	public boolean restoreOwner(File fileToSync) throws IOException {
		// The savedOwner check comes first and also covers savedFile, since both are set together.
		// File.equals compares path strings, so a relative and an absolute path to the same file
		// do not match.
		if (savedOwner != null && savedFile.equals(fileToSync)) {
			Files.setOwner(fileToSync.toPath(), savedOwner);
			return true;
		}
		return false;
	}

	@Override
	public boolean addAclEntry(File file2, String user) {
		// Returns false without touching the file unless Platform.isUnix() is true.
		if (!Platform.isUnix()) {
			return false;
		}

		try {
			Path path = file2.toPath();
			// If the file system has no ACL view this is null, and the NullPointerException from
			// getAcl below ends in the Throwable catch with a false result.
			AclFileAttributeView aclAttr = Files.getFileAttributeView(path, AclFileAttributeView.class);

			FileSystem fileSystem = path.getFileSystem();
			UserPrincipalLookupService lookupService = fileSystem.getUserPrincipalLookupService();
			// An unknown name throws UserPrincipalNotFoundException, which the first catch logs.
			UserPrincipal lookupPrincipalByName = lookupService.lookupPrincipalByName(user);

			// The entry allows every permission in fullPermissions(), the same set checkAccess
			// later requires.
			AclEntry.Builder entryBuilder = AclEntry.newBuilder();
			entryBuilder.setPermissions(fullPermissions());
			entryBuilder.setPrincipal(lookupPrincipalByName);
			entryBuilder.setType(AclEntryType.ALLOW);
			AclEntry entry = entryBuilder.build();

			// The new entry goes after the existing ones, and the file changes only when setAcl
			// writes back the whole list.
			List<AclEntry> list = aclAttr.getAcl();
			list.add(entry);

			aclAttr.setAcl(list);
			return true;
		} catch (UserPrincipalNotFoundException userNotFoundException) {
			Logger2.log(30000, this, new StringBuilder(unnamed.D.k(""))
				.append(user)
				.append(unnamed.D.k(""))
				.append(file2)
				.append(unnamed.D.k(""))
				.toString());
		} catch (Throwable ex) {
			Logger2.log(30000, this, new StringBuilder(unnamed.D.k(""))
				.append(file2)
				.append(unnamed.D.k(""))
				.append(user)
				.append(unnamed.D.k(""))
				.append(ex.getMessage())
				.toString());
		}
		return false;
	}

	/**
	 * Returns the hidden flag of the file, falling back to File#isHidden() if it can't be read.
	 * 
	 * @return true if the specified file should be hidden.
	 * @see File#isHidden()
	 * @see #setHidden(java.io.File)
	 */
	@Override
	public boolean isHidden(File fileToSync) {
		Path path = fileToSync.toPath();
		try {
			// On an IOException the java.io check below answers instead.
			return Files.isHidden(path);
		} catch (IOException e) {
		}
		return fileToSync.isHidden();
	}

	/**
	 * Sets the owner of the "to" file on the "from" file, unless both already have the same owner.
	 * 
	 * @return true if the owner was changed
	 * @throws IOException
	 */
	@Override
	public boolean copyOwner(File from, File to) throws IOException {
		Path toPath = to.toPath();
		Path fromPath = from.toPath();
		
		// Owners are read without following links, so a link's own owner is compared.
		UserPrincipal ownerTo = Files.getOwner(toPath, LinkOption.NOFOLLOW_LINKS);
		UserPrincipal ownerFrom = Files.getOwner(fromPath, LinkOption.NOFOLLOW_LINKS);
		
		if ( ownerFrom.equals(ownerTo) ) {
			return false;
		}
		Files.setOwner(fromPath, ownerTo);
		return true;
	}

	/**
	 * Checks if the file is a special file, such as a socket, which is listed when listing the contents of a directory
	 * 
	 * @return true if the file is a special file
	 */
	@Override
	public boolean isSpecialFile(File file) {
		try {
			Path path = file.toPath();
			// NOFOLLOW_LINKS makes a link count as a link rather than as its target. isOther is
			// true only for entries that are not a regular file, directory or link.
			BasicFileAttributes readAttributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			return readAttributes.isOther();
		} catch (InvalidPathException invalidPathEx) {
			System.out.println(new StringBuilder(unnamed.D.k(""))
				.append(invalidPathEx.getMessage())
				.toString());
			return false;
		} catch (IOException e) {
			System.out.println(new StringBuilder(unnamed.D.k(""))
				.append(e.getMessage())
				.toString());
			return false;
		}
	}

	/**
	 * Checks if the file is a symbolic link, regardless of whether the link is broken or not.
	 * 
	 * @return true if the file is a symbolic link
	 */
	@Override
	public boolean isSymbolicLink(File file) {
		try {
			Path path = file.toPath();
			// Needs no link target, so a broken link still counts. Only an InvalidPathException
			// from toPath reaches the catch.
			return Files.isSymbolicLink(path);
		} catch (InvalidPathException invalidPathEx) {
		}
		return false;
	}

	/**
	 * Copies the file with its attributes, replacing an existing target.
	 * 
	 * @return true if the copy was successful
	 */
	@Override
	public boolean copyFile(File from, File to) {
		// Set only after Files.copy returns, so every early return and catch reports false.
		boolean copied = false;
		try {
			// A missing source fails before any directories are created.
			if ( !from.exists() ) {
				lastError = new StringBuilder()
					.append(from)
					.append(unnamed.D.k(""))
					.toString();
				return false;
			}
			// Creates missing parent directories. If mkdirs fails, lastError names the parent,
			// source and target.
			if ( to.getParentFile() != null && !to.getParentFile().exists() ) {
				if ( !to.getParentFile().mkdirs() ) {
					lastError = new StringBuilder(unnamed.D.k(""))
						.append(to.getParentFile())
						.append(unnamed.D.k(""))
						.append(from)
						.append(unnamed.D.k(""))
						.append(to)
						.toString();
					return false;
				}
			}
			// REPLACE_EXISTING overwrites a target file, and a non-empty target directory raises
			// DirectoryNotEmptyException. For a directory source only the directory itself is
			// copied, not its contents.
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
			copied = true;
		} catch (FileAlreadyExistsException existsException) {
			lastError = new StringBuilder(unnamed.D.k(""))
				.append(to)
				.append(unnamed.D.k(""))
				.append(existsException.getMessage())
				.toString();
		} catch (DirectoryNotEmptyException notEmptyException) {
			lastError = new StringBuilder(unnamed.D.k(""))
				.append(to)
				.append(unnamed.D.k(""))
				.append(notEmptyException.getMessage())
				.toString();
		} catch (IOException ex) {
			lastError = ex.getMessage();
			// Adds the cause's message when there is one, so both levels show in getLastError.
			if ( ex.getCause() != null ) {
				lastError += unnamed.D.k("") + ex.getCause().getMessage();
			}

		}
		return copied;
	}

	@Override
	public boolean moveFile(File fileOrigin, File fileDest) {
		// Always allows the copy fallback.
		return moveFileWithFallback(fileOrigin, fileDest, true);
	}

	/**
	 * Copy the content. Append mode if the destination exists already
	 * 
	 * @return true if the move was successful
	 */
	@Override
	public boolean moveOrAppendFile(File fromFile, File toFile) {

		// An existing target is appended to; a new one takes a normal move.
		if ( toFile.exists() ) {
			// Copy the file at the end
			try {
				// The stream opens in append mode, so the source bytes land after the current
				// content. The method returns true once copying finishes, whatever delete reports.
				FileUtils.copyFileTo(fromFile, new FileOutputStream(toFile, true));
				// Now delete the file
				fromFile.delete();
				return true;
			} catch (Exception e) {
				Logger2.log(40000, EMPTY, new StringBuilder(unnamed.D.k(""))
					.append(fromFile.toString())
					.append(unnamed.D.k(""))
					.append(toFile.toString())
					.append(unnamed.D.k(""))
					.append(e.getMessage())
					.toString());
				return false;
			}
		} else {
			return moveFile(fromFile, toFile);
		}
	}

	@Override
	public boolean saveOwner(File fileToSync) throws IOException {
		Path path = fileToSync.toPath();
		// If the owner can't be read, the IOException leaves the previous saved pair in place,
		// because the fields are assigned only afterwards.
		savedOwner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS);
		savedFile = fileToSync;
		return true;
	}

	/**
	 * Makes a file name usable as a glob for listFiles by putting a backslash before each ( ) [ ]
	 * { }, which the glob syntax would otherwise read as groups or ranges. For example "a(1).txt"
	 * becomes "a\(1\).txt". The * and ? characters stay wildcards.
	 */
	private String escapeSpecialChars(String value) {
		// escapes parentheses, brackets and braces with a backslash
		if ( value == null ) {
			return EMPTY;
		}
		StringBuffer buffer = new StringBuffer(value.length() + 10);
		boolean escaped = false;
		for (char c : value.toCharArray()) {
			switch (c) {
			case '(':
			case ')':
			case '[':
			case ']':
			case '{':
			case '}':
				escaped = true;
				break;
			default:
				escaped = false;
			}
			if ( escaped ) {
				buffer.append('\\');
				buffer.append(c);
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	@Override
	public boolean createSymlink(File link, File target) {
		Path created;
		try {
			Path path = link.toPath();
			Path path2 = target.toPath();
			
			// The link is created at the first argument and points to the second. A
			// FileAlreadyExistsException for an existing link ends in the catch below.
			created = Files.createSymbolicLink(path, path2);
			File createdFile = created.toFile();
			// File.exists follows the link, so a link to a missing target still gives false.
			return createdFile.exists();
		} catch (IOException e) {
			lastError = e.getMessage();
		}
		return false;
	}

	/**
	 * Sets or clear read only flag on the file.
	 */
	@Override
	public boolean setReadOnly(File fileToSync, boolean readOnly) throws IOException {
		// A null or missing file is refused before any change.
		if ( fileToSync == null || !fileToSync.exists() ) {
			return false;
		}
		if ( Platform.isUnix() ) {
			Path unixPath = fileToSync.toPath();
			// On Unix the flag is set as a named attribute of the path; any error goes to the
			// caller.
			Files.setAttribute(unixPath, unnamed.D.k(""), readOnly);
			return true;
		}
		// Elsewhere the java.io setters are used, and true is returned whatever they report.
		if ( readOnly ) {
			fileToSync.setReadOnly();
		} else {
			fileToSync.setWritable(true);
		}
		return true;
	}

	/**
	 * @return set of all the permissions that can be associated with an ACL entry.
	 */
	private Set<AclEntryPermission> fullPermissions() {
		// All 14 constants of AclEntryPermission. A new set is built on each call, so addAclEntry
		// and checkAccess never share one instance.
		return EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.EXECUTE, AclEntryPermission.READ_ACL,
			AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.WRITE_ACL,
			AclEntryPermission.DELETE, AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.WRITE_DATA,
			AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.APPEND_DATA, AclEntryPermission.SYNCHRONIZE,
			AclEntryPermission.DELETE_CHILD, AclEntryPermission.WRITE_OWNER);
	}

	@Override
	public boolean canRead(File file) {
		Path nativePath = file.toPath();
		// Checks access for the user running the JVM; a missing file gives false.
		return Files.isReadable(nativePath);
	}

	@Override
	public boolean canWrite(File file) {
		Path nativePath = file.toPath();
		return Files.isWritable(nativePath);
	}

	/**
	 * Uses FileAccessChecker to determine if the link is unresolved or not.
	 * 
	 * @return true if FileAccessChecker reports no error for the file
	 * @see FileAccessChecker
	 */
	@Override
	public boolean isUnresolvedLink(File file) {
		FileAccessChecker checker = new FileAccessChecker();
		Exception writeError = checker.getWriteError(file);
		if ( writeError == null ) {
			return true;
		}
		return false;
	}

	@Override
	public boolean moveFileWithFallback(File fileOrigin, File fileDest, boolean moveFallback) {
		Path moveTo = null;
		try {
			// The size is read before the move because the source path no longer exists
			// afterwards.
			long sizeBefore = fileOrigin.length();
			// Without REPLACE_EXISTING, an existing target throws FileAlreadyExistsException. That
			// catch, like the UnsupportedOperationException one, returns false with no copy.
			moveTo = Files.move(fileOrigin.toPath(), fileDest.toPath());
			if ( moveTo.toFile().exists() ) {
				long sizeAfter = fileDest.length();
				// Equal sizes, for example 1024 bytes before and after, count as success. A
				// mismatch is logged and gives false even though the file has already moved.
				if ( sizeAfter == sizeBefore ) {
					return true;
				}
				Logger2.log(40000, this, new StringBuilder(unnamed.D.k(""))
					.append(FileUtils.formatNumber(sizeBefore))
					.append(unnamed.D.k(""))
					.append(FileUtils.formatNumber(moveTo.toFile().length()))
					.toString());
			}
			return false;
		} catch (FileAlreadyExistsException ex) {
		} catch (UnsupportedOperationException ex) {
		} catch (IOException e) {
			if ( moveFallback ) {
				// The fallback copies without deleting the source, so both files exist after it
				// succeeds.
				if ( copyFile(fileOrigin, fileDest) ) {
					return true;
				}
			}
			Logger2.log(40000, this, new StringBuilder(unnamed.D.k(""))
				.append(fileOrigin)
				.append(unnamed.D.k(""))
				.append(fileDest)
				.append(unnamed.D.k(""))
				.append(e.getMessage())
				.toString());
		}
		return false;
	}

	@Override
	public boolean isRegularFile(File remoteFile) {
		// Follows links; a missing path gives false.
		return Files.isRegularFile(remoteFile.toPath());
	}

	@Override
	public boolean isDirectory(File remoteFile) {
		return Files.isDirectory(remoteFile.toPath());
	}

	@Override
	public boolean canExecute(File file) {
		return Files.isExecutable(file.toPath());
	}

	/**
	 * Returns the creation time of the file, or its last modified time if the attributes can't be read.
	 */
	@Override
	public long getCreationTime(File file) {
		Path nativePath = file.toPath();
		BasicFileAttributes attributes;
		try {
			attributes = Files.readAttributes(nativePath, BasicFileAttributes.class);
			FileTime creationTime = attributes.creationTime();
			// Converted to epoch milliseconds, the unit File.lastModified also uses.
			return creationTime.toMillis();
		} catch (IOException e) {
			System.out.println(new StringBuilder(unnamed.D.k(""))
				.append(e.getMessage())
				.toString());
		}
		// The fallback is 0 when the file does not exist.
		return file.lastModified();

	}

	@Override
	public boolean openFile(File file) throws IOException {
		// Only on Unix; other platforms always get false.
		if ( Platform.isUnix() ) {
			try {
				String path = file.getAbsolutePath();
				String[] callAndArgs = { unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""), path };
				// exec starts the process without waiting, so true means it was launched, not that
				// it finished. Any exception gives false.
				Runtime.getRuntime().exec(callAndArgs);
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * List files in the directory that matches the given pattern. It returns a list of File objects, or null if the
	 * directory can't be read.
	 */
	@Override
	public List<File> listFiles(File dir, String fileSpec) {
		// The name is escaped first, so only * and ? keep a glob meaning.
		fileSpec = escapeSpecialChars(fileSpec);
		Path nativeDirPath = dir.toPath();
		try {
			List<File> list = new ArrayList<File>();
			// An unreadable path or one that is not a directory throws here, and the method
			// returns null. An empty directory gives an empty list instead.
			DirectoryStream<Path> directoryStream = Files.newDirectoryStream(nativeDirPath, fileSpec);
			for (Path path : directoryStream) {
				File file = path.toFile();
				list.add(file);
			}
			// Closed only after the loop has copied every entry into the list.
			directoryStream.close();
			return list;
		} catch (IOException e) {
			Logger2.log(40000, this, new StringBuilder(unnamed.D.k(""))
				.append(dir)
				.append(unnamed.D.k(""))
				.append(e.getMessage())
				.toString());
		}
		return null;
	}

	@Override
	public String getLastError() {
		return lastError;
	}

	@Override
	public long getLastModifiedTime(File file) {
		Path nativePath = file.toPath();
		try {
			BasicFileAttributes attributes = Files.readAttributes(nativePath, BasicFileAttributes.class);
			FileTime lastAccessTime = attributes.lastModifiedTime();
			// Converted to epoch milliseconds; on failure the java.io value below is returned, and
			// that is 0 for a missing file.
			return lastAccessTime.toMillis();
		} catch (IOException e) {
			System.out.println(new StringBuilder(unnamed.D.k(""))
				.append(e.getMessage())
				.toString());
		}
		return file.lastModified();

	}

	@Override
	public boolean setOwner(File file, String user) throws IOException {
		Path nativePath = file.toPath();
		// The name is looked up in the default file system rather than in the path's own.
		FileSystem fileSystem = FileSystems.getDefault();
		UserPrincipalLookupService lookupService = fileSystem.getUserPrincipalLookupService();
		// An unknown name throws UserPrincipalNotFoundException to the caller, and the file is
		// left unchanged.
		UserPrincipal principalByName = lookupService.lookupPrincipalByName(user);
		Files.setOwner(nativePath, principalByName);
		return true;
	}

	@Override
	public boolean setHidden(File fileToSync) throws IOException {
		// Only on Unix is a named attribute set. Elsewhere the file is not changed and the result
		// is false.
		if ( Platform.isUnix() ) {
			Path nativePath = fileToSync.toPath();
			Files.setAttribute(nativePath, unnamed.D.k(""), true);
			return true;
		}
		return false;
	}

	@Override
	public int checkAccess(File file, String user) {
		if ( Platform.isUnix() ) {
			Path nativePath = file.toPath();
			try {
				AclFileAttributeView aclAttr = Files.getFileAttributeView(nativePath, AclFileAttributeView.class);
				for (AclEntry aclEntry : aclAttr.getAcl()) {
					// A principal matches by its name, ignoring case, either as given or with a
					// fixed prefix put before it.
					if ( aclEntry.principal().getName().equalsIgnoreCase(user)
						|| aclEntry.principal().getName().equalsIgnoreCase(new StringBuilder(unnamed.D.k("")).append(user).toString()) ) {
						// Only an entry holding all of fullPermissions() gives 1. If no matching
						// entry has them, the loop ends and 2 is returned.
						if ( aclEntry.permissions().containsAll(fullPermissions()) ) {
							return 1;
						}
					}

				}
				return 2;
			} catch (IOException e) {
				// A failure to read the ACL is logged at 30000 and falls through to 0, the same
				// answer as off Unix.
				Logger2.log(30000, this, new StringBuilder(unnamed.D.k(""))
					.append(file)
					.append(unnamed.D.k(""))
					.append(e.getMessage())
					.toString());
			}
		}
		return 0;

	}

	@Override
	public boolean setSystem(File fileToSync) throws IOException {
		// Only on Unix is the named attribute set to true; elsewhere the file is not changed and
		// the result is false.
		if ( Platform.isUnix() ) {
			Path nativePath = fileToSync.toPath();
			Files.setAttribute(nativePath, unnamed.D.k(""), true);
			return true;
		}
		return false;
	}

	@Override
	public long getLastAccessTime(File file) {
		Path nativePath = file.toPath();
		BasicFileAttributes attributes;
		try {
			attributes = Files.readAttributes(nativePath, BasicFileAttributes.class);
			FileTime lastAccessTime = attributes.lastAccessTime();
			return lastAccessTime.toMillis();
		} catch (IOException e) {
			System.out.println(new StringBuilder(unnamed.D.k(""))
				.append(e.getMessage())
				.toString());
		}
		// Same fallback as getCreationTime: the last-modified value, which is 0 when the file is
		// missing.
		return file.lastModified();

	}

}
