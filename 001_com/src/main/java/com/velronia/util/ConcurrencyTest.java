/*
 * Exercises one shared Counter from many threads at once. runTests seeds the counter with two
 * entries and starts a worker that calls step until isDone is true. It then starts two checker
 * threads, each walking 10000 random strings and adding every string that checkItem reports
 * absent. Eleven more workers start after delays from 5 to 60 seconds. A printer thread reports
 * the counter snapshot and the add count every 1.5 seconds.
 */
package com.velronia.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ConcurrencyTest extends TestCase {
    /**
     * Counts the adds made by both checker threads; the printer thread reads it for each report.
     */
    int count = 0;

    /**
     * The thread walks the list in order and sleeps 15 ms between the check and the add, which
     * gives the other checker time to see the same string as absent.
     */
    private void checkAll(final Counter<String> counter, final List<String> items) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Iterator<String> iterator = items.iterator();
                while (iterator.hasNext()) {
                    String value = iterator.next();
                    if (!checkItem(counter, value)) {
                        FileUtil.sleep(15);
                        counter.add(value);
                        ++count;
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Returns a new list of count strings, each from FileUtil.randomString(10).
     */
    private List<String> randomStrings(int count) {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            strings.add(FileUtil.randomString(10));
        }
        return strings;
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    /**
     * Prints 130 reports 1.5 seconds apart, so the printer runs for about 195 seconds; each report
     * joins the loop index, the counter snapshot and the add count with decoded separators.
     */
    private void runPrinter(final Counter<String> counter) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 130; i++) {
                    FileUtil.sleep(1500);
                    System.out.println(new StringBuilder(String.valueOf(i)).append(StringDecoder.decode(""))
                            .append(counter.snapshot()).append(StringDecoder.decode("")).append(count).toString());
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Each worker sleeps delay milliseconds, then calls step in a loop with no pause until isDone
     * returns true.
     */
    private void startWorker(final Counter<String> counter, final int delay) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FileUtil.sleep(delay);
                while (!counter.isDone()) {
                    counter.step();
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * The first worker starts before the checkers, so adds overlap with step from the beginning,
     * while the delayed workers join one by one over the first minute.
     */
    public void runTests() {
        Counter<String> counter = new Counter<String>();
        counter.add(StringDecoder.decode(""));
        counter.add(StringDecoder.decode(""));
        startWorker(counter, 0);
        List<String> strings = randomStrings(10000);
        List<String> strings2 = randomStrings(10000);
        checkAll(counter, strings);
        checkAll(counter, strings2);
        startWorker(counter, 5000);
        startWorker(counter, 15000);
        startWorker(counter, 20000);
        startWorker(counter, 25000);
        startWorker(counter, 30000);
        startWorker(counter, 35000);
        startWorker(counter, 40000);
        startWorker(counter, 45000);
        startWorker(counter, 50000);
        startWorker(counter, 55000);
        startWorker(counter, 60000);
        runPrinter(counter);
        FileUtil.awaitCompletion();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Any Throwable from contains is printed with class name, message and stack trace and then
     * counted as absent, so the calling checker adds the key anyway.
     */
    private boolean checkItem(Counter<String> counter, String key) {
        try {
            return counter.contains(key);
        } catch (Throwable e) {
            System.err.println(new StringBuilder(StringDecoder.decode(""))
                    .append(e.getClass().getName()).append(StringDecoder.decode("")).append(e.getMessage())
                    .toString());
            e.printStackTrace();
            return false;
        }
    }
}
