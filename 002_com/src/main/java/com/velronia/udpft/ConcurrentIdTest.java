/*
 * Checks that FileLocator.save returns distinct ids when called from many threads at once.
 * Seventeen threads each save the same FileInfo through the singleton, fail if the returned id is
 * already in a shared set, and then add it. The test method sleeps 20 seconds to give the threads
 * time to run, since JUnit does not wait for threads it did not start.
 */
package com.velronia.udpft;

import java.util.HashSet;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import com.velronia.commons.util.FileUtils;

public class ConcurrentIdTest {

    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testUniqueIds () {

        final FileInfo entry = new FileInfo();
        final HashSet <Integer> ids = new HashSet <Integer> ();

        // The singleton is fetched once on this thread before any worker calls getInstance.
        FileLocator.getInstance();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int id = FileLocator.getInstance().save(entry);
                Assert.assertFalse (ids.contains(id));
                ids.add(id);
            }
        };

        new Thread(r).start();
        new Thread(r).start();
        new Thread(r).start();

        new Thread(r).start();
        new Thread(r).start();
        new Thread(r).start();

        new Thread(r).start();
        new Thread(r).start();
        new Thread(r).start();

        new Thread(r).start();
        new Thread(r).start();
        new Thread(r).start();

        new Thread(r).start();
        new Thread(r).start();
        new Thread(r).start();

        new Thread(r).start();
        new Thread(r).start();


        FileUtils.sleepMillis(20000);
    }
}
