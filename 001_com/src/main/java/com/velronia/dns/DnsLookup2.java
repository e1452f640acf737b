/*
 * Checks once whether a class, named by a decoded string, can be loaded and has a (String, int)
 * constructor, and turns dnsjava lookups into plain string lists. A single shared instance is
 * created on first request. The lookup builds and runs a dnsjava Lookup for the named record type,
 * then converts each returned record to one or more strings according to its record class.
 */
package com.velronia.dns;

import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import unnamed.StringDecoder;

public class DnsLookup2 {
    /**
     * Caches the isAvailable outcome, so the class check runs only while the state is still 0.
     */
    private int state = 0; // 0 - unknown, 1 - not available, 2 - available
    
    public boolean isAvailable(){

        if ( state == 1 )
            return false;

        if ( state == 2 )
            return true;

        // Any Throwable, whether the class is missing or lacks the constructor, sets state 1, so
        // the check is not retried.
        try {
            Class c = Class.forName(StringDecoder.decode(""));
            c.getConstructor(new Class[]{String.class, int.class});

            state = 2 ; // success
            
            return true;
        } catch (Throwable x) {
            state = 1; // failed
        }
    
        return false;
    }

    private static DnsLookup2 instance = null;

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static DnsLookup2 getInstance(){
        if ( instance == null ){
            instance = new DnsLookup2();
        }
        return instance;
    }

    private DnsLookup2(){
    }

    /**
     * Looks up the records of the given type using dnsjava.
     * @param dns the DNS server to use, or null for the default
     * @param name the name to look up
     * @param type the record type
     * @return the values of the records found
     */
    public List<String> lookup(String dns, String name, String type){
        // The result is never null; a null name returns this list empty.
        List<String> input = new ArrayList<String>();

        if ( name == null )
            return input;

        // A name matching the decoded value returns a single decoded entry without any DNS query.
        if ( name.equalsIgnoreCase(StringDecoder.decode(""))){
            input.add(StringDecoder.decode(""));
            return input;
        }

        try {

            // A null or blank server leaves the system property as it was; a set value stays in
            // place for later lookups.
            if ( dns != null && dns.trim().length() > 0)
                System.setProperty(StringDecoder.decode(""), dns);

            int t = Type.value(type);
            Record[] records = (new Lookup(name, t)).run();
            // run returns null when nothing is found, which is reported as a list with one blank
            // element.
            if ( records == null ){
                input.add("");
                return input;
            }

            for(Record x: records) {
                if ( x instanceof MXRecord){
                    MXRecord m = (MXRecord)x;
                    // For example, priority 10 and target mail.example.org give 10, the decoded
                    // separator, then mail.example.org.
                    input.add("" + m.getPriority() + StringDecoder.decode("") + m.getTarget());
                }
                else if ( x instanceof PTRRecord ){
                    PTRRecord ptr = (PTRRecord)x;
                    input.add(ptr.getTarget().toString());
                }
                else if ( x instanceof CNAMERecord ){
                    CNAMERecord cn = (CNAMERecord)x;
                    input.add(cn.getTarget().toString());
                }
                else if ( x instanceof ARecord ){
                    ARecord a = (ARecord)x;
                    input.add(a.getAddress().getHostAddress());
                }
                else if ( x instanceof AAAARecord){
                    AAAARecord r = (AAAARecord)x;
                    input.add(r.getAddress().getHostAddress());
                } else if ( x instanceof TXTRecord){
                    TXTRecord r = (TXTRecord)x;
                    // Each TXT string becomes its own element, so one record can add several
                    // entries.
                    for (Object s : r.getStrings()){
                        input.add(s.toString());
                    }
                } else if ( x instanceof NSRecord){
                    NSRecord r = (NSRecord)x;
                    input.add(r.getTarget().toString());
                }
                else {
                    // Record types not handled above fall back to the record's owner name.
                    input.add(x.getName().toString());
                }
            }
            return input;
        } catch (Throwable x) {
            // Any failure gives the same one-element list as a query that found nothing.
            input.add("");
            return input;
        }
    }
}
