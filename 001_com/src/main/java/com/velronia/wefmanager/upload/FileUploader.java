package com.velronia.wefmanager.upload;

import com.velronia.common.error.ProcessingException;
import com.velronia.web.HttpClient;
import com.velronia.util.Digests;
import com.velronia.util.FileUtils;
import com.velronia.util.StreamCodec;
import com.velronia.logging.Logger2;
import com.velronia.wefmanager.client.AppletSettings;
import com.velronia.wefmanager.client.ClientEntry;
import com.velronia.wefmanager.client.ServerResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Sends commands and uploads files to the server.
 */
public class FileUploader {
	private static final String EMPTY_VALUE = "";

	/**
	 * This method is used to send command to server.
	 * 
	 * @param settings the settings used to build the request
	 * @param url the server url
	 * @param command the command to be sent to the server
	 * @param pid the process id
	 * @param winid the windows id
	 * @return the entries returned by the server, or null if no command is given
	 * @throws IOException when the response cannot be obtained from server
	 */
	public List<ClientEntry> sendCommand(AppletSettings settings, String url, String command, String pid, String winid) throws IOException, ProcessingException {
		if (command == null || command.length() == 0) {
			return null;
		}

		HttpClient client = new HttpClient(url);

		Map<String, String> params = buildParams(4, false, settings);

		params.put(StringDecoder.decode(""), command + StringDecoder.decode(""));
		params.put(StringDecoder.decode(""), (pid == null) ? EMPTY_VALUE
				: pid);
		params.put(StringDecoder.decode(""), (winid == null) ? EMPTY_VALUE
				: winid);

		String resp = client.readText(settings.getServerUrl(true), params,
				EMPTY_VALUE);
		Logger2.log(10000, EMPTY_VALUE, resp);

		ServerResponse response;
		response = new ServerResponse(resp);

		if (response.getCode() == 4) {
			return response.getEntries();
		}

		throw new ProcessingException(StringDecoder.decode(""), response.getCode());
	}

	/**
	 * Gets the size of the chunk. This size is used to break down large files
	 * into smaller pieces.
	 * 
	 * @return the chunk size in bytes
	 */
	private long getChunkSize() {
		return FileUtils.parseLong(System.getProperty(
				StringDecoder.decode(""),
				StringDecoder.decode("")), 1 * 1024 * 1024);
	}

	/**
	 * Notifies server of the uploaded file.
	 * 
	 * @param f
	 */
	public boolean reportFile(File f, String abs, String user, String relId, String finalUrl) {
		if (relId.endsWith(f.getName())) {
			relId = relId.substring(0, relId.length() - (1 + f.getName().length()));
		}
		HttpClient c1 = new HttpClient(finalUrl);
		Map params = buildParams(12, false, null);

		params.put(StringDecoder.decode(""), user + StringDecoder.decode(""));
		params.put(StringDecoder.decode(""), relId);
		params.put(StringDecoder.decode(""), f.getName());

		try {
			String resp = c1
					.readText(abs, params, "");

			Logger2.log(10000, "", resp);

			ServerResponse response;
			response = new ServerResponse(resp);

			if (response.getCode() == 12) {
				// No problem (success)
				return true;
			} else {
				Logger2
						.log(40000,
								this,
								StringDecoder.decode("")
										+ response.getDescription());
				return false;
			}
		} catch (IOException e) {
			Logger2.log(40000, this,
					StringDecoder.decode("") + e.getMessage());
			return false;
		}
	}

	/**
	 * Computes the number of chunks needed for the part of the file after
	 * the given offset.
	 * 
	 * @return the chunk count, or -1 if it does not fit into an int
	 */
	private int countChunks(File f, long offset) {
		long chunkSize = getChunkSize();
		long length = f.length();
		if (offset > 0) {
			length -= offset;
		}
		long chunkCount = length / chunkSize;

		/*
		 * The last chunk may not be full.
		 */
		if (length % chunkSize > 0) {
			chunkCount++;
		}

		if (chunkCount > Integer.MAX_VALUE) {
			Logger2.log(30000, this,
					StringDecoder.decode(""));
			return -1;
		}

		return (int) chunkCount;
	}

	/**
	 * Creates the common basic parameters of a request.
	 * 
	 * @param messageCode the message code that will be inserted as part of the
	 * return result
	 * @param includeId if set to true, the identification values of the
	 * settings are added as well
	 * 
	 * @return a set of common basic parameters
	 */
	public Map<String, String> buildParams(int messageCode, boolean includeId,
			AppletSettings settings) {
		Map<String, String> params = new HashMap<String, String>();

		if (includeId) {
			params.put(StringDecoder.decode(""), settings.getClientId());
			params.put(StringDecoder.decode(""), settings.getClientKey());
		}

		params.put(StringDecoder.decode(""), StringDecoder.decode(""));

		params.put(StringDecoder.decode(""),
				"" + messageCode);

		return params;
	}

