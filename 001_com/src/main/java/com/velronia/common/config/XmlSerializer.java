/*
 * Writes a DOM tree as XML text to a PrintWriter, walking it recursively through writeNode. The
 * per-instance escape flag chooses between markup output and an escaped form. In the escaped form
 * CDATA, comments and entity references become escaped text and no declaration line is written.
 * The character encoding is a static field shared by all instances: setEncoding stores it, the
 * default constructor reads it and document nodes use it for the declaration. Element attributes
 * are written in name order, and text always passes through escapeXml.
 */
package com.velronia.common.config;

import static unnamed.StringCoder.decode;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlSerializer
{
    /**
     * writeNode flushes this writer at the end of every call that receives a non-null node.
     */
    protected PrintWriter out;
    /**
     * Read by writeNode and escapeXml; the PrintWriter constructor always sets it false.
     */
    protected boolean escape = false; // Should we escape the characters <, >, etc

    /**
     * Static, so one setEncoding call affects every instance created later; setEncoding never
     * stores null.
     */
    private static String encoding = "";
    private static String [] bannerLines = {
        decode(""), "", "", "",
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""), decode(""),
        decode(""), decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), ""
    };

    /**
     * Writes to standard output using the encoding returned by {@link #getEncoding()}.
     */
    public XmlSerializer(boolean escapeXml) throws UnsupportedEncodingException
    {
        // The encoding is read once here, so a later setEncoding call leaves this instance's
        // writer unchanged.
        this(getEncoding(), escapeXml);
    }
    /**
     * Use this constructor if you want to set the character encoding to something other that
     * what {@link #getEncoding()} will return.
     * 
     * @param encoding
     * @param escapeXml
     * @throws UnsupportedEncodingException
     */
    public XmlSerializer(String encoding, boolean escapeXml) throws UnsupportedEncodingException
    {
        // OutputStreamWriter throws UnsupportedEncodingException when the JVM does not support the
        // named charset.
        out = new PrintWriter(new OutputStreamWriter(System.out, encoding));
        this.escape = escapeXml;
    }
    /**
     * If you want to use your own print writer.
     *  
     * @param out
     */
    public XmlSerializer(PrintWriter out)
    {
        // Escaping is off for a caller-supplied writer, so CDATA and comments come out as markup.
        this.out = out;
        this.escape = false;
    }

    public static void printBanner()
    {
        System.err.println(decode(""));
        System.err.print(decode(""));
        for (int i = 0;i < bannerLines.length; i++)
        {
            System.err.print(bannerLines[i] + decode(""));
            // Since 0 % 7 is 0, a line break follows index 0 and then indices 7, 14, 21 and so on,
            // so the first row holds one entry and later rows seven.
            if (i % 7 == 0)
            {
                System.err.println();
                System.err.print(decode(""));
            }
        }
    }
    
    /**
     * Returns the attributes sorted by name.
     * 
     * @param attrs
     * @return
     */
    protected Attr [] sortAttributes( NamedNodeMap attrs )
    {
        // A null map, which DOM returns for non-element nodes, gives an empty array so the loops
        // below do nothing.
        int len = (attrs != null) ? attrs.getLength() : 0;
        Attr array[] = new Attr[len];
        int indx = 0;
        for (int i = 0; i < len; i++ )
        {
            Attr attr = (Attr)attrs.item(i);
            array[indx++] = attr;
        }
        // Selection sort by String.compareTo, which compares UTF-16 code units: names b, A, a come
        // out as A, a, b.
        for (int i = 0; i < len - 1; i++ )
        {
            String name = array[i].getNodeName();
            int index = i;
            for (int j = i + 1; j < len; j++ )
            {
                String curName = array[j].getNodeName();
                if ( curName.compareTo(name) < 0 )
                {
                    name = curName;
                    index = j;
                }
            }
            if (index != i)
            {
                Attr temp = array[i];
                array[i]  = array[index];
                array[index] = temp;
            }
        }
        return (array);
    }
    /**
     * Set the encoding that you want to use in XML files. The value is resolved through
     * {@link StringLookup} and used for the declaration written by {@link #writeNode(Node)}.
     * 
     * @param encoding
     */
    public static synchronized void setEncoding(String encoding)
    {
        // The name must not be null, as equalsIgnoreCase is called on it; this decoded name and
        // the empty string both clear the stored encoding.
        if ( encoding.equalsIgnoreCase(decode("")) )
        {
        	XmlSerializer.encoding = "";
        	return;
        }
        if (encoding.equalsIgnoreCase(""))
        {
        	XmlSerializer.encoding = "";
        	return;
        }
        
        // Other names are mapped through StringLookup.lookupPrimary; a null result is stored as
        // empty.
        XmlSerializer.encoding = StringLookup.lookupPrimary(encoding);
        if (XmlSerializer.encoding == null)
        	XmlSerializer.encoding = "";
    }

    /**
     * Get the encoding set by you.
     * 
     * @return
     */
    public static String getEncoding()
    {
        // Returns empty rather than null, so callers such as writeNode can call equalsIgnoreCase
        // on the result.
        if ( encoding == null)
        	return "";
        return encoding;
    }
    /**
     * write node
     * 
     * @param node
     */
    public void writeNode(Node node)
    {
        if ( node == null )
            return;

        switch ( node.getNodeType() ) {
        case Node.CDATA_SECTION_NODE:
            {
                // In escape mode the section's content is written as escaped text instead of
                // inside a CDATA section.
                if ( escape )
                {
                    // If escaping xml, then cdata no longer available, replace it by regular text
                    String str = escapeXml(node.getNodeValue());
                    out.print(str);
                }
                else
                {
                    out.print("");
                    out.print(node.getNodeValue());
                    out.print("");
                }
                break;
            }
        case Node.COMMENT_NODE:
            {
                if ( escape )
                {
                    out.print(escapeXml(node.getNodeValue()));
                }
                else
                {
                    out.print(decode(""));
                    out.print(node.getNodeValue());
                    out.print(decode(""));
                }
                break;
            }
        case Node.DOCUMENT_NODE:
            {
                // The declaration is written only when not escaping. Its encoding part is empty
                // when the stored encoding is empty or matches the decoded name, and otherwise
                // comes from StringLookup.lookupSecondary.
                if ( !escape)
                {
                	String enc = getEncoding();
                	String enc2 = "";
                	if (enc.equalsIgnoreCase(decode("")))
                		enc2 = "";
                	else
                		if (enc.equalsIgnoreCase(""))
                			enc2 = "";
                		else
                			enc2 = StringLookup.lookupSecondary(enc);
                	
                    out.println(decode("") + enc2 + decode(""));
                }
                NodeList children = node.getChildNodes();
                for (int i = 0; i < children.getLength(); i++)
                    writeNode(children.item(i));
                out.flush();
                break;
            }
        // Doctype nodes are dropped, so no DTD reference reaches the output.
        case Node.DOCUMENT_TYPE_NODE:
            {
                break;
            }
        case Node.ELEMENT_NODE:
            {
                out.print('<');
                out.print(node.getNodeName());
                Attr att[] = sortAttributes(node.getAttributes());
                int len = att.length;
                for (int i = 0; i < len; i++ ) {
                    Attr attr = att[i];
                    out.print(' ');
                    out.print(attr.getNodeName());
                    out.print(decode(""));
                    // Attribute values go through escapeXml, so a quote inside a value cannot end
                    // the quoted attribute.
                    out.print(escapeXml(attr.getNodeValue()));
                    out.print('"');
                }
                out.print('>');
                NodeList children = node.getChildNodes();
                if ( children != null ) {
                    int k = children.getLength();
                    for (int i = 0; i < k; i++) {
                        writeNode(children.item(i));
                    }
                }
                break;
            }
        case Node.ENTITY_REFERENCE_NODE:
            {
                if (escape)
                { // Replace an entity node by its value.
                    NodeList children = node.getChildNodes();
                    if (children != null)
                    {
                        int len = children.getLength();
                        for (int i=0;i<len;i++)
                        	writeNode(children.item(i));
                    }
                }
                else
                { // Write Entity reference node: & + node name + ;
                    out.print('&');
                    out.print(node.getNodeName());
                    out.print(';');
                }
                break;
            }
        case Node.PROCESSING_INSTRUCTION_NODE:
            {
                out.print(decode(""));
                out.print(node.getNodeName());
                String text = node.getNodeValue();
                // The space and the data are written only when the data is non-empty.
                if ( text != null && text.length() > 0) {
                    out.print(' ');
                    out.print(text);
                }
                out.println(decode(""));
                break;
            }
        case Node.TEXT_NODE:
            {
                // Text is escaped in both modes, unlike CDATA and comments, which are escaped only
                // in escape mode.
                String text = escapeXml(node.getNodeValue());
                out.print(text);
                break;
            }
        // Attribute nodes are already written by the element case, so they and these other types
        // write nothing here.
        case Node.ATTRIBUTE_NODE:
        case Node.ENTITY_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
        case Node.NOTATION_NODE:
            break;
        default:
            break;
        }

        // The end tag is written after the switch so it follows every child written recursively in
        // the element case. An empty element therefore gets a start tag directly followed by its
        // end tag, never a self-closing tag.
        if ( node.getNodeType() == Node.ELEMENT_NODE ) {
            out.print(decode(""));
            out.print(node.getNodeName());
            out.print('>');
        }
        out.flush();
    }
    /**
     * Escape the xml string
     * 
     * @param text
     * @return
     */
    protected String escapeXml(String text)
    {
        // Null text yields an empty string because the loop runs zero times.
        int length = (text != null) ? text.length() : 0;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length;i++ )
        {
            char ch = text.charAt(i);
            switch ( ch ) {
            // Each of these five markup characters is replaced by a fixed decoded string.
            case '<':
                {
                    buffer.append(decode(""));
                    break;
                }
            case '>':
                {
                    buffer.append(decode(""));
                    break;
                }
            case '&':
                {
                    buffer.append(decode(""));
                    break;
                }
            case '"':
                {
                    buffer.append(decode(""));
                    break;
                }
            case '\'':
                {
                    buffer.append(decode(""));
                    break;
                }
            // In escape mode a line break becomes a decoded prefix, the character's decimal code
            // and a semicolon, such as code 10 for a newline and 13 for a carriage return.
            // Otherwise the case falls through to default and the character is copied unchanged.
            case '\n':
            case '\r':
                {
                    if ( escape )
                    {
                        buffer.append(decode(""));
                        buffer.append(Integer.toString(ch));
                        buffer.append(';');
                        break;
                    }
                }
            default:
                {
                    buffer.append(ch);
                }
            }
        }
        return buffer.toString();
    }
}
