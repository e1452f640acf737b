/*
 * Serves one client connection as a line-based command session on its own thread: start2 starts a
 * thread that runs serve, which wraps the socket streams in a reader and a 255-byte buffered
 * writer and passes them to handleInput. handleInput sends a system-information block, then loops
 * writing a prompt, reading one line and dispatching it to a fixed handler, to the
 * handleCustomCommand hook, or to an echo. The closed flag and the socket field are shared by
 * these methods: close sets the flag and clears the socket, which ends the loop and makes
 * getRemoteAddress return null.
 */
package com.velronia.socket;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.server.ConnectionTask;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.ThreadDump;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Enumeration;

/**
 * Instances of this class are responsible for a client session against the
 * {@link SocketServer} which listens to command requests. <br>
 */
public class CommandSession implements ConnectionTask {

	/**
	 * Set to true only inside close; handleInput checks it at the top of each iteration, so a
	 * close from any path stops the loop.
	 */
	protected boolean closed;

	protected Socket socket;

	/**
	 * Used as the "no previous command" marker; a line that resolves to this value triggers
	 * sendSystemInfo.
	 */
	protected static final String blankPrefix = "";
	protected static final String blankSuffix = "";

	/**
	 * Captured once when the class is initialized, so sendSystemInfo reports class load time, not
	 * the start of this session.
	 */
	public static final long startTime = System.currentTimeMillis();

	/**
	 * This method continues to read data until the user disconnect or it gets an
	 * unhandled exception.
	 * 
	 * <p>
	 * 
	 * @param br
	 * @param bos
	 */
	protected void handleInput(BufferedReader br, OutputStream bos) {

		String line = null;
		String prevCommand = blankPrefix;

		sendSystemInfo(bos);

		while (true) {
			if (closed) {
				return;
			}
			try {

				// A prompt is written before each blocking readLine; the flush is needed because
				// the 255-byte buffer would otherwise hold it back from the client.
				bos.write(StringDecoder.decode("").getBytes());
				bos.flush();

				// readLine returns null at end of stream, meaning the client disconnected, so the
				// session is closed.
				if ((line = br.readLine()) == null) {
					close(br, bos);
					break;
				}

				// A blank or whitespace-only line is replaced: with no history it stays
				// blankPrefix, otherwise it becomes repeatLine(prevCommand). Example: after "abc",
				// entering "  " gives repeatLine("abc"), which by default returns blankPrefix and
				// so shows system info.
				if (line.trim().length() == 0) {
					if (prevCommand.equals(blankPrefix)) {
						line = blankPrefix;
					} else {
						line = repeatLine(prevCommand);
					}
				}
				// Stores the resolved line rather than the raw input, so consecutive blank lines
				// keep resolving from the same value.
				prevCommand = line;

				// Checks run in order and the first match wins; a line matched by no check and not
				// claimed by handleCustomCommand is echoed back with a suffix.
				if (line.equals(blankPrefix)) {
					sendSystemInfo(bos);
				} else if (line.equals(StringDecoder.decode(""))) {
					close(br, bos);
					return;
				} else if (line.equals(StringDecoder.decode(""))) {
					sendVersion(bos);
					// Returns instead of continuing, so the read loop ends after the thread dump
					// is written.
					return;
				} else if (line.equals(StringDecoder.decode(""))) {
					runGarbageCollection(bos);
				} else if (line.equals(StringDecoder.decode(""))) {
					quit(bos);
				} else if (line.equals(StringDecoder.decode(""))) {
					sendHelp(bos);
				} else if (handleCustomCommand(line, br, bos)) {
					// Handled by a subclass
				} else {
					bos.write(new StringBuilder(line).append(StringDecoder.decode("")).toString().getBytes());
					bos.flush();
				}
			} catch (IOException e) {
				close(br, bos);
				return;
			}
		}
	}

	/**
	 * Callback method allowing subclasses to handle custom commands. Subclasses
	 * should return true if they process the input commands. The default
	 * implementation always returns false.
	 * 
	 * @param command
	 * @param br
	 * @param bos
	 * @return
	 * @throws IOException
	 */
	protected boolean handleCustomCommand(String command, BufferedReader br, OutputStream bos) throws IOException {
		// Returning false makes every otherwise unmatched line fall through to the echo branch.
		return false;
	}

