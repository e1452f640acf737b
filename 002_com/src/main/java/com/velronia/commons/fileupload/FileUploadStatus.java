/*
 * Tracks the progress of one upload. The parser's progress listener feeds setBytesRead, and
 * pollers derive the percent, the speed and the time left from the bytes read, the total and the
 * creation time. Once the bytes read reach the total, the state moves from uploading to renaming.
 * cancel only sets a flag, which the parser checks on its next progress update.
 */
package com.velronia.commons.fileupload;

/**
 * The progress of the file being uploaded in one session: bytes read, speed, time left,
 * an error message, and whether the user aborted it.
 */
public class FileUploadStatus {

	/** What the upload is doing now. */
	public enum FileUploadState {
		uploading, renaming, done
	}

	private String sessionId, fileName, message, comment;
	private long totalBytes, bytesRead;
	/**
	 * The creation moment is the start of every speed and time figure, so the status should be
	 * created when the transfer begins.
	 */
	private final long startTime = System.currentTimeMillis();
	private boolean canceled;
	private FileUploadState state = FileUploadState.uploading;

	public FileUploadStatus(boolean canceled) {
		this.canceled = canceled;
	}

	public double getPercent() {
		if (totalBytes <= 0) {
			return 0;
		}
		// 512 of 2048 bytes gives 25.0. Values past the total are capped at 100, and an unknown or
		// zero total gives 0.
		return Math.min(100.0, bytesRead * 100.0 / totalBytes);
	}

	public double getPercentDone() {
		return getPercent();
	}

	private long getElapsedMillis() {
		// The result is at least 1 ms, so the speed and time-left divisions never divide by zero
		// right after creation.
		return Math.max(1, System.currentTimeMillis() - startTime);
	}

	/**
	 * @return the speed in KB per second
	 */
	public String getSpeed() {
		// 1,048,576 bytes after 2,000 ms give "512.0 KB/s". The decimal mark follows the default
		// locale.
		return String.format("%.1f KB/s", bytesRead / 1024.0 * 1000.0 / getElapsedMillis());
	}

	public String getTimeElapsed() {
		return formatSeconds(getElapsedMillis() / 1000);
	}

	public String getTimeRemaining() {
		// Before any bytes arrive, or once the total is reached, no estimate is made and the
		// result is 0:00:00.
		if (bytesRead <= 0 || totalBytes <= bytesRead) {
			return formatSeconds(0);
		}
		// This assumes a steady rate: 1,000 of 3,000 bytes read in 10,000 ms leave 20 s, shown as
		// "0:00:20".
		return formatSeconds((totalBytes - bytesRead) * getElapsedMillis() / bytesRead / 1000);
	}

	private static String formatSeconds(long seconds) {
		// 3,725 seconds format as "1:02:05". Hours are not wrapped into days.
		return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	public void setBytesRead(long bytesRead) {
		this.bytesRead = bytesRead;
		// Only an uploading status moves on to renaming, so a late progress update cannot pull a
		// done status back to renaming.
		if (totalBytes > 0 && bytesRead >= totalBytes && state == FileUploadState.uploading) {
			state = FileUploadState.renaming;
		}
	}

	public long getTransferredBytes() {
		return bytesRead;
	}

	public long getTransferredSoFar() {
		return bytesRead;
	}

	public long getTotalSize() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public String getErrorMsg() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public FileUploadState getState() {
		return state;
	}

	public void setState(FileUploadState state) {
		this.state = state;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void cancel() {
		canceled = true;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
