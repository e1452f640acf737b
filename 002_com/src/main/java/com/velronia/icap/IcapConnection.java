package com.velronia.icap;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * This class provides a way to connect and communicate with an ICAP server
 */
public class IcapConnection implements Closeable {

	private String fileName;
	private String host;
	private final static Charset charset = Charset.forName("");
	private int port;
	private int previewLength;
	private DataOutputStream out;
	private DataInputStream in;
	private final static int BUFFERED_SIZE = 32768;
	private Socket socket;
	private String lastStatus;
	private String service;

	private static final String EMPTY_STRING = "";
	
	private static final String SEPARATOR = "";
	
	private static final String VERSION_TOKEN = "";
	
	private static final int READ_BUFFER_SIZE = 8192;
	
	private static final String HEADER_TERMINATOR = "\r\n\r\n";
	
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Create a connection with the ICAP server
	 * @param host The ICAP server address
	 * @param port The port number that the ICAP server is listening to
	 * @param service The service that we want to connect to
	 * @param previewLength The preview length that will be used
	 * @throws IOException
	 * @throws SimpleIcapException
	 */
	public IcapConnection(String host, int port, String service, int previewLength) throws IOException, SimpleIcapException {

		this.service = service;
		this.host = host;
		this.port = port;
		socket = new Socket(this.host, this.port);
		OutputStream outSocket = socket.getOutputStream();
		out = new DataOutputStream(outSocket);
		InputStream inSocket = socket.getInputStream();
		in = new DataInputStream(inSocket);
		this.previewLength = previewLength;
	}

	/**
	 * Create a connection with the ICAP Server
	 *
	 * @param host the ICAP server address
	 * @param port the port number that the ICAP server is listening to
	 * @param service the service that we want to connect to
	 *
	 */
	public IcapConnection(String host, int port, String service) throws IOException, SimpleIcapException {
		this.service = service;
		this.host = host;
		this.port = port;
		socket = new Socket(host, port);
		OutputStream outSocket = socket.getOutputStream();
		out = new DataOutputStream(new BufferedOutputStream(outSocket, BUFFERED_SIZE));
		InputStream inSocket = socket.getInputStream();
		in = new DataInputStream(inSocket);
		String optionsResponse = sendOptions();
		Map<String, String> headers = parseHeaders(optionsResponse);
		if (headers.get(StringDecoder.decode("")) == null) {
			throw new SimpleIcapException(StringDecoder.decode(""));
		} else {
			switch (Integer.parseInt(headers.get(StringDecoder.decode("")))) {
			case 200:
				lastStatus = headers.get("");
				if (lastStatus != null) {
					previewLength = Integer.parseInt(lastStatus);
				}
				return;
			default:
				throw new SimpleIcapException(StringDecoder.decode(""));
			}
		}
	}

	/*
	 * Since this class implements closeable, we will give access to a public
	 * close method to the user
	 */
	@Override
	public void close() throws IOException {
		if (socket != null)
			socket.close();
	}

