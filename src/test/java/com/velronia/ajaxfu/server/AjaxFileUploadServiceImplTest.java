/*
 * Registers one upload status in the shared UploadProgressRegistry under a session id, then calls
 * the service as callers from two sessions would. It checks that only the owning session's calls
 * change the status, and that an empty status comes back once the registry holds none.
 */
package com.velronia.ajaxfu.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import com.velronia.ajaxfu.client.UploadingFileStatus;
import com.velronia.commons.fileupload.FileUploadStatus;
import com.velronia.commons.fileupload.UploadProgressRegistry;

/** The upload page's service ("fileupload"): the comment and the abort reach the upload of the caller's session. */
public class AjaxFileUploadServiceImplTest {

	/**
	 * Every other method returns null, so only methods with object results may be called on these
	 * proxies; a method with a primitive result would throw when unboxing.
	 */
	private static Object proxy(Class<?> type, String method, Object answer) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getName().equals(method) ? answer : null);
	}

	/** The service as the RPC request reaches it: the caller's request set for the thread, as doPost does. */
	private static AjaxFileUploadServiceImpl serviceFor(String sessionId) {
		HttpSession session = (HttpSession) proxy(HttpSession.class, "getId", sessionId);
		HttpServletRequest request = (HttpServletRequest) proxy(HttpServletRequest.class, "getSession", session);
		return new AjaxFileUploadServiceImpl() {
			{
				// The instance initializer replaces the thread-local before any call, so every
				// request lookup on this thread sees the proxy.
				perThreadRequest = ThreadLocal.withInitial(() -> request);
			}
		};
	}

	@Test
	public void commentAndAbortReachTheSessionsUpload() {
		FileUploadStatus status = new FileUploadStatus(false);
		status.setSessionId("fu1");
		status.setFileName("a.txt");
		UploadProgressRegistry.getInstance().add(status);

		serviceFor("other").abortUploads("", "", "f");
		assertFalse(status.isCanceled());
		AjaxFileUploadServiceImpl service = serviceFor("fu1");
		service.setFileComment(Collections.singletonList("a.txt"), "from the page");
		assertEquals("from the page", status.getComment());
		service.abortUploads("", "", "f");
		assertTrue(status.isCanceled());
		// Removed so that the shared registry holds nothing for the call below or for other tests.
		UploadProgressRegistry.getInstance().remove("fu1");

		UploadingFileStatus none = service.getUploadingFileStatus();
		assertEquals("", none.getFileName());
		assertEquals(0.0, none.getPercentDone(), 0.0);
	}
}
