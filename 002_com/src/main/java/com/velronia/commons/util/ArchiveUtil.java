/*
 * Builds ZIP archives by streaming files into a temporary archive that is renamed over the target
 * once finished, and reads archives by extracting entries to a directory or stream, listing entry
 * names of ZIP, 7z, compressed and other archive formats, and testing JAR entries. Instance use
 * follows a fixed order: the constructor opens a ZipOutputStream on the temporary path, setters
 * configure naming and deletion, addFileEntry or addFilesRecursive add entries, and finishArchive
 * closes, swaps and deletes queued sources. The instance fields are shared state that addFileEntry
 * reads for every entry. Static helpers cover extraction with entry-name validation and
 * target-containment checks, in-place entry replacement through a temporary copy, raw Deflater and
 * Inflater byte conversion, and GZIP file and stream conversion. Most I/O failures are wrapped in
 * VelroniaException.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.zip.ZipConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

import unnamed.StringDecoder;

/**
 * An instance writes exactly one archive: finishArchive closes zipStream and nothing reopens it,
 * so a new instance is needed per archive.
 */
public class ArchiveUtil {

	protected static final int BUFFER_SIZE = 2048;

	private static final String EMPTY = "";

	// True if the zipped files are to be deleted once the archive is
	// finished. False otherwise
	private boolean deleteAfterZip = false;

	// Files added to the zip that are deleted once the archive is finished
	private List<File> filesToDelete = new ArrayList<File>();

	// Name of the zipped output file
	private String archivePath;

	// Name of the temporary zip file, that is worked upon, before completion.
	// Once complete, the zip file is renamed to match that in this.archivePath
	private String tempArchivePath;

	/**
	 * When true, addFileEntry names entries by the source path with basePath cut off and
	 * backslashes turned into '/'; when false only the bare file name is used, so folder structure
	 * is lost.
	 */
	private boolean relativePaths = true;

	/**
	 * Zip output stream
	 * */
	private ZipOutputStream zipStream;

	/**
	 * Either ZipEntry.DEFLATED or ZipEntry.STORED, chosen in the constructor and set on every
	 * entry that addFileEntry writes.
	 */
	private int compressionMethod;

	/**
	 * Prefix removed by length from each source path in relative mode; setBasePath normalises it
	 * to end with a separator.
	 */
	private String basePath;

	// ------------------------------------------------------------

	public static void zipFile(final File source, final File zip) throws VelroniaException, IOException {
		// Non-relative mode makes the entry name the file's own name, so /data/a/report.txt is
		// stored as report.txt.
		final ArchiveUtil archive = new ArchiveUtil(zip.getAbsolutePath(), true);
		archive.setRelativePaths(false);
		archive.addFileEntry(source.getAbsolutePath());
		archive.finishArchive();
	}

	// ------------------------------------------------------------

	public static int zipDirectory(final String dirPath, final String archivePath, final FilenameFilter filter, final List<File> addedFiles) throws VelroniaException, IOException, InvalidInputException {
		ArchiveUtil archive = null;
		// Relative paths with dirPath as the base keep each file's path below dirPath, so
		// /in/sub/a.txt with base /in/ becomes the entry sub/a.txt.
		archive = new ArchiveUtil(archivePath, true);

		// Sources are kept; finishArchive will delete nothing.
		archive.setDeleteAfterZip(false);

		archive.setRelativePaths(true);
		archive.setBasePath(dirPath);
		// The returned count is the number of files actually written; directories are not counted.
		int fileCount = archive.addFilesRecursive(dirPath, filter, addedFiles);
		archive.finishArchive();

		return fileCount;
	}

	// ------------------------------------------------------------

	public static void extractAll(final String sourceZip, final String targetDir) throws VelroniaException, IOException, InvalidInputException {
		FilenameFilter filter = new FilenameFilter() {

			// Names equal to either of the tested strings are rejected; a null name is accepted.
			public boolean accept(File dir, String name) {
				if (name != null && (name.equals(StringDecoder.decode(EMPTY)) || name.equals(EMPTY)))
					return false;

				return true;
			}

		};

		extractAllFiltered(sourceZip, targetDir, filter);
	}

	// ------------------------------------------------------------

	public static int extractAllFiltered(final String sourceZip, final String targetDir, FilenameFilter filter) throws VelroniaException, IOException, InvalidInputException {
		return zipDirectory(sourceZip, targetDir, filter, null);
	}

	// ------------------------------------------------------------