	/**
	 * This method sends a buffer of data and retrieves the ICAP server response
	 * @param file The data to send
	 * @return true if the server reported no modification
	 */
	public boolean sendWithPreview(InputStream file, long length) throws IOException, SimpleIcapException {
		Map<String, String> headers = new HashMap<String, String>();
		String httpReqHeader = StringDecoder.decode("") + URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()) + StringDecoder.decode("") + host + StringDecoder.decode("") + port + HEADER_TERMINATOR;
		String httpRespHeader = httpReqHeader + StringDecoder.decode("") + length + HEADER_TERMINATOR;
		int realPreviewLength = previewLength;
		if (length < previewLength)
			realPreviewLength = (int) length;
		String reqBegin = StringDecoder.decode("") + host + EMPTY_STRING + service + StringDecoder.decode("") + EMPTY_STRING
				+ "\r\n" + StringDecoder.decode("") + host + "\r\n" + StringDecoder.decode("") + StringDecoder.decode("") + EMPTY_STRING + "\r\n"
				+ StringDecoder.decode("") + StringDecoder.decode("") + realPreviewLength + "\r\n" + StringDecoder.decode("") + httpReqHeader.length() + StringDecoder.decode("") + httpRespHeader.length()
				+ HEADER_TERMINATOR + httpRespHeader + Integer.toHexString(realPreviewLength) + "\r\n";
		writeString(reqBegin);
		byte[] slice = new byte[realPreviewLength];
		file.read(slice);
		/*
		 * Now the actual content of the chunk
		 */
		writeBytes(slice);
		writeString(EMPTY_STRING);
		/* Is this all the information? */
		if (length <= realPreviewLength) {
			writeString(StringDecoder.decode(""), true);
		} else if (realPreviewLength != 0) {
			writeString(EMPTY_STRING, true);
		}
		if (length > realPreviewLength) {
			String ICAPheader = readUntilDelimiter(HEADER_TERMINATOR);
			headers = parseHeaders(ICAPheader);
			/* We extract the response type code */
			lastStatus = headers.get(StringDecoder.decode(""));
			if (lastStatus != null) {
				int responseType = Integer.parseInt(lastStatus);
				/* Process accordingly the response we received */
				switch (responseType) {
				case 100:
					break;
				case 204:
					return true;
				case 200:
					return false;
				case 404:
					throw new SimpleIcapException(StringDecoder.decode(""));
				default:
					throw new SimpleIcapException(StringDecoder.decode("") + responseType);
				}
			}
		}
		/* write rest of the chunks */
		if (length > realPreviewLength) {
			/* We need to keep writing the rest of the info in chunks */
			slice = new byte[BUFFER_SIZE];
			int read;
			while ((read = file.read(slice)) != -1) {
				writeString(Integer.toHexString(read) + "\r\n");
				out.write(slice, 0, read);
				writeString(EMPTY_STRING);
			}
			writeString(EMPTY_STRING, true);
		}
		headers.clear();
		// Now we expect some final status
		String ICAPheader = readUntilDelimiter(HEADER_TERMINATOR);
		headers = parseHeaders(ICAPheader);
		lastStatus = headers.get(StringDecoder.decode(""));
		if (lastStatus != null) {
			int status = Integer.parseInt(lastStatus);
			if (status == 204)
				return true;
			else if (status == 200) {
				String httpHeader = readUntilDelimiter(EMPTY_STRING);
				int index = httpHeader.indexOf(StringDecoder.decode(""), 0);
				if (httpHeader.substring(index + 7, httpHeader.indexOf(StringDecoder.decode(""), index)).equals(StringDecoder.decode("")))
					return false;
			}
		}
		throw new SimpleIcapException(StringDecoder.decode(""));
	}

	private void writeBytes(byte[] bytes) throws IOException {
		for (byte b : bytes) {
			out.write(b);
		}
	}

	/**
	 * This will read a file and scan it sending it through the connection.
	 * @param fileName path to file to read
	 * @return result of scan, true if clean
	 * @throws IOException
	 * @throws SimpleIcapException
	 */
	public boolean sendFile(String fileName) throws IOException, SimpleIcapException {

		File file = new File(fileName);
		this.fileName = file.getName();
		try (InputStream stream = new FileInputStream(file)) {
			return sendWithPreview(stream, file.length());
		}
	}

	private String sendOptions() throws IOException, SimpleIcapException {
		/* Write simple ICAP header */
		String icapHeader = StringDecoder.decode("") + host + EMPTY_STRING + service + StringDecoder.decode("") + EMPTY_STRING + "\r\n" + StringDecoder.decode("") + host + "\r\n" + StringDecoder.decode("")
				+ EMPTY_STRING + "\r\n" + StringDecoder.decode("") + "\r\n";
		writeString(icapHeader, true);
		return readUntilDelimiter(HEADER_TERMINATOR);
	}

	private String readUntilDelimiter(String delimiter) throws IOException, SimpleIcapException {
		byte[] delimiterBytes = delimiter.getBytes(charset);
		byte[] buff = new byte[READ_BUFFER_SIZE];
		int off = 0;
		while (off < READ_BUFFER_SIZE) {
			int read = in.read(buff, off, 1);
			if (read == -1) {
				break;
			} else {
				off += read;
				// Check if we found the delimiter at the end of the buff
				if (off > delimiterBytes.length + 13) {
					byte[] slice = Arrays.copyOfRange(buff, off - delimiterBytes.length, off);
					if (Arrays.equals(delimiterBytes, slice)) {
						return new String(buff, 0, off, charset);
					}
				}
			}
		}
		throw new SimpleIcapException(StringDecoder.decode(""));
	}

	private void writeString(String string, boolean flush) throws IOException {
		out.write(string.getBytes(charset));
		if (flush)
			out.flush();
	}

	private void writeString(String string) throws IOException {
		writeString(string, false);
	}

	private Map<String, String> parseHeaders(String headers) {
		HashMap<String, String> headerMap = new HashMap<>();
		/* The status code sits in the first line */
		int indexOfSpace = headers.indexOf(StringDecoder.decode(""), 0);
		int indexOfsecondSpace = headers.indexOf(StringDecoder.decode(""), indexOfSpace + 1);
		String codeText = headers.substring(indexOfSpace + 1, indexOfsecondSpace);
		// Save the code text
		headerMap.put(StringDecoder.decode(""), codeText);
		int newLine = headers.indexOf("\r\n", indexOfsecondSpace);
		newLine += 2;
		int lastNewLine = newLine;
		while ((lastNewLine + 2 != headers.length()) && headers.substring(newLine).contains(StringDecoder.decode(""))) {
			/* Now we parse key, value pairs until the end of the headers */
			int colon = headers.indexOf(StringDecoder.decode(""), newLine);
			String key = headers.substring(newLine, colon);
			newLine = headers.indexOf("\r\n", colon + 2);
			String value = headers.substring(colon + 2, newLine);
			newLine += 2;
			headerMap.put(key, value);
			lastNewLine = newLine;
		}
		return headerMap;
	}
}
