package com.velronia.commons.comparators;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.Ipv4Utils;

import java.util.Comparator;

/**
 * Compares strings by the numeric value returned by
 * {@link Ipv4Utils#dottedToLong(String)}, so "1.2.2.10" comes after "1.2.2.9".
 * Strings that cannot be converted are compared as plain strings.
 * If either value is null, both are treated as equal.
 */
public class NumericStringComparator implements Comparator<String> {
    @Override
    public int compare(String o1, String o2) {
    	if ( (o1==null) || (o2==null) ) { // Do not allow null values
    		return 0;
    	}    	
    	// Deal with IP Addresses
    	try {
    		long n1;
    		long n2;
    		n1 = Ipv4Utils.dottedToLong(o1);
    		n2 = Ipv4Utils.dottedToLong(o2);
    		return Long.compare(n1, n2);
    	} catch ( InvalidInputException ex ) {}

    	// Fall back to plain string comparison
    	return o1.compareTo(o2); 
    }
}
