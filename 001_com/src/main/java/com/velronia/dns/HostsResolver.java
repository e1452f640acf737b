package com.velronia.dns;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.service.FileWatcher;
import com.velronia.commons.service.HostResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Tokenizer;
import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Implements the class which performs address resolution using the hosts file
 * and dynamic resolution.
 * 
 */
public class HostsResolver {

    private static final String HOSTS_FILE = "hosts.txt";
    
    private List<ServerEntry> mxRecords = null;
    
    private List<HostResolver> handlers = new ArrayList<HostResolver>();
    
    private Hashtable<String, String> hosts;

    private static HostsResolver instance = null;
    public static final String LOCAL_DNS_TAG = "LocalDNS";
    private FileWatcher fileSyncer;

    public static final String ALL_DOMAINS = "ALLDOMAINS";
    
    static final String LOCAL_MX_PATH = "config/localMXRecs.txt";
    
    private long lastLoadTime = 0;
    private List<ServerEntry> readMxRecords(File f){
        try {
            List<ServerEntry> result = new ArrayList<ServerEntry>();
            for (String x : FileUtil2.readLines(f, true)) {
                ServerEntry e = new ServerEntry();
                if ( e.parse(x)){
                    result.add(e);
                }
            }
            return result;
        } catch (IOException x) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + x.getMessage());
            return null;
        }
    }

    /**
     * Returns the port part of the given value, or 25 when it is missing or
     * not a number.
     *
     * @param src the value to inspect
     * @return the port number
     */
    public int extractPort(String src){
        if ( src != null && !src.isEmpty()){
            Tokenizer toks = new Tokenizer(src, StringDecoder.decode(""));
            if ( toks.countTokens() != 2)
                return 25;
            try {
                return Integer.parseInt(toks.getToken(1));
            } catch (Throwable x) {
                return 25;
            }
        }
        return 25;
    }

    /**
     * Return the list of SMTP servers in proper order if the file with MX
     * records is found and loaded properly.
     *
     * @param domain the name of the domain
     * @return a list of ServerEntry objects
     *          null if do not have configuration file
     */
    public List<ServerEntry> getMxRecords(String domain){
        File f = new File(System.getProperty(StringDecoder.decode(""), LOCAL_MX_PATH));
        if ( f.exists() == false ) 
            return null;
        
        if (lastLoadTime < f.lastModified() || mxRecords == null) {
            mxRecords = readMxRecords(f);
            lastLoadTime = System.currentTimeMillis();
        }

        if (mxRecords == null)
            return null;
        
        List<ServerEntry> result = new ArrayList<ServerEntry>();
        for ( ServerEntry e : mxRecords){
            if ( e.getName().equalsIgnoreCase(domain)){
                e.setEnabled(true);
                result.add(e);
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * @return the complete list of host names that resolve to ip addresses so that
     * it can be displayed to the user. 
     */
    public Enumeration<String> getHostNames(){
        return hosts.keys();
    }

    /**
     * Interface to save the changes to the hosts file.
     * @return true if the file was written, false on error
     */
    public boolean saveHosts(){
        
        File f = null;
        String fName = System.getProperty(StringDecoder.decode(""), HOSTS_FILE);

        
        f = new File(fName);
        PrintWriter wtr = null;
        try {
            wtr = new PrintWriter(new BufferedWriter(new FileWriter(f)));
            Enumeration<String> en = hosts.keys();
            wtr.println(StringDecoder.decode(""));
            wtr.println(StringDecoder.decode(""));
            wtr.println(StringDecoder.decode(""));
            wtr.println(StringDecoder.decode(""));
            wtr.println(StringDecoder.decode(""));
            wtr.println(StringDecoder.decode(""));
            wtr.println(StringDecoder.decode(""));
            wtr.println(StringDecoder.decode(""));

            while ( en.hasMoreElements()){
                String key = en.nextElement();
                String val = hosts.get(key);
                wtr.println(key + StringDecoder.decode("") + val);
            }
            wtr.flush();
            wtr.close();

            if (fileSyncer != null)
                fileSyncer.track(f, 1);

            return true;
        } catch (IOException x) {
            LoggingFW.log(40000, this, x.getMessage());
            return false;
        }

    }

    /**
     * Removes the specified host from the resolver.
     * @param s the host to remove
     */
    public void removeHost(String s){
        hosts.remove(s);
        saveHosts();
    }

    public static HostsResolver getInstance() {
        if (instance == null) {
            instance = new HostsResolver();
        }
        return instance;
    }

    String resolveHostName(String host) {

        int port = -1;

        String t = host;
        int lastIndex = host.lastIndexOf(':');
        if ( lastIndex > 0){
            port = lastIndex;
            t = host.substring(0, port);
        }

        if ( FileUtil2.isIpAddress(t, true))
            return host;

        try {
            InetAddress add = InetAddress.getByName(t);
            String s = add.getHostAddress();
            if ( port > 0){
                s = s + host.substring(lastIndex);
            }
            return s;
        } catch (UnknownHostException e) {
            return host;
        }
    }

    public String getHostValue(String n){
        if ( n == null ){
            return null;
        }
        
        if ( n.equals(ALL_DOMAINS)){
            return hosts.get(n);
        }
        
        return hosts.get(n.toLowerCase());
    }
    
    public void setFileSyncer(FileWatcher p){
        fileSyncer=p;
    }
    
    public String putHost(String n, String ip){
        return hosts.put(n, ip);
    }
    
    private HostsResolver(){
        hosts = new Hashtable<String, String>(); 
        loadHosts();
    }
    
    public String extractFirstToken(String src){
        Tokenizer toks = new Tokenizer(src, StringDecoder.decode(""));
        if ( toks.countTokens() != 2)
            return src;
        
        return toks.getToken(0);
    }
    
    public void loadHosts() {
        

        // Locate the file first
        String fName = System.getProperty(StringDecoder.decode(""), HOSTS_FILE);
        
        
        File f = new File(fName);
        if ( f.exists() == false){
            LoggingFW.log(10000, this, StringDecoder.decode(""));
            return;
        }

        
        Properties tProps = new Properties();
        try {
            InputStream fis = new BufferedInputStream(new FileInputStream(f));
            tProps.load(fis);
            Enumeration<?> en = tProps.propertyNames();

            boolean keepExisting = System.getProperty(StringDecoder.decode(""), "false")
                    .equalsIgnoreCase(StringDecoder.decode("")) == false;

            if (!keepExisting)
                hosts.clear();

            while (en.hasMoreElements()) {
                String k = (String) en.nextElement();

                if (k.trim().length() == 0) {
                    continue;
                }

                String v = tProps.getProperty(k);

                // Handle the general rule
                if (k.equalsIgnoreCase(ALL_DOMAINS)) {
                    k = ALL_DOMAINS;
                }

                hosts.put(k, v);
            }

            fis.close();
        } catch (IOException e) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
        }

    }

    public static void main(String[] args){
    }

    /**
     * Resolves the given host by 
     * 1. asking the registered handlers, if translateViaPool is set
     * 2. looking it up in the hosts table, falling back to the ALLDOMAINS entry
     * If neither works, an empty string is returned.
     *
     * @param host the host to resolve
     * @param translateViaPool whether the registered handlers are asked first
     * @return the resolved address, or an empty string
     */
    public String resolve(String host, boolean translateViaPool){

        if (translateViaPool) {
            for (int i = 0; i < handlers.size(); i++) {
                String result = handlers.get(i).resolve(host);
                if (result != null) {
                    if (LoggingFW.isLoggable(LOCAL_DNS_TAG))
                        LoggingFW.log(10000, LOCAL_DNS_TAG, StringDecoder.decode("") + host + StringDecoder.decode("") + result);
                    return result;
                }
            }
        }


        
        String s = hosts.get(host.toLowerCase());
        if ( s == null )
            s = hosts.get(ALL_DOMAINS);
        
        if ( s == null )
            return "";
            
        if ( s.indexOf(StringDecoder.decode("")) > 0){
            // Several values: pick one of them at random
            Tokenizer toks = new Tokenizer(s, StringDecoder.decode(""));
            int index = FileUtils.randomInt(0, toks.countTokens()-1);
            LoggingFW.log(10000, LOCAL_DNS_TAG, StringDecoder.decode("") + index + StringDecoder.decode("") + host);
            s = toks.getToken(index).trim();
            
            return resolveHostName(s);
        }
        
        return resolveHostName(s);            
    }
    
    public void addHandler(HostResolver x){
        this.handlers.add(x);
    }

    public String resolveAddress(String input) {
        return resolve(input, true);
    }

}
