/*
 * Models one recycle-bin entry. It is built either from a live file about to be recycled, with the
 * deletion time stamped as now, or from an already recycled file whose codec headers supply the
 * path, user, mounting point, folder flag, size and timestamp. moveToRecyclingBin writes the
 * header-wrapped copy into the bin directory and records its path and size.
 * restoreFromRecyclingBin and permanentlyDelete then act on that recorded path. equals and
 * hashCode use the key string from getKeyValue, while natural ordering and isStale use
 * deletionDate alone.
 */
package com.velronia.wefmanager.recycler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.codec.FileHeaderCodec;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

public class RbArtifact implements Serializable, Comparable<RbArtifact> {

	private static final long serialVersionUID = 6237076506916922209L;

	static final String SYN_HDR_USER_NAME		= "";
	static final String SYN_HDR_FOLDER			= "X-IsFolder";
	public static final String	RB_EXTENSION	= "";

	/**
	 * Epoch milliseconds; it goes into the codec timestamp on recycling and comes back from it on
	 * reading, so it survives the round trip.
	 */
	protected long deletionDate;
	protected String deletedBy;
	protected String fullPath;
	protected long fileSize; // Size of the original file before it was recycled.

	static final String SYN_HDR_FOLDER_NAME	= "X-FolderName";
	static final String SYN_HDR_MOUNTING_POINT	= "";

	protected String mountingPoint;
	/**
	 * Absolute path of the wrapped copy in the bin; null for an artifact built from a live file
	 * until moveToRecyclingBin runs.
	 */
	protected String recycledFilePath;
	protected String folderName;
	protected boolean folder;
	/**
	 * On-disk length of the wrapped copy, as opposed to fileSize, which is the original's length.
	 */
	protected long recycledFileSize;

	public String getMountingPoint() {
		return mountingPoint;
	}

	/**
	 * Decodes the ByteCodec text to bytes and reads them as UTF-8; it is the inverse of
	 * encodeToBase64.
	 */
	protected String decodeFromBase64(String original) {
		return new String(ByteCodec.decode(original.toCharArray()), StandardCharsets.UTF_8);
	}

