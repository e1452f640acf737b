/* Adapter for the DKIM library that the dkim package was written against, under the short names it imports:
 * each type hands on to Apache jDKIM (org.apache.james.jdkim), which does the signing and verifying. */
package x.t.x.v.e;

/** A temporary DKIM failure, such as a key that cannot be looked up now (jDKIM's TempFailException). */
public class f extends D {

    private static final long serialVersionUID = 1L;

    public f(String message) {
        super(message);
    }
}
