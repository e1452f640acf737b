/*
 * Starts DeliveryWorker listeners on one port to check that a second listener fails and reports an
 * error, and that stop frees the port.
 */
package com.velronia.commons.util.net.smtp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.velronia.commons.util.net.smtp.s.ConsoleMailHandler;

/**
 * The SMTP listener that MailScanner.startWorkers starts: it listens on its port, tells the mail handler when the
 * port can't be had, and gives the port back when stopped. (Its accept loop stops at a hidden property name.)
 */
public class DeliveryWorkerTest {

	@Test
	public void listensReportsABusyPortAndFreesItWhenStopped() throws Exception {
		int port;
		// Port 0 gets a free port from the OS, and the socket is closed at once so the worker can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		final List<String> errors = new ArrayList<String>();
		// The handler keeps every reported error, so the test can count them.
		ConsoleMailHandler handler = new ConsoleMailHandler() {
			@Override
			public void reportError(String message) {
				errors.add(message);
			}
		};
		DeliveryWorker first = new DeliveryWorker();
		assertTrue(first.start(port, null, handler));
		// The first worker still holds the port, so this start returns false and reports exactly
		// one error through the handler.
		assertFalse(new DeliveryWorker().start(port, null, handler));
		assertEquals(1, errors.size());

		// Once the first worker is stopped, the port binds again, and that start adds no further
		// error.
		assertTrue(first.stop());
		DeliveryWorker again = new DeliveryWorker();
		assertTrue(again.start(port, null, handler));
		again.stop();
		assertEquals(1, errors.size());
	}
}
