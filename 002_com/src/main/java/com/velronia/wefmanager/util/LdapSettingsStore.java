/*
 * Keeps a list of LdapSettings in memory and mirrors it to AdditionalAD.xml in the configuration
 * folder, using the document handling inherited from XmlConfigDocument. loadEntries clears the
 * list, parses the file if it is present, and builds one entry from each element child of the
 * root, reading eight child tags. addEntry appends to the same list and then rewrites the whole
 * file through saveEntries. Because of this, loadEntries should run first on an instance, or
 * earlier entries in the file are lost. The save writes only domain, host, base DN and memberOf
 * for each entry.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 *
 * Handles XML serialization and de-serialization for LdapSettings entries.
 *
 */

public class LdapSettingsStore extends XmlConfigDocument
{

    /**
     * Shared by load and save and returned directly by loadEntries, so callers hold the live list
     * and see entries added later.
     */
    List<LdapSettings> entries = new ArrayList<LdapSettings>();

    private static final String AD_DOMAIN_TAG = "adDomain";
    private static final String AD_HOST_TAG = "adHost";
    private static final String BASE_DN_TAG = "baseDN";
    private static final String MEMBER_OF_TAG = "memberOf";
    private static final String LDAP_TYPE_TAG = "ldapType";
    private static final String ROOT_TAG = "AdditionalAD";
    private static final String FILE_NAME = "AdditionalAD.xml";
    private static final String UO_FILTER_TAG = "uofilter";
    private static final String RDN_ATTR_TAG = "rdnattr";
    private static final String UN_ATTR_TAG = "unattr";
    
    /**
     * Rebuilt on each call from the current config folder.
     */
    static File getConfigFile()
    {
        return new File( StaticConfig.getInstance().getConfigFolder(), FILE_NAME );
    }

    public List<LdapSettings> loadEntries()
    {
        // Clearing first keeps repeated loads from duplicating entries.
        entries.clear();
        // A missing file or a failed parse leaves the list empty.
        if ( configFileExists() )
        {
            if ( readConfigFile( getConfigFile() ) )
            {
                Element root = (Element) super.goDeepAndGetElementNode( StringDecoder.decode( "" ), 2 );

                NodeList pageList = root.getChildNodes();
                int counter = 0;
                while ( counter < pageList.getLength() )
                {
                    Node pageNode = pageList.item( counter );
                    // Text, whitespace and comment nodes between entries are skipped; every
                    // element child counts as an entry, whatever its tag.
                    if ( pageNode.getNodeType() == Node.ELEMENT_NODE )
                    {
                        LdapSettings entry = new LdapSettings();

                        entry.domain = getEmbeddedNodeValue( pageNode, AD_DOMAIN_TAG );
                        entry.host = getEmbeddedNodeValue( pageNode, AD_HOST_TAG );
                        entry.baseDn = getEmbeddedNodeValue( pageNode, BASE_DN_TAG );
                        entry.memberOf = getEmbeddedNodeValue( pageNode, MEMBER_OF_TAG );
                        entry.ldapType = getEmbeddedNodeValue( pageNode, LDAP_TYPE_TAG );
                        entry.uoFilter = getEmbeddedNodeValue( pageNode, UO_FILTER_TAG );
                        entry.userNameAttr = getEmbeddedNodeValue( pageNode, UN_ATTR_TAG );
                        entry.userRdnAttr = getEmbeddedNodeValue( pageNode, RDN_ATTR_TAG );

                        entries.add( entry );
                        // Each loaded entry is logged at level 10000 with ROOT_TAG as the source.
                        LoggingFW.log( 10000, ROOT_TAG, StringDecoder.decode( "" ) + entry.toString() );
                    }
                    counter++;
                }
            }
        }
        return entries;
    }

    public static boolean configFileExists()
    {
        return getConfigFile().exists();
    }

    public void addEntry( LdapSettings adSettings )
    {
        entries.add( adSettings );
        // The file is rewritten on every add, from the full in-memory list.
        saveEntries();
    }

    private void saveEntries()
    {
        // A fresh document replaces the inherited one, so nothing from the last read survives into
        // the saved file.
        document = createNewDocument();

        Node root = document.createElement( StringDecoder.decode( "" ) );

        document.appendChild( root );

        // Entry elements go under this container, which is attached to the root only after the
        // loop.
        Node pages = document.createElement( StringDecoder.decode( "" ) );

        for ( int i =0; i < entries.size(); i++ )
        {
            Element page = document.createElement( StringDecoder.decode( "" ) );

            addElementWithValue( page, AD_DOMAIN_TAG, entries.get( i ).domain );
            addElementWithValue( page, AD_HOST_TAG, entries.get( i ).host );
            addElementWithValue( page, BASE_DN_TAG, entries.get( i ).baseDn );

            // A null memberOf is written as an empty element.
            addElementWithValue( page, MEMBER_OF_TAG, entries.get( i ).memberOf == null ? "" : entries.get( i ).memberOf );

            pages.appendChild( page );
        }
        root.appendChild( pages );
        savePretty( getConfigFile() );
    }

}
