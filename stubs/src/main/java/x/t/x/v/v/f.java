/* Adapter for the DKIM library that the dkim package was written against, under the short names it imports:
 * each type hands on to Apache jDKIM (org.apache.james.jdkim), which does the signing and verifying. */
package x.t.x.v.v;

import org.apache.james.jdkim.tagvalue.SignatureRecordImpl;

/** A signature record parsed from the text of a DKIM-Signature header (jDKIM's SignatureRecordImpl). */
public class f extends x.t.x.v.x.D {

    public f(String header) {
        super(new SignatureRecordImpl(header.indexOf(':') > 0 && header.regionMatches(true, 0, "DKIM-Signature", 0, 14)
                ? header.substring(header.indexOf(':') + 1) : header));
    }
}