	/**
	 * Uploads the file in chunks. The upload stops as soon as a failure has
	 * occurred or the client is cancelled.
	 * 
	 * @param client tells whether the upload has been cancelled
	 * 
	 * @param offset if offset is greater than 0, only the content after the
	 * offset is uploaded
	 * 
	 * @param sendCheckSum if true, a checksum of each chunk is sent as well
	 * 
	 * @return true if all chunks were uploaded, the upload was cancelled or
	 * the server skipped the file
	 */
	public boolean uploadChunks(Cancellable client, File f, String absFile, String relFile, long offset, StringBuffer msgBuf, String finalUrl, boolean sendCheckSum) {
		long fileSize = f.length();
		int total = countChunks(f, offset);

		if (offset > 0) {
			fileSize = fileSize - offset;
		}

		if (total < 0) {
			Logger2.log(40000, this,
					StringDecoder.decode(""));

			return false;
		}
		int chunkNum = 0;

		int failureCount = 0;
		while (chunkNum < total) {

			// If file has been cancelled, skip the rest.
			if (client.isCancelled()) {
				return true;
			}

			HttpClient c1 = new HttpClient(finalUrl);
			try {
				int nextSize = (int) getChunkSize();
				if (chunkNum == (total - 1)) {
					nextSize = (int) (fileSize - ((long) nextSize * chunkNum));
				}

				HttpURLConnection con = c1.openConnection2(relFile,
						1);
				OutputStream out = con.getOutputStream();
				/*
				 * Write the header of the chunk: operation, chunk number,
				 * total chunks, chunk size and file name
				 */

				StreamCodec.writeInt(out,
						sendCheckSum ? 2
								: 1);
				StreamCodec.writeInt(out, chunkNum + 1);
				StreamCodec.writeInt(out, total);
				StreamCodec.writeInt(out, nextSize);
				StreamCodec
						.writeString(out, absFile);

				long pos = chunkNum * getChunkSize() + offset;
				if (sendCheckSum) {
					ByteArrayOutputStream mout = new ByteArrayOutputStream(
							nextSize);
					
					FileUtils.copyRange(f, mout, pos, pos	+ nextSize, null);
					String digest = Digests.toHex(Digests
							.digest2(mout.toByteArray()));

					StreamCodec.writeString(out, digest);

					Logger2.log(10000, EMPTY_VALUE,
							StringDecoder.decode("")
									+ digest + StringDecoder.decode("")
									+ (chunkNum + 1));
				}
				long totalTransferred = FileUtils.copyRange(f, out, pos,
						pos + nextSize, client);
				Logger2.log(10000, EMPTY_VALUE,
						StringDecoder.decode("") + totalTransferred + StringDecoder.decode(""));

				InputStream in = con.getInputStream();
				String resp = FileUtils.readStream(in);

				ServerResponse response;
				response = new ServerResponse(resp);

				if (response.getCode() == -4) {
					String errorMessage = response.getErrorMessage();

					Logger2
							.log(40000,
									this,
									StringDecoder.decode("")
											+ f.getAbsolutePath()
											+ StringDecoder.decode("") + errorMessage);

					if (errorMessage.startsWith(StringDecoder.decode(""))) {
						msgBuf.append(f.getAbsolutePath()).append(StringDecoder.decode("")).append(
								errorMessage.substring(4)).append("\r\n");
						return true;
					}

					out.close(); // Upload of this file cannot continue
					return false;

				} else if (response.getCode() == 2) {
					String errorMessage = response.getErrorMessage();

					Logger2
							.log(40000,
									this,
									StringDecoder.decode("")
											+ f.getAbsolutePath()
											+ StringDecoder.decode("") + errorMessage);

					out.close(); // Upload of this file cannot continue
					return false;

				} else if (response.getCode() == 11) {
					/*
					 * No problem, all is going well.
					 */
					Logger2.log(10000, EMPTY_VALUE,
							StringDecoder.decode("")
									+ (chunkNum + 1)
									+ StringDecoder.decode(""));
					failureCount = 0;

				} else if (response.getCode() == -8) {
					Logger2.log(10000, this,
							StringDecoder.decode(""));
					if (failureCount < 5) { // Worth trying again
						failureCount++;
						chunkNum--;
					}
				} else {
					Logger2.log(20000, this,
							StringDecoder.decode("")
									+ response.getCode());
				}
				// Flush and close the connection before the next chunk
				out.flush();
				out.close();

			} catch (IOException e) {
				Logger2.log(40000, this, e.getMessage());
				return false;
			}
			chunkNum++;
		}

		return true;
	}
}
