/*
 * Validates an e-mail style address and splits it into a local part and a domain. It rebuilds the
 * domain by prefixing each of its pieces with a fixed separator and joining them with a delimiter.
 * The constructor rejects addresses that do not split into exactly two tokens, and main only
 * prints a sample.
 */
package com.velronia.commons.ldap;

import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailAddress {

    private String address;
    private String separator;

    public MailAddress(String address) throws AddressException {
        // Will throw an error if the address does not conform to expected format
        InternetAddress iaddress = new InternetAddress(address);
        StringTokenizer fields = new StringTokenizer(address, unnamed.M.B(""));
        // The tokenizer skips empty tokens, so this rejects anything the delimiter does not cut
        // into exactly two non-empty pieces.
        if (fields.countTokens() != 2) {
            throw new AddressException();
        }
        this.address = address;
        this.separator = new String(unnamed.M.B(""));
    }

    public static void main(String[] args) {
        try {
            MailAddress address = new MailAddress(unnamed.M.B(""));
            System.out.println(
                    unnamed.M.B("") + address.getAddress() + unnamed.M.B("") + address.getFormattedDomain());
        } catch (AddressException e) {
            System.out.println(e.getMessage());
        }
    }

    public String getLocalPart() {
        String[] tokens = address.split(unnamed.M.B(""));
        return tokens[0];
    }

    public String getAddress() {
        return this.address;

    }
    public String getFormattedDomain() {
        String[] tokens = address.split(unnamed.M.B(""));
        return formatDomain(tokens[1]);
    }

    public String formatDomain(String fullname) {
        String newName = new String();
        StringTokenizer fields = new StringTokenizer(fullname, unnamed.M.B(""));
        while (fields.hasMoreTokens()) {
            // A delimiter goes only between pieces, so three pieces a, b, c give separator+a,
            // delimiter, separator+b, delimiter, separator+c, and an empty domain gives an empty
            // string.
            if (newName.length() > 0) {
                newName += unnamed.M.B("");
            }
            newName += this.separator + fields.nextToken();
        }
        return newName;
    }
}
