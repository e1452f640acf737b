/* Adapter for the DKIM library that the dkim package was written against, under the short names it imports:
 * each type hands on to Apache jDKIM (org.apache.james.jdkim), which does the signing and verifying. */
package x.t.x.v.x;

import java.util.List;

import x.t.x.v.e.f;

/** Looks up the public key records of a signer (jDKIM's PublicKeyRecordRetriever). */
public interface H extends org.apache.james.jdkim.api.PublicKeyRecordRetriever {

    List<String> i(CharSequence method, CharSequence selector, CharSequence domain) throws f, x.t.x.v.e.H;

    @Override
    default List<String> getRecords(CharSequence method, CharSequence selector, CharSequence domain)
            throws org.apache.james.jdkim.exceptions.TempFailException, org.apache.james.jdkim.exceptions.PermFailException {
        try {
            return i(method, selector, domain);
        } catch (f e) {
            throw new org.apache.james.jdkim.exceptions.TempFailException(e.getMessage());
        } catch (x.t.x.v.e.H e) {
            throw new org.apache.james.jdkim.exceptions.PermFailException(e.getMessage());
        }
    }
}
