/*
 * Feeds hand-built multipart bodies to ServletUploader through a proxied HttpServletRequest whose
 * input stream reads from a byte array. One test parses a single file part and writes it out, one
 * sets a size limit below the body length, and one ties the parse to a session whose
 * FileUploadStatus sits in the shared UploadProgressRegistry. That last test checks the progress,
 * and that cancelling blocks a second parse.
 */
package com.velronia.commons.fileupload;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServletUploaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static HttpServletRequest request(String contentType, byte[] body) {
		return request(contentType, body, null);
	}

	private static HttpServletRequest request(String contentType, byte[] body, HttpSession session) {
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		// Reads the body one byte at a time; isFinished becomes true once every byte is consumed,
		// and no read listener is supported.
		ServletInputStream stream = new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public boolean isFinished() {
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener l) {
			}
		};
		return (HttpServletRequest) Proxy.newProxyInstance(ServletUploaderTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					// Only these methods answer; any other int method returns -1 and everything
					// else null, so a method with another primitive result would throw when
					// unboxing.
					switch (m.getName()) {
					case "getContentType": return contentType;
					case "getContentLength": return body.length;
					case "getMethod": return "POST";
					case "getInputStream": return stream;
					case "getSession": return session;
					default: return m.getReturnType() == int.class ? -1 : null;
					}
				});
	}

	/** The uploaded file of a multipart request is read into an item that writes it where the handler asks. */
	@Test
	public void parsesTheUploadedFileAndWritesIt() throws Exception {
		// ISO-8859-1 maps each character to one byte, so the seven-byte PAYLOAD arrives unchanged;
		// the boundary b matches the content type.
		String body = "--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"new.jar\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nPAYLOAD\r\n--b--\r\n";
		List<FileItem> items = new ServletUploader().parseRequest(
				request("multipart/form-data; boundary=b", body.getBytes(StandardCharsets.ISO_8859_1)), 1024, -1,
				tmp.getRoot().getPath());
		assertEquals(1, items.size());
		assertEquals("new.jar", items.get(0).getName());
		File out = new File(tmp.getRoot(), "out.jar");
		items.get(0).write(out);
		assertEquals("PAYLOAD", new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1));
	}

	/** A request larger than the limit is refused with the uploader's own exception. */
	@Test(expected = FileUploadException.class)
	public void refusesARequestOverTheLimit() throws Exception {
		byte[] big = ("--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a\"\r\n\r\n" + "x".repeat(100)
				+ "\r\n--b--\r\n").getBytes(StandardCharsets.ISO_8859_1);
		// The limit of 10 bytes is far below a body of more than 100 bytes, so the parse is
		// refused.
		new ServletUploader().parseRequest(request("multipart/form-data; boundary=b", big), 1024, 10,
				tmp.getRoot().getPath());
	}

	/** The upload status of the session follows the parse (file name, bytes read), and its cancel aborts it. */
	@Test
	public void theSessionsUploadStatusFollowsTheParseAndItsCancelAbortsIt() throws Exception {
		byte[] body = ("--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n\r\n" + "x".repeat(5000)
				+ "\r\n--b--\r\n").getBytes(StandardCharsets.ISO_8859_1);
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpSession.class }, (p, m, a) -> m.getName().equals("getId") ? "up1" : null);
		FileUploadStatus status = new FileUploadStatus(false);
		status.setSessionId("up1");
		// The total is the whole body length, so reading all of it brings the percentage to
		// exactly 100.
		status.setTotalBytes(body.length);
		UploadProgressRegistry.getInstance().add(status);
		try {
			new ServletUploader().parseRequest(request("multipart/form-data; boundary=b", body, session));
			assertEquals("a.txt", status.getFileName());
			assertEquals(100.0, status.getPercent(), 0.001);

			// Cancelling the registered status makes the next parse for the same session abort,
			// naming the file it was reading.
			status.cancel();
			try {
				new ServletUploader().parseRequest(request("multipart/form-data; boundary=b", body, session));
				fail("a cancelled upload must not be read");
			} catch (MultipartUtils.UploadAbortedException expected) {
				assertEquals("a.txt", expected.getMessage());
			}
		} finally {
			// Removed in finally so that the shared registry does not carry this session into
			// other tests.
			UploadProgressRegistry.getInstance().remove("up1");
		}
	}
}
