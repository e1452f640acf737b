/* Adapter for the DKIM library that the dkim package was written against, under the short names it imports:
 * each type hands on to Apache jDKIM (org.apache.james.jdkim), which does the signing and verifying. */
package x.t.x.v.e;

/** A DKIM failure (jDKIM's FailException). */
public class D extends Exception {

    private static final long serialVersionUID = 1L;

    public D(String message) {
        super(message);
    }

    /** @return jDKIM's exception as one of these: temporary, permanent, or other failure */
    public static D of(org.apache.james.jdkim.exceptions.FailException e) {
        if (e instanceof org.apache.james.jdkim.exceptions.TempFailException) {
            return new f(e.getMessage());
        }
        if (e instanceof org.apache.james.jdkim.exceptions.PermFailException) {
            return new H(e.getMessage());
        }
        return new D(e.getMessage());
    }
}