	public boolean addFileEntry(final String fileName) throws IOException {
		File sourceFile = new File(fileName);

		// The entry name is computed before the existence check, so a missing file only logs a
		// warning and returns false without touching the stream.
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + sourceFile.getPath());

		ZipEntry entry = null;
		if (relativePaths) {
			String sf = sourceFile.getPath();
			if (basePath != null && basePath.length() > 0) {
				// Precondition: the path begins with basePath. The cut is by length only, and a
				// path shorter than basePath throws StringIndexOutOfBoundsException.
				sf = sf.substring(basePath.length());
			}
			// ZIP entry names use '/', so Windows separators are converted here.
			sf = sf.replace('\\', '/');
			entry = new ZipEntry(sf);
		} else {
			entry = new ZipEntry(sourceFile.getName());
		}

		if (!sourceFile.exists()) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + fileName + StringDecoder.decode(""));
			return false;
		}

		entry.setMethod(compressionMethod);
		// putNextEntry, write, then closeEntry must run in this order for the entry's data and
		// header to be complete.
		zipStream.putNextEntry(entry);
		writeFileTo(sourceFile, zipStream);
		zipStream.flush();
		zipStream.closeEntry();

		// If we are told to delete files after zipping them (ie. moving them
		// into zip)
		if (this.deleteAfterZip) {
			// Deletion is deferred to finishArchive, which deletes files only after the archive
			// has been renamed into place.
			this.filesToDelete.add(sourceFile);
		}

		return true;
	}

	// ------------------------------------------------------------

	private static void validateEntryName(String e) throws VelroniaException {
		// A null name passes without checks.
		if (e == null)
			return;

		// If the system property differs from the expected value, validation is skipped entirely.
		String zipIgnoreEvilEntries = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if (!zipIgnoreEvilEntries.equals(StringDecoder.decode("")))
			return;

		// Rejects names that contain either tested substring or start with either tested prefix,
		// before anything is written.
		if (e.indexOf(StringDecoder.decode("")) >= 0 || e.indexOf(StringDecoder.decode("")) >= 0 || e.startsWith(EMPTY) || e.startsWith(StringDecoder.decode(""))) {
			throw new VelroniaException(StringDecoder.decode("") + e);
		}
	}

	// ------------------------------------------------------------

	private static void checkInsideTarget(final String targetDirName, final String entryName) throws VelroniaException, IOException {
		// A null or empty target falls back to the working directory as the base.
		final String baseName = (targetDirName == null || targetDirName.length() == 0) ? "." : targetDirName;
		// Canonical paths resolve ".." segments and symbolic links, so the comparison works on the
		// real locations.
		final String basePathName = new File(baseName).getCanonicalPath();
		final String destPathName = new File(targetDirName + entryName).getCanonicalPath();
		// The trailing separator stops a sibling with the same prefix from passing; /out accepts
		// /out/x but not /out2/x.
		final String prefix = basePathName.endsWith(File.separator) ? basePathName : basePathName + File.separator;
		// Example: target /out/ and entry ../etc/x resolve to /etc/x, which neither equals /out
		// nor starts with /out/, so an exception is thrown.
		if (!destPathName.equals(basePathName) && !destPathName.startsWith(prefix)) {
			throw new VelroniaException("Entry is outside the target directory: " + entryName);
		}
	}

	// ------------------------------------------------------------

	public void setDeleteAfterZip(final boolean deleteAfterZip) {
		this.deleteAfterZip = deleteAfterZip;
	}

	// ------------------------------------------------------------

	public void setRelativePaths(boolean value) {
		this.relativePaths = value;
	}

	// ------------------------------------------------------------

	public void setBasePath(String value) {
		// A null value throws NullPointerException, and an empty value is stored unchanged;
		// otherwise a separator is appended unless the value already ends with either tested
		// suffix.
		if (value.length() > 0 && !(value.endsWith(EMPTY) || value.endsWith(StringDecoder.decode("")))) {
			value += FileUtils.separator;
		}
		basePath = value;
	}

	// ------------------------------------------------------------

	public ArchiveUtil(String archivePath, boolean usingDeflater) throws VelroniaException {
		super();
		this.archivePath = archivePath;
		// The temporary file is created immediately by the FileOutputStream below, so construction
		// alone leaves a file on disk.
		this.tempArchivePath = this.archivePath + StringDecoder.decode("");
		if (usingDeflater) {
			this.compressionMethod = ZipEntry.DEFLATED;
		} else {
			this.compressionMethod = ZipEntry.STORED;
		}

		try {
			// The property must be set: a null value throws NullPointerException at the first
			// equals.
			String zipDefaultCharset = System.getProperty(StringDecoder.decode(""));
			if (zipDefaultCharset.equals(StringDecoder.decode("")) || zipDefaultCharset.equals(StringDecoder.decode("")) || zipDefaultCharset.equals(StringDecoder.decode("")) || zipDefaultCharset.equals(StringDecoder.decode(""))) {
				// The four tested values take the JDK default charset for entry names; any other
				// value uses an explicitly named charset.
				this.zipStream = new ZipOutputStream(new FileOutputStream(this.tempArchivePath));
			} else {
				this.zipStream = new ZipOutputStream(new FileOutputStream(this.tempArchivePath), Charset.forName(EMPTY));
			}
			// The level only affects DEFLATED entries; STORED entries are written uncompressed.
			this.zipStream.setLevel(Deflater.BEST_COMPRESSION);
		} catch (final FileNotFoundException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------

	/**
	 * Indicates that we are through adding files to the archive file.
	 * */
	public void finishArchive() throws VelroniaException {
		try {
			// finish writes the central directory; without it the archive cannot be read.
			zipStream.finish();
			zipStream.close();

			// Delete the original archive and rename the temporary file to its name
			File f = new File(archivePath);
			// File.renameTo onto an existing file is platform dependent, so the old archive is
			// removed first.
			if (f.exists() && !f.delete()) {
				throw new VelroniaException(StringDecoder.decode("") + archivePath);
			}
			// If the rename fails, the temporary file is left in place and an exception is thrown.
			if (!new File(tempArchivePath).renameTo(f)) {
				throw new VelroniaException(StringDecoder.decode("") + archivePath + StringDecoder.decode(""));
			}

			File f1;
			// Sources are deleted only after the archive is in place; a failed delete is logged
			// and the loop continues.
			for (int i = 0; i < filesToDelete.size(); i++) {
				f1 = filesToDelete.get(i);
				if (!f1.delete()) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + f1.getAbsolutePath() + StringDecoder.decode(""));
				}
			}

		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------

	public static void replaceEntries(final File targetFile, final File[] updateFiles, final String[] fileNames) throws IOException, VelroniaException {
		// fileNames is optional, but when given it must pair one-to-one with updateFiles by index.
		if (fileNames != null && fileNames.length != updateFiles.length) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		/*
		 * 1. Copy the base file to temp
		 * 2. Copy contents of temp, except for the updated files
		 * 3. Copy contents of the updated files
		 */
		File tempFile = File.createTempFile(targetFile.getName(), null);
		tempFile.delete();
		if (!FileInfoPrinter.createFileOperations().copy(targetFile, tempFile)) {
			throw new VelroniaException(StringDecoder.decode("") + targetFile.getAbsolutePath() + StringDecoder.decode("") + tempFile.getAbsolutePath());
		}

		byte[] buf = new byte[2048];
		ZipInputStream zin = null;
		ZipOutputStream out = null;

		// Same charset rule as the constructor, and the system property must be set.
		String ARCHIVECHAR = System.getProperty(StringDecoder.decode(""));
		if (ARCHIVECHAR.equals(StringDecoder.decode("")) || ARCHIVECHAR.equals(StringDecoder.decode("")) || ARCHIVECHAR.equals(StringDecoder.decode("")) || ARCHIVECHAR.equals(StringDecoder.decode(""))) {
			zin = new ZipInputStream(new FileInputStream(tempFile));
			out = new ZipOutputStream(new FileOutputStream(targetFile));
		} else {
			zin = new ZipInputStream(new FileInputStream(tempFile), Charset.forName(EMPTY));
			out = new ZipOutputStream(new FileOutputStream(targetFile), Charset.forName(EMPTY));
		}

		boolean cont = false;
		ZipEntry entry = zin.getNextEntry();
		InputStream in = null;
		// Each old entry is kept unless its full name equals the simple name of some update file,
		// so an entry dir/a.txt is never replaced by a file a.txt.
		while (entry != null) {
			String name = entry.getName();
			cont = true;
			for (File f : updateFiles) {
				if (f.getName().equals(name)) {
					cont = false;
					break;
				}
			}

			if (cont) {
				// Only the name is copied, so the original timestamp and method are not kept;
				// putNextEntry also closes the previous entry.
				out.putNextEntry(new ZipEntry(name)); // name of rest of the
				// entries

				// Transfer bytes from the Zip file to the output file
				int len;
				// read returns -1 at the end of the current entry, which ends the copy for that
				// entry.
				while ((len = zin.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}

			entry = zin.getNextEntry();
		}

		// Close tempFile
		zin.close();

		// Update files are appended in array order, named by fileNames[i] when given, otherwise by
		// their own file name.
		for (int i = 0; i < updateFiles.length; i++) {
			in = new FileInputStream(updateFiles[i]);

			if (fileNames != null)
				out.putNextEntry(new ZipEntry(fileNames[i]));
			else
				out.putNextEntry(new ZipEntry(updateFiles[i].getName()));

			// Transfer bytes from the file to the ZIP file
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			// Complete the entry
			out.closeEntry();
			in.close();
		}

		// Complete the ZIP file
		out.close();

		// The temp copy is removed only after the rewritten target has been closed.
		tempFile.delete();
	}

	// ------------------------------------------------------------

	/*
	 * Creates the parent directories of a zip entry below the target
	 * directory.
	 */
	protected static void createDirectories(final String zipEntryName, final String targetDirName) throws IOException {

		// A null name creates nothing.
		if (zipEntryName == null)
			return;

		final String tempEntry = FileUtil2.replace(zipEntryName, StringDecoder.decode(""), EMPTY, true);
		final StringTokenizer tokenizer = new StringTokenizer(tempEntry, EMPTY);
		// The last token is the file part unless the name ends with the delimiter, so it is
		// dropped and only the leading folder tokens are created.
		int length = tokenizer.countTokens();
		if (!tempEntry.endsWith(EMPTY))
			length--;

		final StringBuffer s2 = new StringBuffer();
		for (int j = 0; j < length; j++) {
			s2.append(tokenizer.nextToken() + EMPTY);
		}

		final File entryDir = new File(targetDirName + s2.toString());
		// mkdirs result is ignored, and directories that already exist are fine.
		entryDir.mkdirs();
	}

	// ------------------------------------------------------------

	public static int extractNamedFromZip(InputStream inputStream, OutputStream os, String fileNameInZip) throws VelroniaException {
		// Counts entries whose last path element matches the requested name, ignoring case.
		int extractCount = 0;

		// A null or blank name is rejected before the stream is read.
		if (fileNameInZip == null || fileNameInZip.trim().length() == 0) {
			throw new VelroniaException(StringDecoder.decode(""));
		}

		final int BUFFER = 2048;
		BufferedOutputStream dest = null;
		ZipInputStream zis = null;
		ZipEntry entry;

		try {
			zis = new ZipInputStream(inputStream);

			while ((entry = zis.getNextEntry()) != null) {
				final String s = entry.getName();
				// A null entry name stops the scan and returns 0, even if data was already
				// written.
				if (s == null)
					return 0;

				final File y = new File(s);

				// Only the file part is compared, ignoring case, so docs/Readme.TXT matches
				// readme.txt.
				if (!y.getName().equalsIgnoreCase(fileNameInZip))
					continue;

				int count;
				if (!s.endsWith(EMPTY)) {

					extractCount++;

					// establish buffer for writing file
					dest = new BufferedOutputStream(os, BUFFER);
					final byte data[] = new byte[BUFFER];

					// write the current entry to the output stream
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}

					dest.flush();
					dest.close();
					dest = null;
				}
			}
			zis.close();
			zis = null;
		} catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		}

		return extractCount;
	}

	// ------------------------------------------------------------

	public static int copyZipEntry(InputStream zipStream, OutputStream os, String fileNameInZip) throws VelroniaException {
		// Matches the full entry name exactly and case-sensitively; returns 1 when copied and 0
		// when not found.
		boolean foundFile = false;
		ZipArchiveInputStream zis = new ZipArchiveInputStream(zipStream);

		try {
			ZipArchiveEntry entry;
			while ((entry = zis.getNextZipEntry()) != null) {
				final String s = entry.getName();
				// Returning here still runs the finally block, which closes both streams.
				if (s == null)
					return 0;

				if (!s.equals(fileNameInZip))
					continue;
				foundFile = true;
				break;
			}
			if (foundFile) {
				// Extract to stream, not to file
				int count;
				// A known size reads exactly that many bytes; getSize is -1 when the size is not
				// recorded in the local header, which takes the streaming branch.
				if ((int) entry.getSize() >= 0) {
					byte[] bytes = new byte[(int) entry.getSize()];
					DataInputStream dis = new DataInputStream(zis);
					// readFully throws EOFException if the entry holds fewer bytes than its
					// recorded size.
					dis.readFully(bytes, 0, bytes.length);
					dis.close();
					os.write(bytes);
				} else {
					// When size is not known, we do not know how much to
					// read into the buffer.
					byte data[] = new byte[2048];
					while ((count = zis.read(data, 0, 2048)) != -1) {
						os.write(data, 0, count);
					}
				}
			} else
				return 0;
		} catch (ZipException ze) {
			throw new VelroniaException(StringDecoder.decode("") + ze.getMessage(), ze);
		} catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		} catch (Throwable th) {
			throw new VelroniaException(StringDecoder.decode("") + th.getMessage(), 200);
		} finally {
			// In every path, including not found, the archive stream and the caller's stream are
			// flushed and closed, and close errors are ignored.
			try {
				zis.close();
				os.flush();
				os.close();
			} catch (IOException e) {
			}
		}

		return 1;
	}

	// ------------------------------------------------------------

	/*
	 * Extracts files from a Archive to a directory.
	 */
	public static int extractArchive(final String archivePath, final String targetDirName) throws VelroniaException {
		// A null name means no filter, so every entry is extracted.
		return extractNamed(archivePath, targetDirName, null);
	}

	// ------------------------------------------------------------

	/*
	 * Extracts the entries of a ZIP archive into a directory. When
	 * zipEntryName is given, only entries with that file name are extracted.
	 * Returns the number of files written.
	 */
	public static int extractNamed(final String sourceZipPath, final String targetDirName, final String zipEntryName) throws VelroniaException {
		// No list is collected.
		return extractMatching(sourceZipPath, targetDirName, zipEntryName, null);
	}

	// ------------------------------------------------------------

	/*
	 * Extracts the entries of a ZIP archive into a directory. When
	 * zipEntryName is given, only entries with that file name are extracted.
	 * The paths of the written files are added to extractedList if it is not
	 * null. Returns the number of files written.
	 */
	public static int extractMatching(final String sourceZipPath, String targetDirName, final String zipEntryName, List<String> extractedList) throws VelroniaException {
		// We add separator char, that is for example / or \ as per the OS
		if (targetDirName != null && targetDirName.length() > 0) {
			// A separator is appended unless the target already ends with either tested suffix, so
			// targetDirName + entry name forms a path inside it.
			if (!(targetDirName.endsWith(EMPTY) || targetDirName.endsWith(StringDecoder.decode("")))) {
				targetDirName += FileUtils.separator;
			}
		}

		final int BUFFER = 2048;
		BufferedOutputStream dest = null;
		FileInputStream fis = null;
		int extractCount = 0;
		ZipInputStream zis = null;
		ZipEntry entry;

		try {
			fis = new FileInputStream(sourceZipPath);
			zis = new ZipInputStream(fis);

			while ((entry = zis.getNextEntry()) != null) {
				final String s = entry.getName();
				if (s == null)
					return 0;

				// Validation runs on every entry before the name filter, so a rejected name aborts
				// extraction even if it would not be selected.
				validateEntryName(s);

				if (zipEntryName != null) {
					final File y = new File(s);
					if (!y.getName().equalsIgnoreCase(zipEntryName))
						continue;
				}

				int count;
				// The containment check runs before any directory is created or byte written.
				checkInsideTarget(targetDirName, s);
				createDirectories(s, targetDirName);

				if (!s.endsWith(EMPTY)) {
					final String fileName = targetDirName + s;
					// An existing file at this path is overwritten; fos is closed through
					// dest.close below.
					final FileOutputStream fos = new FileOutputStream(fileName);

					extractCount++;

					dest = new BufferedOutputStream(fos, BUFFER);
					final byte data[] = new byte[BUFFER];
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
					dest = null;

					// Only written files are listed; directory entries are not.
					if (extractedList != null)
						extractedList.add(fileName);
				}

			}
		} catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		} finally {
			// Both streams are closed whether extraction succeeded or threw, and close errors are
			// ignored.
			try {
				if (zis != null)
					zis.close();
				if (fis != null)
					fis.close();
			} catch (IOException ioee) {
			}
		}

		return extractCount;
	}

	// ------------------------------------------------------------

	public int addFiles(final String dirName, final FilenameFilter filter) throws InvalidInputException, IOException {
		return addFilesRecursive(dirName, filter, null);
	}

	// ------------------------------------------------------------

	/**
	 * Add files in the directory to the zip.
	 * */
	public int addFilesRecursive(final String dirName, FilenameFilter filter, final List<File> addedFiles) throws InvalidInputException, IOException {
		int totalEntries = 0;

		// A null filter accepts every name.
		if (filter == null)
			filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return true;
				}
			};

		final File curDir = new File(dirName);
		// A missing path or a non-directory is rejected as invalid input before anything is added.
		if (!curDir.exists()) {
			throw new InvalidInputException(StringDecoder.decode("") + dirName + StringDecoder.decode(""));
		}
		if (!curDir.isDirectory()) {
			throw new InvalidInputException(dirName + StringDecoder.decode(""));
		}

		// The filter also applies to subdirectories, so a rejected folder is not descended into.
		final File[] fileList = curDir.listFiles(filter);

		for (int i = 0; i < fileList.length; i++) {
			try {
				if (fileList[i].isDirectory()) {
					// Recursion shares the filter and addedFiles, and counts from subfolders are
					// summed.
					totalEntries += this.addFilesRecursive(fileList[i].getPath(), filter, addedFiles);
				} else {
					boolean itemAdded = this.addFileEntry(curDir.getPath() + FileUtils.separator + fileList[i].getName());
					if (itemAdded)
						totalEntries++;
					if (itemAdded && addedFiles != null) {
						addedFiles.add(fileList[i]);
					}
				}
			} catch (IOException e) {
				// An I/O failure on one file is logged and skipped, so the total counts only files
				// added without error.
				LoggingFW.log(30000, this, StringDecoder.decode("") + fileList[i] + StringDecoder.decode("") + e.getMessage());
				continue;
			}
		}
		return totalEntries;
	}

	// ------------------------------------------------------------

	private void writeFileTo(final File f, final OutputStream os) throws IOException {
		// Copies in 1 KB chunks; the input is closed here, but os stays open and belongs to the
		// caller.
		InputStream is = null;
		final byte[] buffer = new byte[1024];
		try {
			is = new BufferedInputStream(new FileInputStream(f));
			int read = 0;
			while ((read = is.read(buffer, 0, buffer.length)) > 0) {
				os.write(buffer, 0, read);
			}
		} finally {
			if (is != null)
				is.close();
			is = null;
		}
	}

	// ------------------------------------------------------------

	/**
	 * Inflates the given deflated bytes.
	 * 
	 * @param bytes
	 * @return
	 */
	public static byte[] inflate(byte[] bytes) throws IOException, DataFormatException {

		/* Decompression code */
		Inflater decompresser = new Inflater();
		// The input must be one complete zlib stream; the output buffer starts at the input length
		// and grows as needed.
		decompresser.setInput(bytes);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);

		byte[] temp = new byte[1024];

		while (!decompresser.finished()) {
			int k = decompresser.inflate(temp);
			bos.write(temp, 0, k);
		}
		bos.close();

		byte[] output = bos.toByteArray();
		// end releases the Inflater's native memory; the Inflater is not usable afterwards.
		decompresser.end();

		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + bytes.length);
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + output.length);

		return output;
	}

	// ------------------------------------------------------------

	public static byte[] deflate(byte[] bytes) throws IOException {
		Deflater compresser = new Deflater();
		compresser.setInput(bytes);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);

		// finish tells the Deflater that all input is present, so finished() becomes true once the
		// last compressed bytes are drained.
		compresser.finish();
		byte[] temp = new byte[1024];

		while (!compresser.finished()) {
			int k = compresser.deflate(temp);
			bos.write(temp, 0, k);
		}
		bos.close();

		byte[] output = bos.toByteArray();
		compresser.end();

		// Sizes are logged in whole KB by integer division, so 3000 bytes logs as 2.
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + (bytes.length / 1024) + StringDecoder.decode(""));
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + (output.length / 1024) + StringDecoder.decode(""));

		return output;
	}

	// ------------------------------------------------------------

	public static void gunzipFile(final File gzipFile, final File extractedFile) throws IOException {
		final InputStream is = new FileInputStream(gzipFile);
		final OutputStream os = new FileOutputStream(extractedFile);
		// gunzipStream closes both streams.
		gunzipStream(is, os);
	}

	// ------------------------------------------------------------

	public static void gunzipStream(final InputStream is, final OutputStream os) throws IOException {
		final GZIPInputStream gis = new GZIPInputStream(is);
		final byte[] buf = new byte[1024];
		int read = 0;

		// Decompressed bytes are copied until end of stream, then both streams are closed,
		// including the caller's os.
		while ((read = gis.read(buf)) > 0) {
			os.write(buf, 0, read);
		}
		gis.close();
		os.close();
	}

	// ------------------------------------------------------------

	/**
	 * Compresses a file using GZip compression.
	 * 
	 * @param sourceFile
	 * @param outputFile
	 * @throws IOException
	 */
	public static void gzipFile(final File sourceFile, final File outputFile) throws IOException {

		FileInputStream in = null;
		GZIPOutputStream out = null;

		try {
			out = new GZIPOutputStream(new FileOutputStream(outputFile));
			in = new FileInputStream(sourceFile);

			// Transfer bytes from the file to the GZIP file
			final byte buf[] = new byte[1024];
			int len = 0;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			// Complete the GZIP file
			out.finish();
			out.close();
			out = null;
			in.close();
			in = null;

		} catch (IOException e) {
			throw e;
		}

	}

	// ------------------------------------------------------------

	/**
	 * Adds the files of a directory whose names match a file name or a
	 * wildcard pattern to the ZipFile
	 * 
	 * @param dirName
	 * @param fileOrPattern
	 * @return
	 * @throws IOException
	 * @throws InvalidInputException
	 */
	public int extractByPattern(final String dirName, String fileOrPattern) throws InvalidInputException, IOException {
		// Convert pattern into a Regular Expression
		fileOrPattern = FileUtil2.replace(fileOrPattern, StringDecoder.decode(""), StringDecoder.decode(""));
		// The three replacements turn the wildcard pattern into a regular expression for the
		// filter below.
		fileOrPattern = FileUtil2.replace(fileOrPattern, StringDecoder.decode(""), StringDecoder.decode(""));
		fileOrPattern = FileUtil2.replace(fileOrPattern, StringDecoder.decode(""), StringDecoder.decode(""));

		final String pattern = fileOrPattern;
		FilenameFilter filter = new FilenameFilter() {

			public boolean accept(File dir, String name) {
				// String.matches requires the whole name to match, not just a part of it.
				return name.matches(pattern);
			}

		};

		// Matching files are added to this archive through addFiles, and subfolders are descended
		// only if their names also match.
		return this.addFiles(dirName, filter);
	}

	// ------------------------------------------------------------

	/**
	 * Return names of entries in a ZIP file.
	 * 
	 * @param fileName
	 * @return
	 */
	public static List<String> listZipEntries(String fileName) throws VelroniaException {
		try {
			// The whole file is read into memory before listing.
			return listZipEntryNames(FileUtils.readFileBytes(fileName));
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------

	/**
	 * @return names of the entries in the given zip bytes
	 */
	public static List<String> listZipEntryNames(byte[] fileBytes) throws VelroniaException {
		List<String> entries = new ArrayList<String>();

		ZipArchiveEntry entry = null;
		ZipArchiveInputStream zis = null;
		zis = new ZipArchiveInputStream(new ByteArrayInputStream(fileBytes));

		try {
			// Read errors are logged rather than thrown, so the caller gets the names collected up
			// to the failure.
			while ((entry = zis.getNextZipEntry()) != null) {
				entries.add(entry.getName());
			}
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + e.getMessage());
		} catch (Throwable e) {
			LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
		} finally {
			try {
				zis.close();
			} catch (IOException e) {
				LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + e.getMessage());
			}
		}

		return entries;

	}

	// ------------------------------------------------------------

	public static List<String> listZipNames(byte[] bytes) throws VelroniaException {
		// The stream is opened by the configured ZipConfig factory.
		ZipInputStream stream = ZipConfig.createFactory().open(bytes);

		List<String> entries = new ArrayList<String>(10);

		ZipEntry entry = null;

		try {
			while ((entry = stream.getNextEntry()) != null) {
				String s = entry.getName();
				// A null name ends the listing, and the names gathered so far are returned.
				if (s == null) {
					break;
				}
				entries.add(s);
			}
		} catch (ZipException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (Throwable th) {
			throw new VelroniaException(StringDecoder.decode("") + th.getMessage(), 200);
		}

		return entries;
	}

	// ------------------------------------------------------------

	public static List<FileEntry> listArchiveEntries(final InputStream inputStream) throws VelroniaException {
		final List<FileEntry> entries = new ArrayList();
		try {
			ArchiveStreamFactory factory = new ArchiveStreamFactory();
			// The factory detects the format from the stream's leading bytes, which needs a stream
			// that supports mark and reset.
			ArchiveInputStream archiverInputStream = factory.createArchiveInputStream(inputStream);

			ArchiveEntry archiverEntry = null;
			while ((archiverEntry = archiverInputStream.getNextEntry()) != null) {
				// Entries whose data this format reader cannot decode are left out of the list.
				if (!archiverInputStream.canReadEntryData(archiverEntry)) {
					continue;
				}
				// Each entry is reported by name, size and last modified date; the stream is not
				// closed here.
				FileEntry fileDescriptor = new FileEntry(archiverEntry.getName(), archiverEntry.getSize(), archiverEntry.getLastModifiedDate());
				entries.add(fileDescriptor);
			}
		} catch (Throwable e) {
			// Any failure, including a format that cannot be detected, is wrapped with the
			// exception class name.
			throw new VelroniaException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
		}

		return entries;
	}

	// ------------------------------------------------------------

	public static List<FileEntry> list7zEntries(final File file) throws VelroniaException {
		final List<FileEntry> entries = new ArrayList();
		try {
			// SevenZFile reads the archive by random access, so it takes a File rather than a
			// stream.
			SevenZFile archive = new SevenZFile(file);
			Iterable<SevenZArchiveEntry> sevenZEntries = archive.getEntries();
			for (SevenZArchiveEntry archiveEntry : sevenZEntries) {
				FileEntry fileDescriptor = new FileEntry(archiveEntry.getName(), archiveEntry.getSize(), archiveEntry.getLastModifiedDate());
				entries.add(fileDescriptor);
			}
			archive.close();
		} catch (Throwable e) {
			throw new VelroniaException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
		}

		return entries;
	}

	// ------------------------------------------------------------

	public static List<FileEntry> listCompressedEntries(final InputStream inputStream) throws VelroniaException {
		try {
			// The compression is detected from the stream's signature; a .tar.gz, for example, is
			// decompressed here and then listed as tar.
			CompressorInputStream in = new CompressorStreamFactory().createCompressorInputStream(inputStream);
			// Archive detection needs mark support, so the stream is buffered when it lacks it.
			if (in.markSupported()) {
				return listArchiveEntries(in);
			} else {
				return listArchiveEntries(new BufferedInputStream(in));
			}
		} catch (Throwable e) {
			throw new VelroniaException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------

	/**
	 * Checks whether a specific entry exists in a JAR file.
	 * 
	 * @param file
	 * @param entryName
	 * @return
	 * @throws IOException
	 */
	public static boolean jarContainsEntry(File file, String entryName) throws IOException {
		JarFile jar = new JarFile(file);

		// Linear scan for an exact, case-sensitive entry name; the jar is closed on both return
		// paths.
		for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
			JarEntry entry = e.nextElement();
			if (entryName.equals(entry.getName())) {
				jar.close();
				return true;
			}
		}
		jar.close();
		return false;
	}

	// ------------------------------------------------------------

	public static void main(String[] args) {

		try {
			String srcFile = null;
			String dstDir = null;

			int i = 0;
			// Each recognised flag consumes the following argument as its value, and unknown
			// arguments are skipped one at a time.
			while (i < args.length) {
				if (args[i].equals(StringDecoder.decode(""))) {
					// A flag given as the last argument throws ArrayIndexOutOfBoundsException,
					// which the catch below reports.
					srcFile = args[i + 1];
					i++;
				} else if (args[i].equals(StringDecoder.decode(""))) {
					dstDir = args[i + 1];
					i++;
				}
				i++;
			}

			// Both a source and a destination are required; otherwise a usage message is printed.
			if (srcFile == null || dstDir == null) {
				System.out.println(StringDecoder.decode(""));
				return;
			}

			extractAll(srcFile, dstDir);

			File f = new File(dstDir);
			// Only the existence of the target directory is checked, not what was extracted.
			if (f.exists()) {
				System.out.println(dstDir + StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}

		} catch (final Exception e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Zips a directory with all its contents, skipping the excluded names.
	 */
	public static int zipDirectoryAll(String dirPath, String archivePath) throws VelroniaException, IOException, InvalidInputException {
		return zipDirectory(dirPath, archivePath, new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Null names are accepted; empty names and the other tested name are excluded from
				// the archive.
				return name == null || !(name.equals(StringDecoder.decode("")) || name.isEmpty());
			}
		}, null);
	}
}
