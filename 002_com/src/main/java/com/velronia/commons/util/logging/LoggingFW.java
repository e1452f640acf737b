/*
 * Routes every log call to a log4j logger chosen from its source object and converts the int level
 * to a log4j Level. The many alias methods all end in the same log or isDebugEnabled call. The
 * perf method times nested blocks with a per-thread stack of PerformanceInfo records, stamping
 * each with a global serial number. It sends each record to one performance logger at entry and
 * again at exit. Viewers and remote listeners receive those records only after they are attached
 * as appenders through the two set-up methods.
 */
package com.velronia.commons.util.logging;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The program's logging front end on log4j: each message goes to the logger named after its source
 * (the class of an object, or a tag string), at a log4j level given as its int value
 * (10000 debug, 20000 info, 30000 warn, 40000 error, 50000 fatal).
 */
public class LoggingFW {

	// the records go to the logger that a remote viewer re-posts them to (CustomSocketAppender)
	private static final Logger perfLogger = Logger.getLogger(new RemoteLogger().getName());
	/**
	 * Shared by all threads, so serial numbers stay unique when threads enter blocks at the same
	 * time; the first record gets 1 because incrementAndGet runs before use.
	 */
	private static final AtomicLong perfSerial = new AtomicLong();
	/**
	 * Each thread has its own stack, so perf(0) in one thread never closes a block opened in
	 * another.
	 */
	private static final ThreadLocal<Deque<PerformanceInfo>> perfStack = ThreadLocal.withInitial(ArrayDeque::new);

	/** For callers that reach the static members through an object. */
	public static final LoggingFW instance = new LoggingFW();

	private LoggingFW() {
	}

	/**
	 * Chooses the logger: null or an empty string gives the root logger, a Class or a non-empty
	 * string gives the logger of that name, and any other object gives the logger of its runtime
	 * class.
	 */
	static Logger loggerFor(Object source) {
		if (source == null)
			return Logger.getRootLogger();
		if (source instanceof Class)
			return Logger.getLogger((Class<?>) source);
		if (source instanceof String)
			return ((String) source).isEmpty() ? Logger.getRootLogger() : Logger.getLogger((String) source);
		return Logger.getLogger(source.getClass());
	}

	public static void log(int level, Object source, String message) {
		log(level, source, message, null);
	}

	public static void log(int level, Object source, String message, Throwable t) {
		// Level.toLevel falls back to INFO for an int that is not a log4j level value, so 25000
		// logs at INFO; t may be null, and then no stack trace is printed.
		loggerFor(source).log(Level.toLevel(level, Level.INFO), message, t);
	}

	public static boolean isDebugEnabled(Object source) {
		return loggerFor(source).isDebugEnabled();
	}

	/** Flushes and closes every appender; logging is off afterwards. */
	public static void terminate() {
		LogManager.shutdown();
	}

	// The names the callers of the other part use for log(), isDebugEnabled() and terminate()

	public static void logMessage(int level, Object source, String message) {
		log(level, source, message, null);
	}

	public static void logException(int level, Object source, String message, Throwable t) {
		log(level, source, message, t);
	}

	public static void logError(int level, Object source, String message, Throwable t) {
		log(level, source, message, t);
	}

	public static void logWithException(int level, Object source, String message, Throwable t) {
		log(level, source, message, t);
	}

	public static void logWithCause(int level, Object source, String message, Throwable t) {
		log(level, source, message, t);
	}

	public static void logWithTrace(int level, Object source, String message, Throwable t) {
		log(level, source, message, t);
	}

	public static void logThrowable(int level, Object source, String message, Throwable t) {
		log(level, source, message, t);
	}

	/**
	 * isEnabled, isLoggable and isTraceEnabled all answer with the DEBUG check, so all three are
	 * true or false together for a given source.
	 */
	public static boolean isEnabled(Object source) {
		return isDebugEnabled(source);
	}

	public static boolean isLoggable(Object source) {
		return isDebugEnabled(source);
	}

	public static boolean isTraceEnabled(Object source) {
		return isDebugEnabled(source);
	}

	public static void close() {
		terminate();
	}

	/**
	 * Times nested blocks: perf(1, ...) enters a block, perf(0, ...) leaves the innermost one of this thread;
	 * the record is logged at both ends to the performance logger (a viewer, or a remote viewer over a socket).
	 */
	public static void perf(int enter, Object source, String message) {
		Deque<PerformanceInfo> stack = perfStack.get();
		// The class name is "" for a null source, the string itself for a String, and otherwise
		// the runtime class name of the object.
		String className = source == null ? "" : source instanceof String ? (String) source : source.getClass().getName();
		if (enter != 0) {
			// The stack size before the push is the record's depth: an outermost block gets 0, and
			// a block opened inside it gets 1.
			PerformanceInfo record = new PerformanceInfo(stack.size(), perfSerial.incrementAndGet());
			record.begin(className, message);
			record.setThreadName(Thread.currentThread().getName());
			stack.push(record);
			// Logged on entry while exitTime is still -1, so this first record shows no elapsed
			// time.
			perfLogger.info(record);
		} else if (!stack.isEmpty()) {
			PerformanceInfo record = stack.pop();
			// The leaving class and message may differ from the entering ones; both pairs are kept
			// on the same record, which is logged a second time.
			record.finish(Thread.currentThread().getName(), className, message);
			perfLogger.info(record);
		}
	}

	/** Shows this JVM's performance records in a viewer. */
	public static void setPerformanceViewer(PerformanceViewer viewer) {
		// Setting INFO on this logger lets the records through whatever level the root logger has.
		perfLogger.setLevel(Level.INFO);
		// Each call adds one more appender, so every viewer registered this way receives each
		// record.
		perfLogger.addAppender(new PerfViewerAppender(viewer));
	}

	/** Sends this JVM's performance records to a viewer listening on host:port. */
	public static void enableRemoteLoggingForPerformance(String host, int port) {
		perfLogger.setLevel(Level.INFO);
		// Like setPerformanceViewer, each call adds a further appender, and remote listeners
		// accumulate in the same way.
		perfLogger.addAppender(new CustomSocketAppender(host, port));
	}
}