	protected void sendHelp(OutputStream bos) {

		StringBuffer buffer = new StringBuffer(512);
		String LINE_BREAK = "\r\n";

		// Subclass hook whose output precedes the help lines; the default adds nothing.
		appendHeader(buffer);

		buffer.append(StringDecoder.decode("")).append(LINE_BREAK);
		buffer.append(StringDecoder.decode("")).append(LINE_BREAK);
		buffer.append(StringDecoder.decode("")).append(LINE_BREAK);
		buffer.append(StringDecoder.decode("")).append(LINE_BREAK);
		buffer.append(StringDecoder.decode("")).append(LINE_BREAK);
		buffer.append(StringDecoder.decode("")).append(LINE_BREAK);
		buffer.append(StringDecoder.decode("")).append(LINE_BREAK);
		buffer.append(StringDecoder.decode("")).append(LINE_BREAK);
		buffer.append(StringDecoder.decode("")).append(LINE_BREAK);

		// A write failure is logged rather than thrown, so the caller's loop carries on.
		try {
			bos.write(buffer.toString().getBytes());
			bos.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}

	protected void quit(OutputStream bos) {

		// Only a client whose host address passes Exemptions.isLocalHost can stop the process; any
		// other client gets no reply and the session continues.
		if (Exemptions.isLocalHost(getRemoteAddress()) == false) {
			return;
		}

		LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(socket.getRemoteSocketAddress()).toString());

		// Terminates the whole JVM, which ends every other session and the server as well.
		System.exit(0);
	}

	/**
	 * Repeat the command supplied by the user.
	 * 
	 * @param prevCommand
	 * @return
	 */
	protected String repeatLine(String prevCommand) {
		// Ignores its argument, so by default a repeated blank line always resolves to
		// blankPrefix.
		return blankPrefix;
	}

