package com.velronia.commons.integration.synaman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Stand-in for the mail server's integration library: hands a stored message to this program's connector
 * in the form the connector reads, and takes back its answer.
 */
public class SynamanClient {

	/**
	 * Posts the message: the request (sender's address and IP, recipients) as modified UTF-8, the size as a long,
	 * then the message. The answer's ReturnCode 1 brings the changed message back (size, then content), 2 leaves it
	 * as it was.
	 */
	public CommResult submit(String url, File message, String sender, String senderIp, List<String> recipients) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-type", "application/octet-stream");
			try (DataOutputStream out = new DataOutputStream(connection.getOutputStream());
					InputStream in = new FileInputStream(message)) {
				out.writeUTF(request(sender, senderIp, recipients));
				out.writeLong(message.length());
				in.transferTo(out);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return new CommResult(CommResult.CommResultState.ERROR, null, connection.getResponseMessage());
			}
			try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
				String answer = in.readUTF();
				if (answer.contains("<ReturnCode>2</ReturnCode>")) {
					return new CommResult(CommResult.CommResultState.NOT_MODIFIED, null, answer);
				}
				if (!answer.contains("<ReturnCode>1</ReturnCode>")) {
					return new CommResult(CommResult.CommResultState.ERROR, null, answer);
				}
				long size = in.readLong();
				File changed = File.createTempFile("message", ".eml");
				try (OutputStream out = new FileOutputStream(changed)) {
					byte[] buffer = new byte[8192];
					for (long left = size; left > 0;) {
						int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
						if (n < 0) {
							throw new IOException("the answer ends " + left + " bytes short");
						}
						out.write(buffer, 0, n);
						left -= n;
					}
				}
				return new CommResult(CommResult.CommResultState.MODIFIED, changed, answer);
			}
		} catch (IOException e) {
			return new CommResult(CommResult.CommResultState.ERROR, null, e.getMessage());
		}
	}

	private static String request(String sender, String senderIp, List<String> recipients) {
		StringBuilder xml = new StringBuilder("<Request>");
		element(xml, "SenderIP", senderIp);
		element(xml, "Sender", sender);
		xml.append("<Recipients>");
		if (recipients != null) {
			for (String recipient : recipients) {
				element(xml, "Recipient", recipient);
			}
		}
		return xml.append("</Recipients></Request>").toString();
	}

	private static void element(StringBuilder xml, String name, String value) {
		if (value != null) {
			xml.append('<').append(name).append('>')
					.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(name).append('>');
		}
	}
}
