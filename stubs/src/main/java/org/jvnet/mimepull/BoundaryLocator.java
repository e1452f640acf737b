/* Written for this project: a helper that no mimepull release holds, placed in mimepull's package where its
 * callers look for it. It finds the MIME boundary of a stored mail before mimepull parses the parts. */
package org.jvnet.mimepull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoundaryLocator {

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))");

    private boolean contentTypeHeaderMissing;

    /**
     * Reads the header block of the mail and returns the boundary of its Content-Type header. When the
     * mail has no Content-Type header, the first line of the body that starts with "--" gives the
     * boundary and {@link #isContentTypeHeaderMissing()} turns true.
     *
     * @return the boundary without its leading dashes, or null when none is found
     */
    public String extractBoundary(File mailFile) throws IOException {
        contentTypeHeaderMissing = true;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(mailFile), StandardCharsets.ISO_8859_1))) {
            StringBuilder contentType = null;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (contentType != null && (line.startsWith(" ") || line.startsWith("\t"))) {
                    contentType.append(' ').append(line.trim());
                } else if (line.regionMatches(true, 0, "Content-Type:", 0, 13)) {
                    contentTypeHeaderMissing = false;
                    contentType = new StringBuilder(line.substring(13));
                } else if (contentType != null) {
                    break;
                }
            }
            if (contentType != null) {
                Matcher matcher = BOUNDARY.matcher(contentType);
                return matcher.find() ? (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)) : null;
            }
            while ((line = in.readLine()) != null) {
                if (line.startsWith("--") && line.trim().length() > 2) {
                    return line.trim().substring(2);
                }
            }
            return null;
        }
    }

    public boolean isContentTypeHeaderMissing() {
        return contentTypeHeaderMissing;
    }
}