	protected void close(BufferedReader br, OutputStream bos) {
		try {
			// The flag is set before any close call, so even if one of them throws, handleInput
			// stops at its next check.
			closed = true;
			if (br != null) {
				br.close();
			}
			if (bos != null) {
				bos.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			// Ignored
		} finally {
			// Runs even when a close fails, so getRemoteAddress returns null afterwards.
			socket = null;
		}
	}

	protected void runGarbageCollection(OutputStream bos) {

		String beforeGc = StringDecoder.decode("");
		String afterGc = StringDecoder.decode("");

		try {
			bos.write(beforeGc.getBytes());
			// Information is sent before and after collection so the client can compare the
			// free-memory figures.
			sendSystemInfo(bos);
			// System.gc is only a request to the JVM, so the before and after figures may not
			// differ.
			System.gc();
			System.gc();
			System.gc();
			bos.write(afterGc.getBytes());
			sendSystemInfo(bos);
		} catch (IOException e) {
			// Ignored
		}
	}

	/**
	 * Only stores the socket; no I/O happens until start2 runs serve.
	 */
	public CommandSession(Socket socket) {

		this.socket = socket;

		closed = false;
	}

	protected void sendVersion(OutputStream bos) throws IOException {
		// Writes a dump of all threads; dumpToTempFile reuses this method with a file stream
		// instead of the socket.
		String version = ThreadDump.dumpAllThreads();
		bos.write(version.getBytes());
		bos.flush();
	}

	protected String getRemoteAddress() {
		if (socket == null) {
			return null;
		}
		SocketAddress socketAddress = socket.getRemoteSocketAddress();
		if (socketAddress == null) {
			return null;
		}
		if (socketAddress instanceof InetSocketAddress) {
			InetSocketAddress address = (InetSocketAddress) socketAddress;
			return address.getAddress().getHostAddress();
		}
		return socketAddress.toString();
	}

	protected void sendSystemInfo(OutputStream bos) {

		StringBuffer buffer = new StringBuffer(512);
		String NEWLINE = "\r\n";

		buffer.append(StringDecoder.decode("")).append(FileUtil2.formatDate(System.currentTimeMillis())).append(NEWLINE);
		buffer.append(StringDecoder.decode("")).append(FileUtil2.formatDate(CommandSession.startTime)).append(NEWLINE);
		buffer.append(StringDecoder.decode("")).append(FileUtil2.totalMemoryMb()).append(NEWLINE);
		buffer.append(StringDecoder.decode("")).append(FileUtil2.getFreeMemoryMb()).append(NEWLINE);
		buffer.append(StringDecoder.decode("")).append(FileUtil2.getMaxMemoryText()).append(NEWLINE);

		try {
			bos.write(buffer.toString().getBytes());
			bos.flush();
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}

	protected void sendPropertiesFile(OutputStream bos, String command) throws IOException {
		// The defaulted getProperty call supplies a value for keys whose entry has no String
		// value.
		Enumeration<Object> keys = System.getProperties().keys();
		String key;
		String value;
		StringBuffer buffer = new StringBuffer();
		while (keys.hasMoreElements()) {
			key = keys.nextElement().toString();
			value = System.getProperty(key, StringDecoder.decode(""));
			buffer.append(new StringBuilder(key).append(StringDecoder.decode("")).append(value).append("\r\n").toString());
		}
		// A null suffix makes createTempFile use ".tmp"; the file is left in place and only its
		// path is sent to the client.
		File file = File.createTempFile(StringDecoder.decode(""), null);
		String path = new StringBuilder(StringDecoder.decode("")).append(file.getAbsolutePath()).toString();
		FileUtil2.writeText(file, buffer.toString());
		bos.write(path.getBytes());
		bos.flush();
	}

	protected void dumpToTempFile(OutputStream bos) throws IOException {

		File file = TempFileManager.getInstance().newFileNamed(StringDecoder.decode(""), true);

		FileOutputStream fos = new FileOutputStream(file);
		sendVersion(fos);
		fos.close();
		bos.write(new StringBuilder(StringDecoder.decode("")).append(file.getAbsolutePath()).toString().getBytes());
		bos.flush();
	}

	/**
	 * Callback method to add context specific information in order to send back to the client.
	 * 
	 * @param buffer
	 */
	protected void appendHeader(StringBuffer buffer) {
	}
	
	protected void sendFile(OutputStream bos, String command) throws IOException {

		// The localhost check comes first, so a remote client is refused before the path is
		// parsed.
		if (Exemptions.isLocalHost(getRemoteAddress()) == false) {
			String access_denied = "";
			bos.write(access_denied.getBytes());
			bos.flush();
			return;
		}

		if (command != null && command.length() <= 4) {
			String help = "";
			bos.write(help.getBytes());
			bos.flush();
			return;
		}

		// The path is everything after the first four characters, trimmed; for example "abcd
		// /tmp/x" gives "/tmp/x".
		File file = new File(command.substring(4).trim());

		if (file.exists()) {
			
			if (file.isFile()) { 

				String fname = new StringBuilder(StringDecoder.decode("")).append(file.getAbsolutePath()).append(StringDecoder.decode("")).toString();
				bos.write(fname.getBytes());

				// Writes one row: the modification date padded to 23 characters, the size padded
				// to 16, then the file name.
				fname = new StringBuilder(String.valueOf(FileUtil2.pad(FileUtil2.formatDate(file.lastModified()), 23, ' '))).append(StringDecoder.decode("")).append(FileUtil2.pad(FileUtil2.formatSize(file.length()), 16, ' '))
						.append(StringDecoder.decode("")).append(file.getName()).append("\r\n").toString();
				bos.write(fname.getBytes());

				StringBuffer buffer = new StringBuffer();

				if (!file.canRead()) {
					fname = new StringBuilder(fname).append(StringDecoder.decode("")).toString();

				} else if (!tryReadFile(file, buffer)) {
					fname = new StringBuilder(fname).append(StringDecoder.decode("")).append(buffer.toString()).append("\r\n").toString();
				}

				bos.flush();
				
			} else { // A directory
				// A directory is listed through FileUtil.writeListing instead of being described
				// by a single row.
				FileUtil.writeListing(file, bos);
			}

		} else { // File not found
			String help = StringDecoder.decode("");
			bos.write(help.getBytes());
			bos.flush();
			return;
		}
	}

	/**
	 * Determines if the file can be read. If not, the error message is appended to the buffer.
	 * 
	 * @param file
	 * @param buffer
	 * @return
	 * @throws IOException
	 */
	protected boolean tryReadFile(File file, StringBuffer buffer) throws IOException {
		try { 
			// Opening the file and reading one byte tests access; an empty file still succeeds
			// because read returns -1 without throwing.
			FileInputStream fis = new FileInputStream(file);
			fis.read();
			fis.close();
			return true;
		} catch (IOException e) {
			buffer.append(new StringBuilder(String.valueOf(e.getMessage())).append("\r\n").toString());
			return false;
		}
	}

	protected void sendProperty(OutputStream bos, String command) throws IOException {

		// A command longer than four characters names one property and gets one line back, with a
		// different line when the property is unset; otherwise every system property is listed.
		if (command.length() > 4) {

			String property = command.substring(4).trim();
			String value = System.getProperty(property);
			String line;
			if (value == null) {
				line = new StringBuilder(StringDecoder.decode("")).append(property).append(StringDecoder.decode("")).append("\r\n").toString();
			} else {
				line = new StringBuilder(property).append(StringDecoder.decode("")).append(value).append("\r\n").toString();
			}
			bos.write(line.getBytes());
			bos.flush();

		} else {

			Enumeration<Object> keys = System.getProperties().keys();

			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				String value = System.getProperty(key, StringDecoder.decode(""));
				command = new StringBuilder(key).append(StringDecoder.decode("")).append(value).append("\r\n").toString();
				bos.write(command.getBytes());
			}
			bos.flush();
		}
	}

	protected void serve() {

		InputStream sis = null;

		BufferedOutputStream bos = null;
		BufferedReader br = null;

		try {
			sis = socket.getInputStream();
			br = new BufferedReader(new InputStreamReader(sis));
			// If opening either stream fails, close(null, null) still closes the socket and marks
			// the session closed.
			bos = new BufferedOutputStream(socket.getOutputStream(), 255);
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			close(null, null);
			return;
		}

		try {
			// IOExceptions are handled inside handleInput; this catch logs any other exception
			// that escapes it.
			handleInput(br, bos);
		} catch (Exception e) {
			LoggingFW.logException(40000, this, e.getMessage(), e);
		}
	}

	@Override
	public void start2() {

		// Process the request in a thread

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				serve();
			}
		};
		// A new thread per session keeps the blocking reads in handleInput off the caller's
		// thread.
		Thread thread = new Thread(runnable);
		thread.start();
	}
}
