/*
 * Builds a text dump of every live JVM thread through ThreadMXBean. Each thread's quoted name, its
 * state and each stack frame go on their own CRLF-separated lines, and a blank line follows each
 * thread.
 */
package com.velronia.commons.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import unnamed.StringDecoder;

public class ThreadDump {
	private static final String LINE_BREAK = "\r\n"; //$NON-NLS-1$

	public static String dumpAllThreads() {
		StringBuffer sb = new StringBuffer();
		
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();

		// The depth argument keeps at most 10000 stack frames per thread, so deeper stacks are cut
		// off.
		ThreadInfo[] a = bean.getThreadInfo(bean.getAllThreadIds(), 10000);
		for (ThreadInfo ti : a) {
			sb.append('\"').append(ti.getThreadName()).append(StringDecoder.decode(""));//$NON-NLS-1$
			final Thread.State state = ti.getThreadState();
			sb.append(LINE_BREAK).append(StringDecoder.decode("")).append(state);//$NON-NLS-1$
			final StackTraceElement[] stackTraceElements = ti.getStackTrace();
			for (final StackTraceElement stackTraceElement : stackTraceElements) {
				sb.append(LINE_BREAK).append(StringDecoder.decode("")).append(stackTraceElement); //$NON-NLS-1$
			}
			sb.append(LINE_BREAK).append(LINE_BREAK);
		}
		return sb.toString();
	}
}
