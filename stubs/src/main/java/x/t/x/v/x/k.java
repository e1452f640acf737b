/* Adapter for the DKIM library that the dkim package was written against, under the short names it imports:
 * each type hands on to Apache jDKIM (org.apache.james.jdkim), which does the signing and verifying. */
package x.t.x.v.x;

import java.io.OutputStream;

/** Takes the message and hashes its body (jDKIM's BodyHasher). */
public class k {

    final org.apache.james.jdkim.api.BodyHasher hasher;

    public k(org.apache.james.jdkim.api.BodyHasher hasher) {
        this.hasher = hasher;
    }

    /** @return the stream that the message is written to */
    public OutputStream i() {
        return hasher.getOutputStream();
    }

    public org.apache.james.jdkim.api.BodyHasher toJdkim() {
        return hasher;
    }
}
