/*
 * Reads an XML file into XmlConfigDocument and prints what getDeeperXml returns for an empty name
 * with the flag set; nothing is asserted, so the test fails only on an exception.
 */
package com.velronia.commons.util.xml;

import java.io.File;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class XmlFileBaseTest extends TestCase {

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testDeeperXml() {        
        File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));        
        XmlConfigDocument configDoc = new XmlConfigDocument();        
        configDoc.readConfigFile(file);

        String s = configDoc.getDeeperXml("", true);
        System.out.println(s);
    }

}
