/* Adapter for the DKIM library that the dkim package was written against, under the short names it imports:
 * each type hands on to Apache jDKIM (org.apache.james.jdkim), which does the signing and verifying. */
package x.t.x.v;

import java.util.ArrayList;
import java.util.List;

import x.t.x.v.e.D;
import x.t.x.v.x.k;

/** Verifies the DKIM signatures of messages, looking keys up in DNS (jDKIM's DKIMVerifier). */
public class H {

    private final org.apache.james.jdkim.DKIMVerifier verifier;

    public H() {
        verifier = new org.apache.james.jdkim.DKIMVerifier();
    }

    public H(x.t.x.v.x.H keyRecords) {
        verifier = new org.apache.james.jdkim.DKIMVerifier(keyRecords);
    }

    /** @return the hasher that the whole message is written to, or null when it has no signature */
    public k i(x.t.x.v.x.g headers) throws D {
        try {
            org.apache.james.jdkim.api.BodyHasher hasher = verifier.newBodyHasher(headers);
            return hasher == null ? null : new k(hasher);
        } catch (org.apache.james.jdkim.exceptions.FailException e) {
            throw D.of(e);
        }
    }

    /** @return the signatures that verified */
    public List<x.t.x.v.x.D> i(k body) throws D {
        try {
            List<x.t.x.v.x.D> result = new ArrayList<x.t.x.v.x.D>();
            List<org.apache.james.jdkim.api.SignatureRecord> records = verifier.verify(body.toJdkim());
            if (records != null) {
                for (org.apache.james.jdkim.api.SignatureRecord record : records) {
                    result.add(new x.t.x.v.x.D(record));
                }
            }
            return result;
        } catch (org.apache.james.jdkim.exceptions.FailException e) {
            throw D.of(e);
        }
    }
}
