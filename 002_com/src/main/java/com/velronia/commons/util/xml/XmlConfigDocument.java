/*
 * Holds one DOM Document parsed from an XML configuration file or stream, and gives subclasses
 * ways to look up, add and save its elements. readConfigFile opens the file and passes the stream
 * to readConfig, which parses it into the shared document field and records lastError and
 * lastException on failure. Every lookup then searches that field through goDeepAndGetElementNode,
 * a depth-limited, depth-first search by element name. The add methods build new elements in the
 * same document, with optional padding text before them. Saving goes through XmlSerializer or a
 * JAXP Transformer, and the backup variants move the existing file aside first, then delete the
 * copy or restore it afterwards.
 */
package com.velronia.commons.util.xml;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.commons.util.fileio.FileOperations;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Implements ErrorListener so the transformers in savePretty report warnings and errors to the
 * log; the three listener methods only log and never rethrow.
 */
public class XmlConfigDocument implements ErrorListener {
    /**
     * Message of the most recent failure in readConfig; a later successful read does not clear it.
     */
    protected String lastError;
    /**
     * When false, readConfig turns off the external DTD loading feature; it must be set through
     * setAllowExternalDtd before reading to have any effect.
     */
    protected boolean allowExternalDtd = false;
    
    /**
     * Shared result returned by the lookups when no node or text is found, and put in place of
     * null values by the add methods.
     */
    private static final String emptyText = "";
    
    /**
     * Falls back to defaultValue when the text found under node for path is null or trims to
     * nothing; otherwise the untrimmed text is returned.
     */
    protected String getEmbeddedNodeValue(Node node, String path, String defaultValue) {
        String t;
        if ((t = getEmbeddedNodeValue(node, path)) == null || t.trim().length() == 0) {
            return defaultValue;
        } else {
            return t;
        }
    }
    
    /**
     * Long.parseLong does no trimming, so any text it rejects, including a value with surrounding
     * spaces, gives defaultValue widened from int; for example "42" gives 42, while " 42" gives
     * the default.
     */
    protected long getEmbeddedNodeValueLong(Node node, String path, int defaultValue) {
        try {
            return Long.parseLong(getEmbeddedNodeValue(node, path));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
    
    
    /**
     * Last exception encountered in the processing
     */
    protected Throwable lastException;

    /**
     * A reference to Document class of the DOM Parser
     */
    protected Document document;

    public final static String GLOBAL_XML_ENCODING = "";

    private static final String defaultText = "";

    private static final String blankText = "";

    /**
     * Returns the throwable stored by the last failed readConfig; like lastError, it survives
     * later successful reads.
     */
    public Throwable getLastException() {
        return lastException;
    }

    /**
     * Writes the document through XmlSerializer and keeps the old file as a rollback point: an
     * existing file is renamed to a copy, the target is written fresh, and the finally block
     * deletes the copy or puts it back depending on error.
     */
    public boolean saveDocument(String fileName) {
        boolean error = false;
        File origFile, copyFile;
        origFile = new File(fileName);
        // The copy name adds a fixed string and a number from FileUtil2.randomBetween(1000, 10000)
        // to the target name.
        copyFile = new File(fileName + unnamed.M.B("") + FileUtil2.randomBetween(1000, 10000));
        // Only an existing file is moved aside; for a new file the copy never exists, so deleting
        // or renaming it in the finally block does nothing.
        if (origFile.exists()) {
            origFile.renameTo(copyFile);
        }
        
        try {
            File theFile = null;
            theFile = new File(fileName);
            
            // The writer takes its charset name from XmlSerializer's current value before the
            // system property below is applied, so that property cannot change the charset of this
            // file.
            PrintWriter pw = new PrintWriter(theFile, XmlSerializer.getCurrentValue());
            try {
                // Check the System Property
                if (System.getProperty("") != null) {
                    XmlSerializer.setCurrentValue(System.getProperty(""));
                }
                XmlSerializer xs = new XmlSerializer(pw);
                xs.writeNode(document);
            } catch (Exception ex) {
                LoggingFW.log(40000, this, ex.getMessage(), ex);
                error = true;
            }
            pw.close();
            // Runs after the writer is closed and before the finally block, so on a failed
            // serialization the permissions land on a file that is about to be replaced by the
            // copy.
            setFilePermissions(theFile);

            return true;
        } catch (FileNotFoundException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            error = true;
            return false;
        } catch (IOException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            error = true;
            return false;
        } catch (Exception ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            error = true;
            return false;
        } finally {
            // The finally block runs after the return value is chosen; on the failure path it
            // deletes the current file and restores the copy, and on the success path it only
            // removes the copy.
            if (error) {
                origFile.delete();
                copyFile.renameTo(origFile);
            } else {
                copyFile.delete();
            }
        }
    }
    
    /**
     * Finds the first element named rootName within 20 levels below the document element and
     * returns only its direct element children, in document order. Text, comments and deeper
     * descendants are left out. The root element itself is never matched, because the search
     * starts at its children. An unknown name gives an empty list rather than null.
     */
    public List<Node> getChildrenNode(String rootName) {
        List<Node> retList = new ArrayList<Node>();
        Node node;
        if ((node=this.goDeepAndGetElementNode(rootName, 20)) != null) {
            NodeList nl = node.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node childNode = nl.item(i);
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    retList.add(childNode);
                }
            }
        }
        return retList;
    }

