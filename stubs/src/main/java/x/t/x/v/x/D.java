/* Adapter for the DKIM library that the dkim package was written against, under the short names it imports:
 * each type hands on to Apache jDKIM (org.apache.james.jdkim), which does the signing and verifying. */
package x.t.x.v.x;

/** A DKIM-Signature header's record (jDKIM's SignatureRecord). */
public class D {

    final org.apache.james.jdkim.api.SignatureRecord record;

    public D(org.apache.james.jdkim.api.SignatureRecord record) {
        this.record = record;
    }

    /** Checks that the record has its required tags; throws IllegalStateException when not. */
    public void j() {
        record.validate();
    }

    /** @return the selector of the signer's key */
    public CharSequence k_6() {
        return record.getSelector();
    }

    public org.apache.james.jdkim.api.SignatureRecord toJdkim() {
        return record;
    }

    @Override
    public String toString() {
        return record.toString();
    }
}
