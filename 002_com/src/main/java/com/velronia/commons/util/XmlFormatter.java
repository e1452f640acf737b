/*
 * Re-serializes an XML string. The text is parsed into a DOM with external entities and external
 * DTD loading turned off, then written back through an identity Transformer whose output
 * properties shape the result. Any exception or error during setup, parsing or writing is logged,
 * and the input is returned unchanged, so callers get either the formatted text or their own input
 * back.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.w3c.dom.Document;

import unnamed.StringDecoder;

public class XmlFormatter {
	
	// ====================================================================
	private static final String TAG = "com.velronia.commons.util.b";//$NON-NLS-1$
    // ====================================================================
	
    public static String formatXml(final String xmlstrDoc) {
       
    	TransformerFactory transformerFactory = TransformerFactory.newInstance();
        
        try {
            // A transformer made without a stylesheet copies its source tree to the result
            // unchanged, apart from the output properties set below.
            Transformer transformer = 
            		transformerFactory.newTransformer();

            transformer.setOutputProperty(

            		StringDecoder.decode(			""),//$NON-NLS-1$
            		
            		StringDecoder.decode(""));//$NON-NLS-1$ 
            
            transformer.setOutputProperty(
            		
            		StringDecoder.decode(				""),//$NON-NLS-1$
            		StringDecoder.decode(""));//$NON-NLS-1$
            
            // All three callbacks log at the same level, 40000, and none of them rethrows.
            transformer.setErrorListener(new ErrorListener() {

				@Override
				public void fatalError(TransformerException arg0)
						throws TransformerException {
					LoggingFW.log(40000, TAG,
							new StringBuilder(
									StringDecoder.decode(	   ""))//$NON-NLS-1$
							.append( 		   arg0.getMessageAndLocation()).toString());
				}

				@Override
				public void error(TransformerException arg0) throws TransformerException {
					LoggingFW.log(40000, TAG,
							new StringBuilder(
									StringDecoder.decode(	   ""))//$NON-NLS-1$
							.append(         arg0.getMessageAndLocation()).toString());
				}

				@Override
				public void warning(TransformerException arg0) throws TransformerException {
					LoggingFW.log(40000, TAG,
							new StringBuilder(
									StringDecoder.decode(""))//$NON-NLS-1$
							.append(arg0.getMessageAndLocation()).toString());
				}
            	
            });
            
            // Only this property sits in its own try, because setOutputProperty throws
            // IllegalArgumentException for a property the transformer does not recognise; that
            // case is logged at 30000 and formatting goes on without it.
            try {
                transformer.setOutputProperty(
                		StringDecoder.decode(			""),//$NON-NLS-1$
                		StringDecoder.decode(  ""));//$NON-NLS-1$
                
            } catch(IllegalArgumentException error) {
                LoggingFW.log(30000, TAG,
                		new StringBuilder(StringDecoder.decode(		    ""))//$NON-NLS-1$
                		.append(error.getMessage()).toString());
            }
            
            // A feature the parser does not support makes setFeature throw
            // ParserConfigurationException, which falls to the Throwable branch, so the input is
            // returned.
            DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
            // Keep external entities and external DTDs out of the parsed document
            df.setFeature("http://xml.org/sax/features/external-general-entities", false);//$NON-NLS-1$
            df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);//$NON-NLS-1$
            df.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);//$NON-NLS-1$
            // Parse errors, such as malformed text, also reach the Throwable branch.
            Document document = df.newDocumentBuilder()
                                  .parse(FileUtil2.toInputStream(xmlstrDoc));
            
            DOMSource source = new DOMSource(document);

            ByteArrayOutputStream out= new ByteArrayOutputStream();
            transformer.transform(source, new StreamResult(out));
            
            // This ByteArrayOutputStream is the commons-io one; toString() decodes its bytes with
            // the platform default charset.
            return(out.toString());
        } 
        catch (final TransformerConfigurationException ex) {
            LoggingFW.log(40000, TAG,
            		new StringBuilder(StringDecoder.decode(""))//$NON-NLS-1$
            		.append(ex.getMessage()).toString());
        } 
        catch (final TransformerException ex) {
        	LoggingFW.log(40000, TAG,
        			new StringBuilder(StringDecoder.decode(""))//$NON-NLS-1$
        			.append(ex.getMessage()).toString());
        } catch (Throwable x) {
        	// Throwable also catches parse failures and errors such as OutOfMemoryError, and none
        	// of these reach the caller.
        	LoggingFW.log(40000, TAG,
        			new StringBuilder(StringDecoder.decode(""))//$NON-NLS-1$
        			.append(x.getMessage()).toString());
        }
        
        // Reached only after a failure, so the caller gets its own input back.
        return(xmlstrDoc);
    }
}
