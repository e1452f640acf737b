package com.velronia.util;

import com.velronia.core.exception.ProcessingException;
import com.velronia.core.exception.StoreException;
import com.velronia.file.util.FileInfoReporter;
import com.velronia.logging.Logger2;

import unnamed.StringDecoder;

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
import java.util.Iterator;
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

public class ArchiveUtil {
	private String			basePath;
	private boolean			collectAdded	= false;

	private static final String	EMPTY_STRING	= "";

	// The archive file
	private String			archivePath;

	// The method to use when compressing (maps to pre-defined java.util.zip
	// constants)
	private int				compressionMethod;
	// 2 KB
	protected static final int	BUFFER_SIZE	= 2048;

	private boolean			relativePaths;

	// The main ZIP object
	private ZipOutputStream		zipOutput;
	// Files added to the archive; these are deleted from the file system
	// when the archive is closed
	private List<File>			addedFiles	= new ArrayList<File>();

	// The temporary ZIP file to which files will be ADDED
	private String				tempPath;

	public static void zipFile(File fileToZip, File newZipFile) throws ProcessingException, IOException {
		ArchiveUtil			archive = new ArchiveUtil(newZipFile.getAbsolutePath(), true);
		archive.setRelativePaths(false);
		archive.addFile(fileToZip.getAbsolutePath());
		archive.closeArchive();
	}

	public static List<String> listZipNames(String path) throws ProcessingException {
		try {
			return listZipEntryNames(FileUtil.readFileBytes(path));
		} catch (IOException e) {
			throw new ProcessingException(e.getMessage(), e);
		}

	}

