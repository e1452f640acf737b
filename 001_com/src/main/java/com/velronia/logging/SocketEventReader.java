/*
 * Reads serialized log4j events from one socket connection and replays each into a logger
 * repository as if it had been logged locally. The constructor opens an object stream that
 * resolves only classes on a fixed accept list. run loops reading events until the stream ends or
 * fails, logs how it ended, and closes the stream.
 */
package com.velronia.logging;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;

import unnamed.StringDecoder;

public class SocketEventReader implements Runnable {

	/**
	 * Exact binary class names the stream may resolve. Any other class in the incoming data stops
	 * deserialization with InvalidClassException, so array types must be listed in their bracket
	 * form.
	 */
	private static final Set<String> ACCEPTED_CLASSES = new HashSet<String>(Arrays.asList(
			"org.apache.log4j.spi.LoggingEvent",
			"org.apache.log4j.spi.LocationInfo",
			"org.apache.log4j.spi.ThrowableInformation",
			"org.apache.log4j.Level",
			"org.apache.log4j.Priority",
			"com.velronia.commons.util.logging.PerformanceInfo",
			"java.util.Hashtable",
			"java.lang.String",
			"[Ljava.lang.String;",
			"java.lang.Number",
			"java.lang.Integer",
			"java.lang.Long",
			"java.lang.Short",
			"java.lang.Byte",
			"java.lang.Double",
			"java.lang.Float",
			"java.lang.Boolean",
			"java.lang.Character"));

	ObjectInputStream input;
	Socket socket;
	LoggerRepository repository;

	public SocketEventReader(Socket socket, LoggerRepository hierarchy) {
		this.socket = socket;
		repository = hierarchy;
		try {
			// Creating the ObjectInputStream reads the stream header, so construction waits for
			// the client. If this fails, the error is logged and input stays null. run then fails
			// on its first read and ends in its general catch.
			input = createEventStream(new BufferedInputStream(socket.getInputStream()));
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + socket.toString() + e);
		}
	}

	private static ObjectInputStream createEventStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// The check compares desc.getName(), so allowing another type in events means
				// adding its exact name here.
				if (!ACCEPTED_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Class not accepted in logging stream");
				}
				return super.resolveClass(desc);
			}
		};
	}

	@Override
	public void run() {
		LoggingEvent event;
		try {
			while (true) {
				// An accepted object that is not a LoggingEvent throws ClassCastException, which
				// ends the loop through the general catch.
				event = (LoggingEvent) input.readObject();
				Logger logger = repository.getLogger(event.getLoggerName());

				// Events below the local logger's effective level are dropped, so the server's own
				// level settings filter what clients send.
				if (event.getLevel().isGreaterOrEqual(logger.getEffectiveLevel())) {
					logger.callAppenders(event);
				}
			}
		} catch (EOFException e) {
			// End of stream and socket errors end the loop with a single log entry. Other I/O
			// errors also log the exception, and anything else logs it with its stack.
			LoggingFW.log(30000, this, StringDecoder.decode("")); //$NON-NLS-1$
		} catch (SocketException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("")); //$NON-NLS-1$
		} catch (IOException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + e); //$NON-NLS-1$
			LoggingFW.log(30000, this, StringDecoder.decode("")); //$NON-NLS-1$
		} catch (Exception e) {
			LoggingFW.logException(30000, this, StringDecoder.decode(""), e); //$NON-NLS-1$
		}

		// Reached after any ending of the loop, since every Exception is caught above. A failure
		// to close, including a null input, is only logged.
		try {
			input.close();
		} catch (Exception e) {
			LoggingFW.logException(30000, this, StringDecoder.decode(""), e); //$NON-NLS-1$
		}
	}
}
