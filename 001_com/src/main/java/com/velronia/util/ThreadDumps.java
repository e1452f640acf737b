/*
 * Builds a text dump of every live thread in the JVM from ThreadMXBean. For each ThreadInfo it
 * appends the quoted thread name, then the state on the next line, then one line per stack frame.
 * Every line break is CRLF, and each thread ends with a blank line.
 */
package com.velronia.util;

import unnamed.StringDecoder;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Builds a thread dump of the running Java application
 */
public class ThreadDumps {
    private final static String NEWLINE = "\r\n";
    
	/**
	 * Obtain a thread dump for all threads running in the current VM
	 */
    public static String dumpAllThreads() {
        StringBuffer threadDump = new StringBuffer();
        
		ThreadMXBean mbean = ManagementFactory.getThreadMXBean();
        // The second argument caps each captured stack at 10000 frames.
        ThreadInfo[] infos = mbean.getThreadInfo(mbean.getAllThreadIds(),10000);
        for (ThreadInfo info : infos) {
            threadDump.append('"');
            threadDump.append(info.getThreadName());
            threadDump.append(StringDecoder.decode(""));
            
            Thread.State state = info.getThreadState();
            threadDump.append(NEWLINE).append(StringDecoder.decode("")).append(state);
            
            for (StackTraceElement stackTraceElement : info.getStackTrace()) {
                threadDump.append(NEWLINE).append(StringDecoder.decode("")).append(stackTraceElement);
            }
            threadDump.append(NEWLINE).append(NEWLINE);
        }
        return threadDump.toString();
    }
}
