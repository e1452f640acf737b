/*
 * Runs one end-to-end scenario against the shared CifsManager made from the default config path,
 * so it needs that file in the working directory and rewrites it through addMapping, save and
 * removeMapping. It checks a preloaded mapping's fields and mount arguments, adds and saves a
 * second mapping, reloads, runs the mount command for real and prints its outcome, then removes
 * the added mapping.
 */
package com.velronia.commons.cifs;

import com.velronia.commons.util.FileUtil2;

import junit.framework.TestCase;

public class CifsManagerTest extends TestCase {

    public void testCifsManager() {

	CifsManager.getInstance(null);
	CifsManager instance = CifsManager.requireInstance();

	CifsMapping m;
	assertNotNull(m = instance.findByName(unnamed.M.B("")));
	assertEquals(m.getActualCommand(), unnamed.M.B(""));
	assertEquals(m.getFriendlyName(), unnamed.M.B(""));
	assertEquals(m.getHostName(), unnamed.M.B(""));
	assertEquals(m.getMountToPath(), unnamed.M.B(""));
	assertEquals(m.getUserID(), unnamed.M.B(""));
	assertEquals(m.getPassword(), "");

	String[] s;
	assertNotNull(s = instance.getMountArgs(unnamed.M.B("")));
	// Two tokens can only come from a tokenized actual command, since every per-platform builder
	// yields at least three.
	assertEquals(2, s.length);
	assertEquals(unnamed.M.B(""), s[0]);
	assertEquals(unnamed.M.B(""), s[1]);

	instance.addMapping(unnamed.M.B(""), unnamed.M.B(""), unnamed.M.B(""), unnamed.M.B(""), unnamed.M.B(""));
	CifsMapping m1 = instance.findByName(unnamed.M.B(""));
	assertNotNull(m1);
	m1.setFileSystemType(unnamed.M.B(""));
	instance.save();
	instance.reload();

	// m1 still refers to the object made before reload, which filled the list with new objects, so
	// these checks read that earlier object.
	assertEquals(m1.getFriendlyName(), unnamed.M.B(""));
	assertEquals(m1.getHostName(), unnamed.M.B(""));
	assertEquals(m1.getMountToPath(), unnamed.M.B(""));
	assertEquals(m1.getUserID(), unnamed.M.B(""));
	assertEquals(m1.getPassword(), unnamed.M.B(""));
	assertEquals(m1.getFileSystemType(), unnamed.M.B(""));
	String s1 = FileUtil2.joinArray((s = instance.getMountArgs(unnamed.M.B(""))), unnamed.M.B(""));
	assertEquals(unnamed.M.B(""), s1);

	StringBuffer so = new StringBuffer();
	StringBuffer se = new StringBuffer();
	// The outcome is printed, not asserted, because the exit code depends on the host.
	int i = instance.executeMount(unnamed.M.B(""), so, se, new StringBuffer());
	System.out.println(unnamed.M.B("") + i);
	System.out.println(unnamed.M.B("") + so.toString());
	System.out.println(unnamed.M.B("") + se.toString());
	// false skips the getArgs command, so only the list and the file change.
	assertTrue(instance.removeMapping(unnamed.M.B(""), false));
	assertNull(m1 = instance.findByName(unnamed.M.B("")));
    }

    /**
     * {@inheritDoc}
     * 
     * @see junit.framework.TestCase#setUp()
     */
    @Override
    protected void setUp() throws Exception {
	super.setUp();
    }

    /**
     * {@inheritDoc}
     * 
     * @see junit.framework.TestCase#tearDown()
     */
    @Override
    protected void tearDown() throws Exception {
	super.tearDown();

    }

}