	public int addFilesMatching(String directory, String regEx) throws StoreException, IOException {
		// Convert the given pattern into a regular expression
		regEx = FileUtil.replace(regEx, StringDecoder.decode(""), StringDecoder.decode(""));
		regEx = FileUtil.replace(regEx, StringDecoder.decode(""), StringDecoder.decode(""));
		regEx = FileUtil.replace(regEx, StringDecoder.decode(""), StringDecoder.decode(""));
		final String finalRegEx = regEx;
		return addDirectory(directory, new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.matches(finalRegEx);
			}
		});
	}

	public void setBasePath(String basePath) {
		if (basePath.length() > 0 && !basePath.endsWith(EMPTY_STRING) && !basePath.endsWith(StringDecoder.decode(""))) {
			basePath = basePath + FileUtil.FILE_SEPARATOR;
		}
		this.basePath = basePath;
	}

	public static int extractZipEntries(String zipPath, String destDirectory, String entryNameToGet) throws ProcessingException {
		return extractZipEntries(zipPath, destDirectory, entryNameToGet, null);
	}

	public static int extractZipEntries(String zipPath, String destDirectory, String entryNameToGet, List<String> extractedFile) throws ProcessingException {
		// Add the file separator
		if (destDirectory != null && destDirectory.length() > 0 && !(destDirectory.endsWith(EMPTY_STRING) || destDirectory.endsWith(StringDecoder.decode("")))) {
			destDirectory = destDirectory + FileUtil.FILE_SEPARATOR;
		}

		int extractedCount = 0;
		ZipInputStream zipIn = null;

		try {
			zipIn = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry e	= null;
			while ((e = zipIn.getNextEntry()) != null) {
				// Exit if the entry name is null
				String	entryName	= e.getName();
				if	(entryName == null) {
					return 0;
				}
				validateEntryName(entryName);
				ensureInsideDirectory(destDirectory, entryName);

				// If looking for a specific file, the name must match, else skip
				if	(entryNameToGet != null) {
					File	file	= new File(entryName);
					if	(!file.getName().equalsIgnoreCase(entryNameToGet)) {
						continue;
					}
				}

				// make the sub directories if they don't exist in the destination directory
				makeParentDirs(entryName, destDirectory);

				// If an actual file, then create it
				if (!e.getName().endsWith(EMPTY_STRING)) {
					// Path with the destination directory on it for new file
					String			newPath		= destDirectory + entryName;

					FileOutputStream fileOut	= new FileOutputStream(newPath);
					BufferedOutputStream		destOut	= new BufferedOutputStream(fileOut, BUFFER_SIZE);
					byte[]	data	= new byte[BUFFER_SIZE];
					int count;
					while ((count = zipIn.read(data, 0, BUFFER_SIZE)) != -1) {
						destOut.write(data, 0, count);
					}
					destOut.flush();
					destOut.close();

					if (extractedFile != null) {
						extractedFile.add(newPath);
					}
					extractedCount++;
				}
			}
		} catch (IOException e) {
			throw new ProcessingException(e.getMessage(), e);
		} finally {
			try {
				if (zipIn != null) {
					zipIn.close();
				}
			} catch (IOException e1) {
				// Nothing
			}
		}

		return extractedCount;
	}

	public static int extractZipEntry(String zipPath, String fileToExtractPath) throws ProcessingException {
		return extractZipEntries(zipPath, fileToExtractPath, (String) null);
	}

	private void writeFileTo(File fileToAdd, OutputStream out) throws IOException {
		int	i	= 0;

		// Get a buffered input stream for reading from the given file
		BufferedInputStream		input	=
				new BufferedInputStream(new FileInputStream(fileToAdd));
		InputStream inputToClose		= input;

		try {

			int	len;
			int	chunk	= 1024;

			byte[]	buffer;
			buffer = new byte[chunk];

			while ((len = input.read(buffer, i, buffer.length)) > 0) {
				out.write(buffer, i, len);
			}
		} finally {
			input = null;
			inputToClose.close();
		}
	}

	public static List<FileEntry> readArchiveEntries(InputStream input) throws ProcessingException {

		List<FileEntry> entries = new ArrayList<FileEntry>();

		try {
			ArchiveInputStream	in = new ArchiveStreamFactory().createArchiveInputStream(input);
			ArchiveEntry entry = null;
			while ((entry = in.getNextEntry()) != null) {
				if (!in.canReadEntryData(entry)) {
					continue;
				}
				entries.add(new FileEntry(
						entry.getName(), entry.getSize(), entry.getLastModifiedDate()
						));
			}
		} catch(Throwable e) {
			throw new ProcessingException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
		}

		return entries;
	}

	public static List<FileEntry> listSevenZipEntries(File file) throws ProcessingException {
		try {
			List<FileEntry> entries	= new ArrayList<FileEntry>();
			SevenZFile zipFile		= new SevenZFile(file);

			SevenZArchiveEntry zipEntry;
			for (Iterator<?> i = (zipFile).getEntries().iterator(); i.hasNext(); ) {
				zipEntry = (SevenZArchiveEntry) i.next();
				entries.add(new FileEntry(
						zipEntry.getName(),
						zipEntry.getSize(),
						zipEntry.getLastModifiedDate()
						));;
			}
			zipFile.close();
			return entries;
		} catch(Throwable e) {
			throw new ProcessingException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
		}
	}

	public static List<FileEntry> listCompressedEntries(InputStream compressorInputStream) throws ProcessingException {
		try {
			CompressorInputStream bInput	= new CompressorStreamFactory().createCompressorInputStream(compressorInputStream);
			if (bInput.markSupported()) {
				return readArchiveEntries(bInput);
			} else {
				return readArchiveEntries(new BufferedInputStream(bInput));
			}
		} catch(Throwable e) {
			throw new ProcessingException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
		}

	}

	public static void gunzipStream(InputStream input, OutputStream output) throws IOException {
		GZIPInputStream gzipInput = new GZIPInputStream(input);

		byte[] buf = new byte[1024];
		int len;
		while ((len = gzipInput.read(buf)) > 0) {
			output.write(buf, 0, len);
		}

		gzipInput.close();
		output.close();
	}

	/**
	 * Closes both streams
	 */
	public static int extractZipEntryToStream(InputStream zipStream, OutputStream outStream, String entryName) throws ProcessingException {
		ZipArchiveInputStream zipInput	= new ZipArchiveInputStream(zipStream);
		ZipArchiveEntry zipEntry;
		try {
			while ((zipEntry = zipInput.getNextZipEntry()) != null) {
				String zeName	= zipEntry.getName();
				if	(zeName == null) {
					return 0;
				}

				// Found the right entry. Copy it.
				if (zeName.equals(entryName)) {
					int size	= (int) zipEntry.getSize();
					if (size >= 0) { // known size
						byte[] b	= new byte[size];
						DataInputStream dis = new DataInputStream(zipInput);
						dis.readFully(b, 0, size);
						dis.close();
						outStream.write(b);
					} else { // unknown size
						int rb;
						byte[] chunk	= new byte[BUFFER_SIZE];
						while ((rb = zipInput.read(chunk, 0, BUFFER_SIZE)) != -1) {
							outStream.write(chunk, 0, rb);
						}
					}
					return 1;
				}
			}
		} catch (ZipException e) {
			throw new ProcessingException(StringDecoder.decode("") + e.getMessage(), e);
		} catch (IOException e) {
			throw new ProcessingException(e.getMessage(), e);
		} catch (Throwable e) {
			throw new ProcessingException(StringDecoder.decode("") + e.getMessage(), 200);
		} finally {
			try {
				zipInput.close();
				outStream.flush();
				outStream.close();
			} catch (IOException e1) {
				// Nothing
			}
		}

		// NOT FOUND
		return 0;
	}

	/**
	 * Checks the entry name for disallowed sequences when the configured
	 * system property requires it.
	 * 
	 * @throws ProcessingException if a disallowed sequence is found.
	 */
	private static void validateEntryName(String entryName) throws ProcessingException {
		if (entryName == null) {
			return;
		}

		String osType = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if (osType.equals(StringDecoder.decode(""))) {
			if (entryName.indexOf(StringDecoder.decode("")) >= 0 || entryName.indexOf(StringDecoder.decode("")) >= 0 || entryName.startsWith(EMPTY_STRING) || entryName.startsWith(StringDecoder.decode(""))) {
				throw new ProcessingException(StringDecoder.decode("") + entryName);
			}
		}
	}

	private static void ensureInsideDirectory(String destDirectory, String entryName) throws ProcessingException, IOException {
		File base	= new File(destDirectory == null || destDirectory.length() == 0 ? "." : destDirectory).getCanonicalFile();
		File target	= new File(destDirectory + entryName).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new ProcessingException("Entry is outside the destination directory: " + entryName);
		}
	}

	protected static void makeParentDirs(String entryName, String destDirectory) throws IOException {
		if	(entryName == null) {
			return;
		}
		// Count the path parts of the entry
		entryName	= FileUtil.replaceAll(entryName, StringDecoder.decode(""), EMPTY_STRING, true);
		StringTokenizer	tokenizer	= new StringTokenizer(entryName, EMPTY_STRING);
		int size	= tokenizer.countTokens();
		// The last part is a file name unless the entry ends with the delimiter
		if	(!entryName.endsWith(EMPTY_STRING)) {
			size--;
		}
		StringBuffer	sb	= new StringBuffer();
		for (int i=0; i<size; i++) {
			sb.append(tokenizer.nextToken() + EMPTY_STRING);
		}
		File c	= new File(destDirectory + sb.toString());
		c.mkdirs();
	}

	public static List<String> listZipEntryNames(byte[] zipBytes) throws ProcessingException {
		List<String> zipEntries			= new ArrayList<String>();

		ZipArchiveInputStream	zipIn	= new ZipArchiveInputStream(new ByteArrayInputStream(zipBytes));
		try {
			ZipArchiveEntry entry	= null;
			while ((entry = zipIn.getNextZipEntry()) != null) {
				zipEntries.add(entry.getName());
			}
		} catch (IOException e) {
			Logger2.log(40000, EMPTY_STRING, StringDecoder.decode("") + e.getMessage());
		} catch (Throwable e) {
			Logger2.log(40000, EMPTY_STRING, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
		} finally {
			try {
				zipIn.close();
			} catch (IOException e) {
				Logger2.log(40000, EMPTY_STRING, StringDecoder.decode("") + e.getMessage());
			}
		}

		return zipEntries;
	}

	public static byte[] deflateBytes(byte[] input) throws IOException {
		Deflater compresser	= new Deflater();
		compresser.setInput(input);

		// Create an expandable byte array to hold the compressed data.
		ByteArrayOutputStream bos =				new ByteArrayOutputStream(input.length);

		// Compress the data
		compresser.finish();
		byte[] buf		= new byte[1024];
		while (!compresser.finished()) {
			final int count = compresser.deflate(buf);
			bos.write(buf, 0, count);
		}
		bos.close();

		// Get the compressed data
		byte[] compressedData = bos.toByteArray();

		compresser.end();

		Logger2.log(10000, "", StringDecoder.decode("") + (input.length / 1024) + StringDecoder.decode(""));
		Logger2.log(10000, "", StringDecoder.decode("") + (compressedData.length / 1024) + StringDecoder.decode(""));

		return compressedData;
	}

	public static byte[] inflateBytes(byte[] data) throws IOException, DataFormatException {
		Inflater inf	= new Inflater();
		inf.setInput(data);

		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);

		// Decompress the bytes
		byte[] buf		= new byte[1024];
		while (!inf.finished()) {
			int count	= inf.inflate(buf);
			bos.write(buf, 0, count);
		}
		bos.close();

		// Get the decompressed data
		byte[] xportData = bos.toByteArray();

		inf.end();

		Logger2.log(10000, "", StringDecoder.decode("") + data.length);
		Logger2.log(10000, "", StringDecoder.decode("") + xportData.length);

		return xportData;

	}

	/**
	 * This method creates a ZIP file of the files in the given directory. The
	 * filter decides whether a file should be added or not.
	 * 
	 * @param fileDirecory The directory to archive
	 * @param newZipFile The archive to create
	 * @param filter Controls the files that are included in the ZIP
	 * 
	 * @return The number of files added.
	 */
	public static int zipDirectory(String fileDirecory, String newZipFile, FilenameFilter filter) throws ProcessingException, IOException, StoreException {
		return zipDirectoryCollecting(fileDirecory, newZipFile, filter, null);
	}

	/**
	 * This method creates a ZIP file of the files in the given directory. The
	 * filter decides whether a file should be added or not.
	 * 
	 * @param fileDirecory The directory to archive
	 * @param newZipFile The archive to create
	 * @param filter Controls the files that are included in the ZIP
	 * @param addedFileObjects The list to which the added files are appended,
	 *            may be null
	 * 
	 * @return The number of files added.
	 */
	public static int zipDirectoryCollecting(String fileDirecory, String newZipFile, FilenameFilter filter, List<File> addedFileObjects) throws ProcessingException, IOException, StoreException {
		int	retVal;
		ArchiveUtil	zip	= new ArchiveUtil(newZipFile, true);
		zip.setCollectAdded(false);
		zip.setRelativePaths(true);
		zip.setBasePath(fileDirecory);

		// Add and close
		retVal = zip.addDirectory(
				fileDirecory, filter, addedFileObjects
				);
		zip.closeArchive();

		return retVal;
	}

	/**
	 * This method creates a ZIP file of the files in the given directory,
	 * skipping the excluded names.
	 * 
	 * @param fileDirecory The directory to archive
	 * @param newZipFile The archive to create
	 */
	public static void zipDirectoryAll(String fileDirecory, String newZipFile) throws ProcessingException, IOException, StoreException {
		zipDirectory(fileDirecory, newZipFile, new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if	(name != null &&
					 (name.equals(StringDecoder.decode("")) ||
					  name.equals(EMPTY_STRING))) {
					return false;
				}
				return true;
			}
		});

	}

	/**
	 * Replaces the entries of the given ZIP file that have the same names as
	 * the given files and adds the files to it.
	 * 
	 * @param zipFile The archive to update
	 * @param filesToUpdate The files to put into the archive
	 * @param newNames Optional entry names for the files, same length as
	 *            filesToUpdate
	 */
	public static void updateZipEntries(File zipFile, File[] filesToUpdate, String[] newNames) throws IOException, ProcessingException {
		if (newNames != null && newNames.length != filesToUpdate.length) {
			throw new ProcessingException(StringDecoder.decode(""));
		}

		// Rename the original zip
		File tempZipFile	= File.createTempFile(zipFile.getName(), null);
		tempZipFile.delete();
		if (!FileInfoReporter.createOperations().moveFile(zipFile, tempZipFile)) {
			throw new ProcessingException(StringDecoder.decode("") + zipFile.getAbsolutePath() + StringDecoder.decode("") + tempZipFile.getAbsolutePath());
		}

		// Buffer for reading from the streams
		byte[] buf		= new byte[BUFFER_SIZE];

		// Open zip streams
		ZipInputStream zipIn		= null;
		ZipOutputStream zipOut	= null;
		String osType			= System.getProperty(StringDecoder.decode(""));
		if (osType.equals(StringDecoder.decode("")) || osType.equals(StringDecoder.decode("")) || osType.equals(StringDecoder.decode("")) || osType.equals(StringDecoder.decode("")) ) {
			zipIn	= new ZipInputStream(new FileInputStream(tempZipFile));
			zipOut	= new ZipOutputStream(new FileOutputStream(zipFile));
		} else {
			zipIn	= new ZipInputStream(new FileInputStream(tempZipFile), Charset.forName(""));
			zipOut	= new ZipOutputStream(new FileOutputStream(zipFile), Charset.forName(""));
		}

		// Transfer existing entries from the old file to the new one
		ZipEntry zipEntry;
		while ((zipEntry = zipIn.getNextEntry()) != null) {
			String zipEntryName		= zipEntry.getName();

			// If the file is not in the replacement list, just add it to the
			// archive
			boolean isReplacement	= true;
			for (File replacementFile : filesToUpdate) {
				if (replacementFile.getName().equals(zipEntryName)) {
					isReplacement = false;
					break;
				}
			}

			if (isReplacement) {
				zipOut.putNextEntry(new ZipEntry(zipEntryName));
				int len;
				while ((len = zipIn.read(buf)) > 0) {
					zipOut.write(buf, 0, len);
				}
			}
		}
		zipIn.close();

		// Add the new files in
		for (int bound = filesToUpdate.length, i = 0; i < bound; i++) {
			InputStream in;
			in = new FileInputStream(filesToUpdate[i]);

			// If provided, use a different name to rename the file in
			// the archive
			String newEntryName		= null;
			if (newNames != null) {
				newEntryName	= newNames[i];
			} else {
				newEntryName	= filesToUpdate[i].getName();
			}

			zipOut.putNextEntry(new ZipEntry(newEntryName));

			// Transfer bytes from the file to the ZIP file
			int len;
			while ((len = in.read(buf)) > 0) {
				zipOut.write(buf, 0, len);
			}

			zipOut.closeEntry();
			in.close();
		}

		zipOut.close();

		// delete temp file
		tempZipFile.delete();

	}

	/**
	 * Compresses the source file into the destination file with GZIP.
	 */
	public static void gzipFile(File srcFile, File destFile) throws IOException  {
		byte[] buf		= new byte[1024];
		int len;

		// Create the zipped stream
		GZIPOutputStream		out		= new GZIPOutputStream(new FileOutputStream(destFile));

		// Open the input file
		InputStream in;
		in = new FileInputStream(srcFile);

		// Transfer the data to the zip stream until nothing is returned
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}

		// Close the input stream
		in.close();

		// Complete the GZIP file
		out.finish();

		// Close the output stream
		out.close();
	}

	// Decompresses the GZIP source file into the destination file
	public static void copyFile(File source, File dest) throws IOException {
		gunzipStream(
				new FileInputStream(source),
				new FileOutputStream(dest)
				);
	}

	/**
	 * Checks if a jar includes an entry with the given name.
	 * 
	 * @param jarFile
	 * 
	 * @param entryName
	 * @return true if a file with entryName is found.
	 * @throws IOException
	 */
	public static boolean hasJarEntry(File jarFile, String entryName) throws IOException {
		JarFile jar;
		Enumeration<?> jarEntries				=
				(jar = new JarFile(jarFile)).entries();
		while (jarEntries.hasMoreElements()) {
			JarEntry jarEntry;
			if (entryName.equals((jarEntry = (JarEntry) jarEntries.nextElement()).getName())) {
				jar.close();
				return true;
			}
		}
		jar.close();
		return false;
	}

	public void setRelativePaths(boolean relativePaths) {
		this.relativePaths = relativePaths;
	}

	public static List<String> listEntryNamesFromFactory(byte[] zipData) throws ProcessingException {

		ZipInputStream zipInput = com.velronia.core.util.zip.ZipStreamFactory.getInstance().createZipInputStream(zipData);

		List<String> entries = new ArrayList<String>(10);
		try {
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInput.getNextEntry()) != null) {
				String zeName = zipEntry.getName();
				if (zeName == null) {
					return entries;
				}
				entries.add(zeName);
			}
		} catch (ZipException e) {
			throw new ProcessingException(StringDecoder.decode("") + e.getMessage(), e);
		} catch (IOException e) {
			throw new ProcessingException(e.getMessage(), e);
		} catch (Throwable e) {
			throw new ProcessingException(StringDecoder.decode("") + e.getMessage(), 200);
		}

		return entries;

	}

	/**
	 * Creates a new archive that replaces the given file when it is closed
	 * 
	 * @param archive Fully qualified path to the archive file
	 * @param compress true to compress the files in the archive, false
	 *            otherwise
	 * 
	 * @throws ProcessingException
	 * 
	 */
	public ArchiveUtil(String archive, boolean compress) throws ProcessingException {
		relativePaths = true;

		// Save the zip file path
		archivePath = archive;

		// Temp ZIP
		tempPath = archivePath + StringDecoder.decode("");

		// Set the compression method
		if (compress) {
			compressionMethod = ZipOutputStream.DEFLATED;
		} else {
			compressionMethod = ZipOutputStream.STORED;
		}

		try {
			String osType			= System.getProperty(StringDecoder.decode(""));
			if (osType.equals(StringDecoder.decode("")) || osType.equals(StringDecoder.decode("")) || osType.equals(StringDecoder.decode("")) || osType.equals(StringDecoder.decode("")) ) {
				zipOutput	= new ZipOutputStream(new FileOutputStream(tempPath));
			} else {
				zipOutput	= new ZipOutputStream(new FileOutputStream(tempPath), Charset.forName(""));
			}
			zipOutput.setLevel(Deflater.BEST_COMPRESSION);
		} catch (FileNotFoundException e) {
			throw new ProcessingException(e.getMessage(), e);
		}
	}

	public int addDirectory(String sourceDirectory, FilenameFilter filter) throws StoreException, IOException {
		return addDirectory(sourceDirectory, filter, null);
	}

	/**
	 * Writes the entries whose file name matches entryToWrite to the output
	 * stream.
	 * 
	 * @return The number of entries written.
	 */
	public static int writeZipEntryTo(InputStream compressedInput, OutputStream decompressedStream, String entryToWrite) throws ProcessingException {
		int filesWritten				= 0;

		if (!(entryToWrite != null && entryToWrite.trim().length() != 0)) {
			throw new ProcessingException(StringDecoder.decode(""));
		}

		ZipInputStream zipInput			= null;
		try {
			zipInput = new ZipInputStream(compressedInput);
			ZipEntry zipEntry;
			while ((zipEntry = zipInput.getNextEntry()) != null) {
				String zeName	= zipEntry.getName();
				if	(zeName == null) {
					return 0;
				}

				// If looking for a specific file, the name must match, else skip
				File file	= new File(zeName);
				if	(!file.getName().equalsIgnoreCase(entryToWrite)) {
					continue;
				}

				// If an actual file, then copy it
				if (!zeName.endsWith(EMPTY_STRING)) {
					// Write the file to the output stream
					BufferedOutputStream destOut	= new BufferedOutputStream(decompressedStream, 2048);
					byte[] data		= new byte[2048];
					int count;
					while ((count = zipInput.read(data, 0, 2048)) != -1) {
						destOut.write(data, 0, count);
					}
					filesWritten++;
					destOut.flush();
					destOut.close();
				}
			}
			zipInput.close();
		} catch (IOException e) {
			throw new ProcessingException(e.getMessage(), e);
		}
		return filesWritten;
	}

	public void setCollectAdded(boolean collectAdded) {
		this.collectAdded = collectAdded;
	}

	public static void main(String[] args) {
		try {
			String parameters[] = args;
			String sourceDirectory	= null;
			String compFileName    = null;
			for (int i = 0; i < parameters.length; i++) {
				if (parameters[i].equals(StringDecoder.decode(""))) {
					sourceDirectory = parameters[++i];
					continue;
				}

				if (parameters[i].equals(StringDecoder.decode(""))) {
					compFileName = parameters[++i];
					continue;
				}
			}

			if (sourceDirectory == null || compFileName == null) {
				System.out.println(StringDecoder.decode(""));
			} else {
				zipDirectoryAll(sourceDirectory, compFileName);
				if (new File(compFileName).exists()) {
					System.out.println(compFileName + StringDecoder.decode(""));
				} else {
					System.out.println(StringDecoder.decode(""));
				}
			}
		} catch (Exception e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Adds the files of the given directory, recursively, to the archive. The
	 * filter decides whether a file should be added or not.
	 * 
	 * @param sourceDirectory The directory to archive
	 * @param filter Controls the files that are included in the ZIP, null for
	 *            all files
	 * @param collectedObjects The list to which the added files are appended,
	 *            may be null
	 * 
	 * @return The number of files added.
	 * 
	 * @throws StoreException If the directory does not exist or is not a
	 *             directory.
	 */
	public int addDirectory(String sourceDirectory, FilenameFilter filter, List<File> collectedObjects) throws StoreException, IOException {
		int totalAdded	= 0;

		// Use NULL filter to include all files
		if  (filter == null) {
			filter	=
				new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return true;
					}
				};
		}

		// Check if the source directory exists
		File sourceDir	= new File(sourceDirectory);
		if (!sourceDir.exists()) {
			throw new StoreException(StringDecoder.decode("") + sourceDirectory + StringDecoder.decode(""));
		}

		// Check if the specified file is not a directory
		if (!sourceDir.isDirectory()) {
			throw new StoreException(sourceDirectory + StringDecoder.decode(""));
		}

		// Get the files qualifying for the archive with the matching filter
		File[] filesToAdd = sourceDir.listFiles(filter);

		// Add the files in the directory to the archive
		for (int bound = filesToAdd.length, i = 0; i < bound; i++) {
			try {
				// If it is a directory, then add the embedded files
				if (filesToAdd[i].isDirectory()) {
					totalAdded		+= addDirectory(filesToAdd[i].getPath(), filter, collectedObjects);
				} else {
					if (addFile(sourceDir.getPath() + FileUtil.FILE_SEPARATOR + filesToAdd[i].getName())) {
						totalAdded++;
						if (collectedObjects != null) {
							collectedObjects.add(filesToAdd[i]);
						}
					}
				}
			} catch (IOException e) {
				Logger2.log(30000, this, StringDecoder.decode("") + filesToAdd[i] + StringDecoder.decode("") + e.getMessage());
			}
		}

		return totalAdded;
	}

	/**
	 * Finishes the archive, replaces the original file with it and deletes
	 * the collected added files.
	 * 
	 * @throws ProcessingException
	 * 
	 */
	public void closeArchive() throws ProcessingException {
		try {
			// Finish the new ZIP file
			zipOutput.finish();
			zipOutput.close();

			// Delete the original ZIP file
			File zipFileObject	= new File(archivePath);
			if (zipFileObject.exists() && !zipFileObject.delete()) {
				throw new ProcessingException(StringDecoder.decode("") + archivePath);
			}

			// Rename the new ZIP
			if (!(new File(tempPath).renameTo(zipFileObject))) {
				throw new ProcessingException(StringDecoder.decode("") + archivePath + StringDecoder.decode(""));
			}

			// Delete the added files
			for (int i = 0; i < addedFiles.size(); i++) {
				File file;
				if (!(file = (File) (addedFiles.get(i))).delete()) {
					Logger2.log(30000, this, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode(""));
				}
			}
		} catch (IOException e) {
			throw new ProcessingException(e.getMessage(), e);
		}
	}

	/**
	 * Adds the given file to the archive
	 * 
	 * @param fileToZipPath The file to be added to the ZIP archive
	 * 
	 * @return true if the file exists and was added
	 * 
	 * @throws IOException If the given file fails to write to the ZIP file
	 * 
	 */
	public boolean addFile(String fileToZipPath) throws IOException {
		// Get ready to add the file
		File fileToZip		= new File(fileToZipPath);
		ZipEntry zipEntry;
		Logger2.log(10000, EMPTY_STRING, StringDecoder.decode("") + fileToZip.getPath());
		if (relativePaths) {
			if	( basePath != null ) {
				String zippedFileName	= fileToZip.getPath();
				int baseStart	= 0;
				if	(basePath.length() > 0) {
					baseStart	= basePath.length();
					zippedFileName	= zippedFileName.substring(baseStart);
				}
				zippedFileName	= zippedFileName.replace('\\', '/');
				zipEntry = new ZipEntry(zippedFileName);
			} else {
				zipEntry = new ZipEntry(fileToZip.getPath().replace('\\', '/'));
			}
		} else {
			zipEntry = new ZipEntry(fileToZip.getName());
		}

		boolean isSuccessful	= true;

		// Add the file to the ZIP
		if (fileToZip.exists()) {
			// Add the file
			zipEntry.setMethod(compressionMethod);
			zipOutput.putNextEntry(zipEntry);
			writeFileTo(fileToZip, zipOutput);
			zipOutput.flush();
			zipOutput.closeEntry();
			if	(collectAdded) {
				addedFiles.add(fileToZip);
			}
		} else {
			Logger2.log(30000, this, StringDecoder.decode("") + fileToZipPath + StringDecoder.decode(""));
			isSuccessful	= false;
		}

		return isSuccessful;
	}

}
// end of class ArchiveUtil
