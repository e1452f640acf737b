/* Adapter for the DKIM library that the dkim package was written against, under the short names it imports:
 * each type hands on to Apache jDKIM (org.apache.james.jdkim), which does the signing and verifying. */
package x.t.x.v.x;

import java.util.List;

/** The header fields of a message (jDKIM's Headers). */
public interface g extends org.apache.james.jdkim.api.Headers {

    /** @return the names of all fields, in message order */
    List<String> i();

    /** @return the whole lines of the fields with this name */
    List<String> i(String name);

    @Override
    default List<String> getFields() {
        return i();
    }

    @Override
    default List<String> getFields(String name) {
        return i(name);
    }
}
