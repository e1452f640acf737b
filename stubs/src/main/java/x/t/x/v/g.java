/* Adapter for the DKIM library that the dkim package was written against, under the short names it imports:
 * each type hands on to Apache jDKIM (org.apache.james.jdkim), which does the signing and verifying. */
package x.t.x.v;

import java.security.PrivateKey;

import x.t.x.v.e.D;
import x.t.x.v.x.k;

/** Signs messages with a private key (jDKIM's DKIMSigner). */
public class g {

    private final org.apache.james.jdkim.DKIMSigner signer;

    /** @param template the signature record to fill, as DKIM-Signature tags (v=1; a=rsa-sha256; d=...; s=...; h=...) */
    public g(String template, PrivateKey privateKey) {
        signer = new org.apache.james.jdkim.DKIMSigner(template, privateKey);
    }

    public x.t.x.v.x.D i(String template) {
        return new x.t.x.v.x.D(signer.newSignatureRecordTemplate(template));
    }

    public k i(x.t.x.v.x.D record) throws x.t.x.v.e.H {
        try {
            return new k(signer.newBodyHasher(record.toJdkim()));
        } catch (org.apache.james.jdkim.exceptions.PermFailException e) {
            throw new x.t.x.v.e.H(e.getMessage());
        }
    }

    /** @return the DKIM-Signature header for the headers and the body hashed so far */
    public String i(x.t.x.v.x.g headers, k body) throws x.t.x.v.e.H {
        try {
            return signer.sign(headers, body.toJdkim());
        } catch (org.apache.james.jdkim.exceptions.PermFailException e) {
            throw new x.t.x.v.e.H(e.getMessage());
        }
    }
}