	public RecycleResult restoreFromRecyclingBin() {
		File file;

		// An artifact that was never moved into the bin has no path, so an error result is
		// returned without touching the filesystem.
		if (recycledFilePath == null || recycledFilePath.isEmpty()) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return new RecycleResult(StringDecoder.decode(""));
		}
		file = new File(recycledFilePath);
		// A recycled file that vanished after listing yields an error result naming its path.
		if (!file.exists()) {
			return new RecycleResult(StringDecoder.decode("") + recycledFilePath
					+ StringDecoder.decode(""));
		}
		return restoreFromRecyclingBin(file);
	}

	/**
	 * Returns an OK result on success, or an error result with a message if writing fails or the
	 * original cannot be deleted.
	 */
	RecycleResult moveToRecyclingBin(boolean deleteOriginal) {

		Map map;
		File sourceFile, sourceFolder;
		File targetFile;
		FileHeaderCodec fileHeaderCodec;
		
		fileHeaderCodec = new FileHeaderCodec();
		fileHeaderCodec.setTimestamp(deletionDate); // Use the exact deletionDate as values in RbArtifact.
		
		sourceFolder = RecycleBinManager.getRecycleBinDir();

		sourceFile = new File(fullPath);

		// The codec names the target only after its timestamp is set, and recycledFilePath is
		// recorded before the write, so it points at the target even if a later step fails.
		targetFile = new File(sourceFolder, fileHeaderCodec.generateFileName(sourceFile));
		recycledFilePath = targetFile.getAbsolutePath();

		// Add headers
		map = new HashMap();
		map.put(SYN_HDR_USER_NAME, deletedBy);
		map.put(SYN_HDR_MOUNTING_POINT, mountingPoint);
		map.put(SYN_HDR_FOLDER, "" + folder);

		if (folder) {
			// Folder names are stored ByteCodec-encoded from UTF-8 bytes; the reading constructor
			// and restore decode them the same way.
			map.put(SYN_HDR_FOLDER_NAME, new String(ByteCodec.encode(folderName.getBytes(StandardCharsets.UTF_8))));
		}

		try {
			// Compression is read from recycleBinCompression on each call, so changing the setting
			// affects only entries recycled afterwards.
			fileHeaderCodec.writeFile(sourceFile, map, targetFile, AppConfig.getInstance().getBooleanValue("recycleBinCompression"));
			
			if (deleteOriginal) {
				// If the original cannot be removed, the fresh copy is deleted too, so the file
				// does not end up both in place and in the bin.
				if (!sourceFile.delete()) {
					targetFile.delete();
					return new RecycleResult(StringDecoder.decode("")+sourceFile.getAbsolutePath()+(StringDecoder.decode("")));
				}
			}
			// Measured after the write, so it reflects the wrapped and possibly compressed copy.
			recycledFileSize = targetFile.length();
			
		} catch (VelroniaException e) {
			return new RecycleResult(StringDecoder.decode("") + e.getMessage());
		}

		return new RecycleResult();
	}

	public RbArtifact(File sourceFile, String deletedBy, String mountingPoint, boolean isDirectory, String folderName) {
		this.fullPath = sourceFile.getAbsolutePath();
		this.deletedBy = deletedBy;
		this.folder = isDirectory;
		this.mountingPoint = mountingPoint;
		this.fileSize = sourceFile.length();
		// folderName is kept only for directories; for files it stays null whatever argument is
		// passed.
		if (isDirectory) {
			this.folderName = folderName;
		}
		this.deletionDate = System.currentTimeMillis();
	}

	protected String encodeToBase64(String original) {
		return new String(ByteCodec.encode(original.getBytes(StandardCharsets.UTF_8)));
	}

	public long getDeletionDate() {
		return deletionDate;
	}

	public String getRecycledFilePath() {
		return recycledFilePath;
	}

	/**
	 * Joins deletionDate with the hash codes of mountingPoint, the parent directory path and the
	 * file name, each 0 when absent; for example, a null mountingPoint contributes 0 as x.
	 */
	public String getKeyValue() {
		int z, x, c; 
		File file;	 
		file = new File(fullPath);
		z = file.getName().hashCode();
		c = (file.getParentFile() == null) ? 0 : file.getParentFile().getAbsolutePath().hashCode();
		x = (mountingPoint == null) ? 0 : mountingPoint.hashCode(); 
		return ""+deletionDate+StringDecoder.decode("")+x+StringDecoder.decode("")+c+StringDecoder.decode("")+z;
	}

	@Override
	public boolean equals(Object o) {
		// equals and hashCode both delegate to the key string, which keeps them consistent for
		// hash-based collections.
		if (o instanceof RbArtifact) {
			return this.getKeyValue().equals(((RbArtifact)o).getKeyValue());
		}
		return false;
	}

	/**
	 * Constructor takes a compressed file and extracts the headers
	 */
	public RbArtifact(File source) throws VelroniaException {

		if (!source.exists()) {
			throw new VelroniaException(StringDecoder.decode("")+source.getAbsolutePath());
		}
		recycledFilePath = source.getAbsolutePath();
		recycledFileSize = source.length();

		Map map;
		FileHeaderCodec headerCodec;
		headerCodec = new FileHeaderCodec();

		// Only the headers are read here; fullPath and folderName come back ByteCodec-encoded and
		// are decoded on assignment.
		map = headerCodec.readHeaderFile(source);
		fullPath		= decodeFromBase64((String)map.get("X-FullPath"));
		deletedBy		= (String)map.get(SYN_HDR_USER_NAME);
		mountingPoint	= (String)map.get(SYN_HDR_MOUNTING_POINT);
		folder			= (map.get(SYN_HDR_FOLDER) != null) ? ((String)map.get(SYN_HDR_FOLDER)).equalsIgnoreCase(StringDecoder.decode("")) : false;
		// This is the timestamp set in moveToRecyclingBin, so deletionDate matches the value the
		// entry was recycled with.
		deletionDate	= headerCodec.getTimestamp();
		// -1 is the fallback passed to parseLongOr when the original-size header yields no value.
		fileSize		= FileUtils.parseLongOr((String)map.get("X-OriginalSize"), -1);

		if (folder) {
			folderName = decodeFromBase64((String)map.get(SYN_HDR_FOLDER_NAME));
		}
	}

	public boolean isFolder() {
		return folder;
	}

	public String getDeletedBy() {
		return deletedBy;
	}

	@Override
	public int compareTo(RbArtifact o) {
		return Long.compare(deletionDate, o.deletionDate);
	}

	public boolean isStale() {
		long scanTime;
		// The cutoff is now minus the retention period; the default of 7 days is 7 × 86,400,000 =
		// 604,800,000 ms, so an entry deleted 8 days ago is stale. The long arithmetic keeps large
		// day counts from overflowing int.
		scanTime = System.currentTimeMillis() - 86400L * 1000L * (long)AppConfig.getInstance().getIntValue("recycleBinRetentionDays", 7);
		if (deletionDate < scanTime) {
			return true;
		}
		return false;
	}

	public String getFolderName() {
		return folderName;
	}


	/**
	 * For a folder entry, the stored full path must exist; a directory named by the stored folder
	 * name is created beside it, the archive at that path is extracted into it, and the archive is
	 * then removed. After any header map is read, the recycled file is deleted. Codec failures are
	 * logged and returned as an error result.
	 */
	public RecycleResult restoreFromRecyclingBin(File compressedFile) {

		Map map;
		File parent, retriver;
		FileHeaderCodec header = new FileHeaderCodec();

		try {
			map = header.readHeader(compressedFile);
			if (map == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			} else{
				if (map.get(SYN_HDR_FOLDER) != null && ((String)map.get(SYN_HDR_FOLDER)).equals(StringDecoder.decode(""))) {

					String originalFileName, originalFilePath, originalFileName1, originalFilePath1;
					originalFileName			= new String(ByteCodec.decode(((String)map.get(SYN_HDR_FOLDER_NAME)).toCharArray()), StandardCharsets.UTF_8);
					originalFilePath			= new String(ByteCodec.decode(((String)map.get("X-FullPath")).toCharArray()), StandardCharsets.UTF_8);

					parent = new File(originalFilePath);
					if (!parent.exists()) {
						return new RecycleResult(StringDecoder.decode("")+parent.getAbsolutePath()+StringDecoder.decode(""));
					}

					originalFileName1			= originalFileName; 
					originalFilePath1			= originalFilePath; 

					retriver = new File(parent.getParentFile(), originalFileName1);
					retriver.mkdirs();
					// Testing exists rather than the result of mkdirs also accepts a directory
					// that was already there.
					if (!retriver.exists()) {
						return new RecycleResult(StringDecoder.decode("")+retriver.getAbsolutePath()+StringDecoder.decode(""));
					}
					ArchiveUtil.extractArchive(originalFilePath1, retriver.getAbsolutePath());
					// Assuming everything is fine, remove the leftover.
					new File(originalFilePath1).delete();
				}
				compressedFile.delete();
			}
			return new RecycleResult();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
			return new RecycleResult(e.getMessage());
		}
	}

	@Override
	public int hashCode() {
		return this.getKeyValue().hashCode();
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFullPath() {
		return fullPath;
	}

	/**
	 * Deletes only the recycled copy, after logging its path; new File throws NullPointerException
	 * if recycledFilePath was never set.
	 */
	public boolean permanentlyDelete() {
		File file;
		file = new File(recycledFilePath);
		LoggingFW.log(20000, this, StringDecoder.decode("")+recycledFilePath+(StringDecoder.decode("")));
		return file.delete();
	}
}
