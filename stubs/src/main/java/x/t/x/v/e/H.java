/* Adapter for the DKIM library that the dkim package was written against, under the short names it imports:
 * each type hands on to Apache jDKIM (org.apache.james.jdkim), which does the signing and verifying. */
package x.t.x.v.e;

/** A permanent DKIM failure (jDKIM's PermFailException). */
public class H extends D {

    private static final long serialVersionUID = 1L;

    public H(String message) {
        super(message);
    }
}
