package com.velronia.commons.util.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A {@code Map<String, String>} can be saved to and loaded from the specified XML file.
 */
public class XmlMapFile extends XmlConfigDocument {

    
    private final static String savedMapElementName = "SavedMap";
    private final static String dataElementName = "Data";

    /**
     * Loads the given {@code Map} from the given file.
     * <p>Note: Existing entries are not removed; the map should be cleared before invoking this method
     * 
     * @param file     from which the XML content is loaded
     * @param map      The {@code Map<String, String>} into which data is loaded
     */
    public void load(File file, Map<String, String> map){
        boolean isLoaded = readConfigFile(file);
        if (!isLoaded) return;
        Node dataNode = goDeepAndGetElementNode(document, dataElementName, 2);
        if (dataNode != null){
            List<XmlEntry> list = getParameters(dataNode);
            for (XmlEntry xmlEntry : list) {
                map.put(xmlEntry.getName(), xmlEntry.getValue());                
            }
        }
    }
    
    /**
     * Saves the given map to the specified file. The map should be a {@code Map<String, String>}.
     * @param file     File where XML content will be saved
     * @param map      The {@code Map<String, String>} to be saved in XML format
     * @return       A boolean with value of {@code true} if the {@code Map} is saved
     */
    public boolean save(File file, Map<String, String> map){
        document = createNewDocument();
        
        // Create root element
        Element rootEle = document.createElement(savedMapElementName);
        
        // Create Data node
        Element dataElement = document.createElement(dataElementName); 
        rootEle.appendChild(dataElement);
        
        List<XmlEntry> list = new ArrayList<XmlEntry>();
        for (String key : map.keySet()) {
            String value = map.get(key);
            XmlEntry entry = new XmlEntry(key, value, false);           
            list.add(entry);
        }
        Element paramsElement = addParameters(dataElement, list);
        dataElement.appendChild(paramsElement);
                
        // Add root element to the document
        document.appendChild(rootEle);
        return savePretty(file);
    }
    
    
}