    /**
     * Serializes the document in memory; if XmlSerializer fails, the failure is logged and
     * whatever text was written before it is returned. The outer handlers return an empty string.
     */
    public String saveDocumentToString() {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            try {
                XmlSerializer xs = new XmlSerializer(pw);
                xs.writeNode(document);
            } catch (Exception ex) {
                LoggingFW.log(40000, this, ex.getMessage(), ex);
            }
            pw.close();
            // StringWriter.close declares IOException, which is why the outer handlers compile;
            // closing does not discard the text already buffered.
            sw.close();
            return sw.toString();
        } catch (FileNotFoundException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            return "";
        } catch (IOException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            return "";
        } catch (Exception ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            return "";
        }
    }

    /**
     * Return the attribute value for the given node and the attribute name in
     * the 2nd parameter
     * 
     * @param node Node object to start scanning from
     * @param name attribute name
     * @param o Collector for the value.
     * 
     * @return true if a value has been successfully extracted
     */
    public boolean getAttributeValue(Node node, String name, StringBuffer o) {
        // A null node gives false and leaves o untouched.
        if (node == null) {
            return false;
        }
        // The cast expects an element; any other node type throws ClassCastException instead of
        // returning false.
        Element el = (Element) node;
        node = el;
        // hasAttribute tells an absent attribute from an empty one: an attribute that is present
        // but empty returns true and appends nothing.
        if (!el.hasAttribute(name)) {
            return false;
        }
        o.append(el.getAttribute(name));
        return true;
    }

    /**
     * Scan through all the children and traverse down the model tree to find a
     * node name pointed by "path"
     * 
     * @param path is the node name. If there are multiple nodes using the same
     *        path, then the first one found is picked.
     * @return Node, if a node was found pointed by path, otherwise null is
     *         returned.
     *         
     * @see XmlConfigDocument#goDeepAndGetElementNode(Node, String, int)
     */
    protected Node goDeepAndGetElementNode(String path, int depth) {
        // Searches from the document element, so the root's own name never matches; document must
        // already be parsed or created.
        return goDeepAndGetElementNode(document.getDocumentElement(), path, depth);
    }

    /**
     * Pre-order search in child order: each element child is compared by its qualified name, and
     * if it does not match, it is searched with depth minus one before the next sibling, so the
     * first match in document order wins. Depth counts levels below node: with 1 only direct
     * children are compared, with 2 grandchildren too, and 0 or less gives null. For example,
     * depth 10 reaches elements up to ten levels below node.
     */
    protected Node goDeepAndGetElementNode(Node node, String path, int depth) {
        if (node == null) {
            return null;
        }

        if (depth <= 0) {
            return null;
        }

        NodeList nl;
        Node n;

        nl = node.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals(path)) {
                    return n;
                } else {
                    Node n1;
                    if ((n1 = goDeepAndGetElementNode(n, path, depth - 1)) != null) {
                        return n1;
                    }
                }
            }
        }

        return null;
    }

    /**
     * A null name is logged at level 30000 and gives false without touching lastError or
     * lastException.
     */
    protected boolean readConfigFile(String filename) {
        if (filename == null) {
            LoggingFW.log(30000, this, unnamed.M.B(""));
            return false;
        }
        return readConfigFile(new File(filename));
    }

    /**
     * Null is replaced by emptyText before the CDATA section is built; padding 0 means no padding
     * text node is added.
     */
    protected Element addCDATAElementWithValue(Element parent, String name, String value) {
        if (value == null) {
            value = emptyText;
        }
        return addCDATAElementWithValue(parent, name, value, 0);

    }

    /**
     * Goes through the public methods of entry twice, matching names against a fixed prefix. The
     * first pass calls each match with one string argument and prints the part of the name after
     * its first three characters. The second pass calls each match with no arguments and prints
     * that suffix with the result's toString. Each call has its own try, so a failing method, for
     * example one whose argument count does not fit, is printed and the loop goes on.
     */
    protected static void objectToXml(Document doc, Object entry) {
        Method m[] = entry.getClass().getMethods();
        String methodName;
        for (int i = 0; i < m.length; i++) {
            methodName = m[i].getName();
            if (methodName.startsWith(unnamed.M.B(""))) {
                try {
                    @SuppressWarnings("unused")
                    Class<?> param[] = m[i].getParameterTypes();
                    // The single argument passed to every matching method in the first pass.
                    Object obj[] = {unnamed.M.B("")};
                    String suffix = methodName.substring(3);
                    Object o = m[i].invoke(entry, obj);
                    System.out.println(unnamed.M.B("") + suffix);
                } catch (Exception ex) {
                    System.out.println(unnamed.M.B("") + ex.getMessage());
                }
            }
        }

        for (int i = 0; i < m.length; i++) {
            methodName = m[i].getName();
            if (methodName.startsWith(unnamed.M.B(""))) {
                try {
                    // Method.invoke accepts a null argument array as meaning no arguments.
                    Object obj[] = null;
                    String suffix = methodName.substring(3);
                    Object o = m[i].invoke(entry, obj);
                    // A null result makes toString throw, which is caught and printed like any
                    // other failure.
                    String value = o.toString();
                    System.out.println(suffix + unnamed.M.B("") + value);
                } catch (Exception ex) {
                    System.out.println(unnamed.M.B("") + ex.getMessage());
                }
            }
        }
    }

    /**
     * backupOriginal first renames the current file, so saveDocument finds nothing to move aside
     * and writes a fresh file. On success the backup is deleted; on failure it is kept on disk. A
     * null from backupOriginal does not stop the save.
     */
    public boolean saveDocumentWithBackup(String filename) {
        File orig = backupOriginal(filename);
        if (saveDocument(filename)) {
            if (orig != null) {
                orig.delete();
            }
            LoggingFW.log(10000, this, unnamed.M.B("") + filename);
            return true;
        } else {
            LoggingFW.log(10000, this, unnamed.M.B(""));
            return false;
        }
    }

    /**
     * Protected, so only subclasses create instances; document stays null until readConfig or a
     * subclass sets it.
     */
    protected XmlConfigDocument() {
    }

    /**
     * Parses the whole stream into document with a new DocumentBuilderFactory; success replaces
     * the previous document, while failure keeps it and sets lastError and lastException. The
     * stream is not closed here; readConfigFile closes its own.
     */
    protected boolean readConfig(InputStream is) {
        DocumentBuilder db;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // A system property, compared without case against a fixed value, can turn on one more
            // parser feature, but only while allowExternalDtd is false.
            boolean disallowExternalDtd = System.getProperty(unnamed.M.B(""), unnamed.M.B("")).equalsIgnoreCase(unnamed.M.B(""));
            if (!allowExternalDtd && disallowExternalDtd) {
                dbf.setFeature(unnamed.M.B(""), true);
            }
            // External general and parameter entities are turned off whatever allowExternalDtd
            // says; only the DTD loading feature below depends on it.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            if (!allowExternalDtd) {
                // If the factory does not support this feature name, setFeature throws
                // ParserConfigurationException, which the Throwable handler turns into a false
                // result.
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            dbf.setXIncludeAware(false);
            db = dbf.newDocumentBuilder();
            document = db.parse(is);
            return true;
        } catch (SAXParseException ex) {
            String message = ex.getMessage();
            String prefix = "";
            if (message != null && message.toLowerCase().contains(unnamed.M.B(""))) {
                prefix = unnamed.M.B("");
            }
            LoggingFW.log(40000, this, unnamed.M.B("") + prefix + message, ex);
            lastError = ex.getMessage();
            lastException = ex;
        } catch (Throwable ex) {
            LoggingFW.log(40000, this, unnamed.M.B("") + ex.getMessage() , ex);
            lastError = ex.getMessage();
            lastException = ex;
        }
        return false;
    }

    /**
     * Return Document for the parser being used.
     */
    public Document getDocument() {
        // Returns the live DOM, so changes a caller makes appear in later saves.
        return document;
    }

    /**
     * Return an XML document enclosing the children node "name."
     * 
     * @param name Node name
     * @return an XML string
     */
    public String getDeeperXml(String name, boolean addPadding) {
        if (document == null) {
            return emptyText;
        } else {
            // Passes the Document node rather than its root element, so the root element can match
            // here, unlike the searches that start from getDocumentElement.
            return getDeeperXml(document, name, addPadding);
        }
    }

    /**
     * Unpadded form of the two-argument overload; gives null when the transformer fails.
     */
    public String savePretty(Node node) {
        return savePretty(node, false);
    }

    /**
     * Replaces filename with its backup, formed by adding a fixed suffix, only when that backup
     * exists. The current file is deleted first because File.renameTo may not overwrite an
     * existing target; if that delete fails, the method logs and stops, leaving both files as they
     * were.
     */
    protected void restoreLastBackup(String filename) {
        File backup = new File(filename + unnamed.M.B(""));
        File filedest = new File(filename);
        if (backup.exists()) {
            LoggingFW.log(10000, this, unnamed.M.B("") + filename);
            if (filedest.exists()) {
                if (!filedest.delete()) {
                    LoggingFW.log(40000, this, unnamed.M.B(""));
                    return;
                }
            }

            if (backup.renameTo(filedest)) {
                LoggingFW.log(20000, this, unnamed.M.B(""));

            } else {
                LoggingFW.log(40000, this, unnamed.M.B(""));
            }
        }
    }

    
    /**
     * The same fallback rule as the node-based overload, but searching the whole document below
     * the root to depth 10.
     */
    protected String getEmbeddedNodeValue(String path, String defaultValue) {
        String t;
        if ((t = getEmbeddedNodeValue(path)) == null || t.trim().length() == 0) {
            return defaultValue;
        } else {
            return t;
        }
    }

    /**
     * Print the document using the XmlSerializer.
     */
    public String printDocument() {
        // Same serialization as saveDocumentToString but with no handler, so any runtime exception
        // from XmlSerializer reaches the caller.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        XmlSerializer xs = new XmlSerializer(pw);
        xs.writeNode(document);
        pw.close();
        return sw.toString();
    }

    /**
     * @param parent parent node object to which child will be added.
     * @param name password element name
     * @param value will be encrypted before it is stored.
     */
    protected Element addPasswordElement(Element parent, String name, String value) {
        // Encrypts with FileUtils.encryptString(value, 16), then stores the result as CDATA or as
        // plain text and sets an attribute on the new element; getParameters and
        // getEmbeddedPassword check an attribute before they decrypt.
        if (value == null) {
            value = emptyText;
        }
        Element ret;
        value = FileUtils.encryptString(value, 16);
        // indexOf > 0 ignores a newline at index 0: "ab\ncd" gives 2 and becomes CDATA, while
        // "\nab" gives 0 and stays a text node.
        if (value.indexOf('\n') > 0) {
            ret = addCDATAElementWithValue(parent, name, value);
        } else {
            ret = addElementWithValue(parent, name, value);
        }
        ret.setAttribute("", unnamed.M.B(""));
        return ret;
    }

    /**
     * Parses the file through readConfig and closes the stream whatever the result; a close
     * failure is only logged and does not change the returned value. A file that is missing or
     * cannot be opened is logged at level 30000 and gives false without setting lastError.
     */
    protected boolean readConfigFile(File inputFile) {

        if (inputFile == null) {
            LoggingFW.log(30000, this, unnamed.M.B(""));
            return false;
        }

        try {
            InputStream fis = new BufferedInputStream(new FileInputStream(inputFile));
            boolean b = readConfig(fis);
            try {
                fis.close();
            } catch (IOException ex) {
                LoggingFW.log(40000, this, ex.getMessage(), ex);
            }
            return b;
        } catch (FileNotFoundException ex) {
            LoggingFW.log(30000, this, unnamed.M.B("") + inputFile.getPath() + unnamed.M.B(""));
            return false;
        }
    }

    /**
     * Serializes node with an identity Transformer into a byte buffer and decodes the bytes as
     * UTF-8. Output properties are set first, with one more when addPadding is true. The last
     * property has its own try because setOutputProperty throws IllegalArgumentException for a
     * name the transformer does not support; that is logged at 30000 and the transform still runs.
     * Configuration or transform failures give null.
     */
    public String savePretty(Node node, boolean addPadding) {
        TransformerFactory factory = TransformerFactory.newInstance();

        Transformer transformer;

        try {
            transformer = factory.newTransformer();
            transformer.setOutputProperty(unnamed.M.B(""), unnamed.M.B(""));
            transformer.setOutputProperty(unnamed.M.B(""), unnamed.M.B(""));
            if (addPadding) {
                transformer.setOutputProperty(unnamed.M.B(""), unnamed.M.B(""));
            }
            transformer.setErrorListener(this);
            try {
                transformer.setOutputProperty(unnamed.M.B(""), unnamed.M.B(""));
            } catch (IllegalArgumentException ex) {
                LoggingFW.log(30000, this, unnamed.M.B("") + ex.getMessage());
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(node), new StreamResult(baos));
            
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
            
        } catch (TransformerConfigurationException ex) {
            LoggingFW.log(40000, this, unnamed.M.B("") + ex.getMessage());
            return null;
        } catch (TransformerException ex) {
            LoggingFW.log(40000, this, unnamed.M.B("") + ex.getMessage());
            return null;
        }
    }

    /**
     * Return the first non-blank text or CDATA value of the node.
     * 
     * @param node is a parent node
     * @return Value of the node. If there is no value for the node then empty
     *         string ("") is returned.
     */
    protected String getEmbeddedNodeValue(Node node) {
        // Looks only at direct children and skips text or CDATA that is null or whitespace only,
        // so indentation before the value is passed over: children "\n  " then "abc" give "abc".
        // The result is not trimmed, and when the text is split across several nodes, only the
        // first non-blank piece is returned.
        NodeList nl = node.getChildNodes();
        Node n;
        
        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (n.getNodeValue() == null || n.getNodeValue().trim().length() == 0) {
                    continue;
                }
                return n.getNodeValue();
            }
        }
        return emptyText;
    }

    /**
     * Add an element with a text value.
     * 
     * @param parent An object of Element type to which the key-value
     *        information will be added.
     * @param name is the key or label name
     * @param value has the data written as a text but it may have any type of
     *        internal representation
     * @return the object newly created element.
     */
    protected Element addElementWithValue(Element parent, String name, String value) {
        // Null becomes emptyText; padding 0 means no padding text node.
        if (value == null) {
            value = emptyText;
        }
        return addElementWithValue(parent, name, value, 0);
    }

    /**
     * A null document gives false instead of an exception; otherwise the search starts below the
     * root element at depth 10.
     */
    protected boolean isNodeFound(String path) {
        if (document == null) {
            return false;
        }

        return isNodeFound(document.getDocumentElement(), path);
    }

    /**
     * Writes the whole document straight to file with the same transformer setup as
     * savePretty(Node), without the padding option. Unlike saveDocument, it keeps no copy of its
     * own and does not call setFilePermissions.
     */
    public boolean savePretty(File file) {
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = factory.newTransformer();
            transformer.setOutputProperty(unnamed.M.B(""), unnamed.M.B(""));
            transformer.setOutputProperty(unnamed.M.B(""), unnamed.M.B(""));
            transformer.setErrorListener(this);
            try {
                transformer.setOutputProperty(unnamed.M.B(""), unnamed.M.B(""));
            } catch (IllegalArgumentException ex) {
                LoggingFW.log(30000, this, unnamed.M.B("") + ex.getMessage());
            }
            transformer.transform(new DOMSource(document), new StreamResult(file));
            return true;
        } catch (TransformerConfigurationException ex) {
            LoggingFW.log(40000, this, unnamed.M.B("") + ex.getMessage());
            return false;
        } catch (TransformerException ex) {
            LoggingFW.log(40000, this, unnamed.M.B("") + ex.getMessage());
            return false;
        }
    }

    /**
     * Same backup handling as saveDocumentWithBackup(String), but the file is written through
     * savePretty(File).
     */
    public boolean saveDocumentWithBackupPretty(String filename) {
        File orig = backupOriginal(filename);
        if (savePretty(new File(filename))) {
            if (orig != null) {
                orig.delete();
            }
            LoggingFW.log(10000, this, unnamed.M.B("") + filename);
            return true;
        } else {
            LoggingFW.log(10000, this, unnamed.M.B(""));
            return false;
        }
    }

    /**
     * Builds a text node of FileUtil2.NEWLINE followed by padding repeats of a fixed string, used
     * to put a new element on its own indented line. Gives null without a document; a padding of 0
     * or less gives just the newline.
     */
    protected Node extraPadding(int padding) {
        if (document == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(512);

        sb.append(FileUtil2.NEWLINE);

        for (int i = 0; i < padding; i++) {
            sb.append(unnamed.M.B(""));
        }

        return document.createTextNode(sb.toString());
    }

    /**
     * Logged at error level and not rethrown.
     */
    @Override
    public void warning(TransformerException exception) throws TransformerException {
        LoggingFW.log(40000, this, unnamed.M.B("") + exception.getMessageAndLocation());
    }

    /**
     * @return true if the file was saved successfully
     */
    public boolean saveDocumentWithBackup(String filename, boolean forceToSave) {

        // Calls fo.createDirectory(origFile) on an existing file and keeps its result as backedup,
        // saves through saveDocument, and calls fo.isRegularFile(origFile) only when both succeed.
        // The returned value is saveDocument's result alone.
        File origFile = new File(filename);
        FileOperations fo = FileInfoPrinter.createFileOperations();
        boolean backedup = false;

        try {
            if (origFile.exists()) {
                backedup = fo.createDirectory(origFile);
            }
        } catch (IOException ex) {
            // On failure backedup stays false, so the second step after saving is skipped, but the
            // save still runs.
            LoggingFW.log(40000, this, unnamed.M.B("") + filename + unnamed.M.B("") + ex.getMessage());
        }

        boolean saveSuccessful = false;

        // The assignment is evaluated first, so saveDocument always runs; && then decides whether
        // the second step runs.
        if ((saveSuccessful = saveDocument(filename)) && backedup) {
            try {
                fo.isRegularFile(origFile);
            } catch (IOException ex) {
                LoggingFW.log(30000, this, 
                		unnamed.M.B("") + ex.getClass().getName() + unnamed.M.B("") + filename + unnamed.M.B("") + ex.getMessage());
            }

        }

        return saveSuccessful;
    }

    /**
     * Read only at parse time, so it has to be called before readConfig.
     */
    public void setAllowExternalDtd(boolean allow) {
        allowExternalDtd = allow;
    }

    /**
     * Unlike getEmbeddedNodeValue(Node), returns the first text or CDATA child even when it is
     * whitespace only: for <a>\n  <b/>x</a>, a lookup of a yields "\n  ". A missing element, or
     * one with no text children, gives emptyText.
     */
    protected String getEmbeddedNodeValue(String node) {

        Node nd;
        Node n2;

        if ((nd = goDeepAndGetElementNode(node, 10)) == null) {
            return emptyText;
        }

        NodeList nl = nd.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            n2 = nl.item(i);
            if (n2.getNodeType() == Node.TEXT_NODE 
            		|| n2.getNodeType() == Node.CDATA_SECTION_NODE) {
                return n2.getNodeValue();
            }
        }

        return emptyText;
    }

    
    /**
     * Integer.parseInt does no trimming and rejects values outside the int range, so " 7", "7.5"
     * or "2147483648" all give defaultValue.
     */
    protected int getEmbeddedNodeValueInt(String path, int defaultValue) {
        try {
            return Integer.parseInt(getEmbeddedNodeValue(path));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Add an element with a CDATA value. Create a new element "name" and add data
     * in the text area.
     * 
     * @param parent An object of Element type to which the key-value
     *        information will be added.
     * @param name is the key or label name
     * @param value has the data written as a text but it may have any type of
     *        internal representation
     * @return the object newly created element.
     */
    protected Element addCDATAElementWithValue(Element parent, String name,
            String value, int padding) {
        // Any padding node goes into parent before the new element, so the element begins on a new
        // indented line. Both nodes come from document, which must exist and own parent; the
        // three-argument overload turns a null value into emptyText before calling this.
        Element ret;
        ret = document.createElement(name);
        ret.appendChild(document.createCDATASection(value));
        if (padding > 0) {
            parent.appendChild(extraPadding(padding));
        }
        parent.appendChild(ret);
        return ret;
    }

    /**
     * Pretty-prints the first element named name within 10 levels below entry; entry itself can
     * match only when it is the Document node. A missing element gives emptyText, while a
     * transformer failure gives null from savePretty.
     */
    public String getDeeperXml(Node entry, String name, boolean addPadding) {

        if (entry == null) {
            return emptyText;
        }

        if ((entry = goDeepAndGetElementNode(entry, name, 10)) != null) {
            return savePretty(entry, addPadding);
        } else {
            return emptyText;
        }
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * Returns an empty document built with default factory settings and does not store it; the
     * caller has to assign it to document before the add methods can work. A configuration failure
     * gives null.
     */
    protected Document createNewDocument() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {
            return dbf.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            return null;
        }
    }

    /**
     * Logged only; not rethrowing leaves it to the transformer whether to stop.
     */
    @Override
    public void fatalError(TransformerException exception) throws TransformerException {
        LoggingFW.log(40000, this, unnamed.M.B("") + exception.getMessageAndLocation());
    }

    /** 
     * Make the file readable and writable by its owner only.
     */
    protected void setFilePermissions(File file) {
        // First removes read and write for everyone, then grants both to the owner only; granting
        // owner access alone would leave other users' bits as they were.
        file.setReadable(false, false);
        file.setWritable(false, false);
        file.setReadable(true, true);
        file.setWritable(true, true);
    }

    /**
     * Add the parameters as children of a new element under the parent.
     * 
     * @param parent is the node to which the parameter list will be added.
     * @param params is a list of elements
     */
    protected Element addParameters(Element parent, List<XmlEntry> params) {
        // Creates one wrapper element, adds one child per entry, and only then attaches the
        // wrapper to parent. Entries whose isEnabled is true go through addPasswordElement and are
        // stored encrypted; the others use CDATA when the value has a newline after its first
        // character, and a text node otherwise. Each child gets an attribute holding the entry's
        // name.
        Element node = document.createElement("");
        Iterator<XmlEntry> itr = params.iterator();
        
        while (itr.hasNext()) {
            Element ty;
            
            XmlEntry me = itr.next();
            if (me.isEnabled()) {
                ty = addPasswordElement(node, "", me.getValue());
            } else if (me.getValue().indexOf('\n') > 0) {
                ty = addCDATAElementWithValue(node, "", me.getValue());
            } else {
                ty = addElementWithValue(node, "", me.getValue());
            }
            ty.setAttribute("", me.getName());
            // The add helpers have already appended ty to node; DOM appendChild first removes a
            // node from its current place, so ty just stays the last child.
            node.appendChild(ty);
        }

        parent.appendChild(node);
        return node;
    }

    public static void main(String[] args) {
    }

    /**
     * Deletes any older backup, renames orig to its absolute path plus a fixed suffix, and returns
     * that backup File. Null is returned only when the rename fails while the source still exists;
     * a missing source still gives the backup File even though nothing was moved.
     */
    protected File backupOriginal(String orig) {
        File src = new File(orig);
        File backup = new File(src.getAbsolutePath() + unnamed.M.B(""));

        if (backup.exists()) {
            backup.delete();
        }

        if (!src.renameTo(backup)) {
            if (new File(orig).exists()) {
                LoggingFW.log(40000, this, unnamed.M.B("") + src.getAbsolutePath() + unnamed.M.B(""));
                return null;
            }
        }

        return backup;
    }

    /**
     * Null and non-element nodes give false, since instanceof is false for null.
     */
    protected boolean setAttributeValue(Node node, String attributeName, String attributeValue) {
        if (node instanceof Element) {
            Element element = (Element) node;
            element.setAttribute(attributeName, attributeValue);
            return true;
        } else {
            return false;
        }
    }

    
    /**
     * Same parsing rule as the path-only int overload, but the search starts below node.
     */
    protected int getEmbeddedNodeValueInt(Node node, String path, int defaultValue) {
        try {
            return Integer.parseInt(getEmbeddedNodeValue(node, path));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Logged only and not rethrown.
     */
    @Override
    public void error(TransformerException exception) throws TransformerException {
        LoggingFW.log(40000, this, unnamed.M.B("") + exception.getMessageAndLocation());
    }

    /**
     * Decrypts the first non-blank text of node with FileUtils.decryptString(value, 16), the
     * counterpart of the encryptString call in addPasswordElement. getEmbeddedNodeValue(Node)
     * never returns null, so a node without text passes emptyText to decryptString, and decryption
     * errors are not caught here.
     */
    protected String getEmbeddedPassword(Node node) {
        String pd;
        if ((pd = getEmbeddedNodeValue(node)) == null) {
            return emptyText;
        }
        pd = FileUtils.decryptString(pd, 16);
        return pd;
    }

    /**
     * Finds the element once to read its attribute, then reads its text through
     * getEmbeddedNodeValue(node, path), which repeats the same search and lands on the same
     * element. The text is decrypted only when that attribute equals a fixed value, ignoring case;
     * a decryption failure is logged at 30000 and gives emptyText, and unmarked values are
     * returned as stored.
     */
    protected String getEmbeddedPassword(Node node, String path) {
        Node enode = null;
        if ((enode = goDeepAndGetElementNode(node, path, 10)) == null) {
            return emptyText;
        }

        String value = getEmbeddedNodeValue(node, path);

        String datatype = ((Element) enode).getAttribute("");
        if (datatype != null && datatype.equalsIgnoreCase(unnamed.M.B(""))) {
            try {
                return FileUtils.decryptString(value, 16);
            } catch (Throwable ex) {
                LoggingFW.log(30000, this, unnamed.M.B("") + path + unnamed.M.B(""));
                return emptyText;
            }
        } else {
            return value;
        }
    }

    /**
     * Same parsing rule as the node-based long overload, but searching the whole document below
     * the root.
     */
    protected long getEmbeddedNodeValueLong(String path, int defaultValue) {
        try {
            return Long.parseLong(getEmbeddedNodeValue(path));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Return the value for the node "path".
     * 
     * @param node is a parent node
     * @param path is the name of the node to look for
     * @return Value for the node "path". If the node is not found or if there
     *         is no value for the node then empty string ("") is returned.
     */
    public String getEmbeddedNodeValue(Node node, String path) {

        // Searches node's children at depth 10, so node itself never matches path. The first text
        // or CDATA child is returned as is, even when it is whitespace only.
        Node nd;
        Node n2;

        if ((nd = goDeepAndGetElementNode(node, path, 10)) == null) {
            return emptyText;
        }

        NodeList nl = nd.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            n2 = nl.item(i);
            if (n2.getNodeType() == Node.TEXT_NODE 
            		|| n2.getNodeType() == Node.CDATA_SECTION_NODE) {
                return n2.getNodeValue();
            }
        }

        return emptyText;
    }

    /**
     * Add an element with a text value. Padding text is added before the
     * element when padding is positive.
     * 
     * @param parent An object of Element type to which the key-value
     *        information will be added.
     * @param name is the key or label name
     * @param value has the data written as a text but it may have any type of
     *        internal representation
     * @param padding is the size of padding value
     * @return the object newly created element.
     */
    protected Element addElementWithValue(Element parent, String name, String value, int padding) {
        // The text node is attached before the element joins the tree, and any padding node goes
        // before the element in parent.
        Element ret;
        ret = document.createElement(name);
        ret.appendChild(document.createTextNode(value));
        if (padding > 0) {
            parent.appendChild(extraPadding(padding));
        }
        parent.appendChild(ret);
        return ret;
    }

    /**
     * Looks for the wrapper element up to two levels below entry and turns each element child into
     * an XmlEntry built from a name attribute, its value and a flag. If no wrapper is found, entry
     * becomes null and getChildNodes throws NullPointerException.
     */
    protected List<XmlEntry> getParameters(Node entry) {

        String label, textValue;

        entry = goDeepAndGetElementNode(entry, "", 2);
        List<XmlEntry> plist;

        if ((plist = new ArrayList<XmlEntry>()) != null) {
            NodeList nl = entry.getChildNodes();
            Node node;

            for (int i = 0; i < nl.getLength(); i++) {
                node = nl.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    label = ((Element) node).getAttribute("");
                    // The first marker attribute decides whether getEmbeddedPassword decrypts the
                    // value; the second marker only forces the flag passed to XmlEntry.
                    boolean encrypted = ((Element) node).getAttribute("").equals(unnamed.M.B(""));
                    boolean disabled = ((Element) node).getAttribute(unnamed.M.B("")).equals(unnamed.M.B(""));
                    textValue = encrypted ? getEmbeddedPassword(node) : getEmbeddedNodeValue(node);
                    // An element carrying the second marker gets a true flag even when its value
                    // was read as plain text.
                    encrypted = disabled ? true : encrypted;
                    plist.add(new XmlEntry(label, textValue, encrypted));
                }
            }
            return plist;
        } else {
            return plist;
        }
    }

    /**
     * Return true if the path exists in the document and has a text value
     * 
     * @param node is a parent node
     * @param path is the name of the node to look for
     */
    protected boolean isNodeFound(Node node, String path) {
        // True only when the element exists and has at least one direct text or CDATA child. An
        // empty element such as <a/> gives false, but an element whose only children are indented
        // elements has whitespace text children and so counts as found.
        Node nd;
        Node n2;

        if ((nd = goDeepAndGetElementNode(node, path, 10)) == null) {
            return false;
        }

        NodeList nl = nd.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            n2 = nl.item(i);

            if (n2.getNodeType() == Node.TEXT_NODE 
            		|| n2.getNodeType() == Node.CDATA_SECTION_NODE) {
                return true;
            }
        }

        return false;

    }
}
