/*
 * Builds file name filters from LdapSettings, each from a pattern and an int level, and asserts
 * which names their accept method takes for given parent directories. The first part works under
 * one parent holding three subdirectories it makes itself, then deletes them. The second part
 * makes nested directories with mkdirs and also checks a filter built with createDefaultFilter.
 */
package com.velronia.commons.util;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Tests file filter.
 */
public class FileFilterTest extends TestCase {

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  public void testFilter() {
    // Three subdirectories are made under this parent; mkdir results are ignored, so directories
    // left from an earlier run do not stop the test.
    File parent = new File(StringDecoder.decode(""));//$NON-NLS-1$

    File a = new File(parent, StringDecoder.decode(""));//$NON-NLS-1$
    a.mkdir();
    File b = new File(parent, StringDecoder.decode(""));//$NON-NLS-1$
    b.mkdir();
    File c = new File(parent, StringDecoder.decode(""));//$NON-NLS-1$
    c.mkdir();

    // One LdapSettings instance serves every filter below; each createFilter call replaces f, so
    // each block checks only its own filter.
    LdapSettings s = new LdapSettings();

    // Test 0
    FileNameFilter f = s.createFilter(StringDecoder.decode(""), 3);//$NON-NLS-1$
    assertFalse(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertFalse(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$

    // Test 1
    f = s.createFilter(StringDecoder.decode(""), 3);//$NON-NLS-1$
    assertTrue(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertFalse(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertFalse(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$

    // Test 2
    f = s.createFilter(StringDecoder.decode(""), 3);//$NON-NLS-1$
    assertTrue(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$

    assertTrue(!f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(!f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(!f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$

    assertTrue(!f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    // Here the parent argument is subdirectory b rather than the common parent.
    assertTrue(f.accept(b, StringDecoder.decode("")));//$NON-NLS-1$

    // Test 3
    f = s.createFilter(StringDecoder.decode(""), 2);//$NON-NLS-1$

    assertTrue(!f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(!f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(!f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$

    assertTrue(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    // The parent is subdirectory a, and the name is a literal rather than a decoded string.
    assertTrue(f.accept(a, ""));

    // Test 4
    f = s.createFilter(StringDecoder.decode(""), 3);//$NON-NLS-1$
    assertTrue(f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(!f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(!f.accept(parent, StringDecoder.decode("")));//$NON-NLS-1$
    // A second filter with level 2 is built and queried inline, beside the level 3 filter of Test
    // 4.
    assertFalse(s.createFilter(StringDecoder.decode(""), 2).accept(parent, StringDecoder.decode("")));//$NON-NLS-1$

    // The three subdirectories are removed before Test 5, which uses a different parent.
    FileUtil.deleteRecursively(a);
    FileUtil.deleteRecursively(b);
    FileUtil.deleteRecursively(c);

    // Test 5
    File p = new File(StringDecoder.decode(""));//$NON-NLS-1$
    // mkdirs also creates any missing parent directories, so each nested path is made in one call.
    new File(StringDecoder.decode("")).mkdirs();//$NON-NLS-1$
    new File(StringDecoder.decode("")).mkdirs();//$NON-NLS-1$
    new File(StringDecoder.decode("")).mkdirs();//$NON-NLS-1$

    f = s.createFilter(StringDecoder.decode(""), 2);//$NON-NLS-1$

    assertFalse(f.accept(p, StringDecoder.decode("")));//$NON-NLS-1$
    assertFalse(f.accept(p, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(f.accept(p, StringDecoder.decode("")));//$NON-NLS-1$

    // Filter created without a level argument
    f = s.createDefaultFilter(StringDecoder.decode(""));//$NON-NLS-1$

    assertFalse(f.accept(p, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(f.accept(p, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(f.accept(p, StringDecoder.decode("")));//$NON-NLS-1$

    f = s.createFilter(StringDecoder.decode(""), 1);//$NON-NLS-1$

    assertFalse(f.accept(p, StringDecoder.decode("")));//$NON-NLS-1$
    assertTrue(f.accept(p, StringDecoder.decode("")));//$NON-NLS-1$

  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }
}
