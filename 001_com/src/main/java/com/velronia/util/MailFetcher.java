/*
 * Plugs into a mail splitter as a text transformer: plain text passes unchanged, and HTML is
 * handed to an attribute rewriter together with the TransferStats set by filterMessage or
 * setStore. It also fetches a URL by hand over a raw socket, plain or TLS, following redirects for
 * up to twenty hops. Status, headers, body, certificate chain and the result of the certificate
 * check are gathered into a MimePart. fetchResponse starts the chain at hop 1 and puts the visited
 * URLs in order.
 */
package com.velronia.util;

import com.velronia.logging.Logger2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.velronia.commons.net.mail.MailUtil;
import com.velronia.mail.test.MailMessage;
import com.velronia.mail.test.MailSplitter;
import com.velronia.mail.test.TextTransformer;
import com.velronia.core.error.ProcessingException;

public class MailFetcher implements TextTransformer {
    /**
     * Set by setStore or filterMessage and read only by transformHtml; being instance state, it
     * means one fetcher works with one store at a time.
     */
    private TransferStats store;

    @Override
    public String transformPlainText(String input) {
        return input;
    }

    /**
     * The key is the String hash of the URL with a fixed suffix appended, so hashMatches compares
     * two 32-bit hashes, and equal keys do not prove equal URLs.
     */
    public static int hashKey(String normalizedUrl) {
        return (normalizedUrl + unnamed.D.k("")).hashCode();
    }

    public MimePart fetchResponse(String url) {
        // For A redirecting to B and then to C, unwinding adds C and then B to the warnings, this
        // line adds A, and the reverse yields A, B, C.
        MimePart response = fetchUrl(url, 1);
        if (response != null) {
            response.addWarning(url);
            Collections.reverse(response.getWarnings());
        }
        return response;
    }

    /**
     * Builds a socket factory whose trust manager accepts every client and server chain; it is
     * used only after a normal handshake fails. If the SSL context cannot be created or
     * initialised, the error is logged and null is returned.
     */
    private SSLSocketFactory trustAllSocketFactory() {
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }
        }};
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            return sc.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            Logger2.log(40000, this, unnamed.D.k("") + e.getMessage());
        } catch (KeyManagementException e) {
            Logger2.log(40000, this, unnamed.D.k("") + e.getMessage());
        }
        return null;
    }

    /**
     * Hop 1 is the first request. Errors from URL parsing, host lookup, I/O or the request are
     * stored as the result's error text rather than thrown.
     */
    private MimePart fetchUrl(String url, int iteration) {
        MimePart result = new MimePart();
        try {
            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();
            int port = parsedUrl.getPort();
            // A missing path becomes empty text, and a query, when present, is appended after a
            // separator.
            String path = parsedUrl.getPath() != null && !parsedUrl.getPath().isEmpty() ? parsedUrl.getPath() : "";
            path = path + (parsedUrl.getQuery() == null ? "" : unnamed.D.k("") + parsedUrl.getQuery());
            boolean https = parsedUrl.getProtocol().equalsIgnoreCase(unnamed.D.k(""));
            FetchResult fetchResult;
            if (https) {
                // Only HTTPS results have the attachment flag set; connectSsl also reports whether
                // the certificate check passed.
                result.setAttachment(true);
                fetchResult = connectSsl(url, host, port, path);
            } else {
                fetchResult = connectPlain(url, host, port, path);
            }
            result.parseStatus(fetchResult.statusLine);
            result.setSource(fetchResult.body);
            result.setSubject(fetchResult.extra);
            result.setFlagged(fetchResult.secure);
            result.setCertificates(fetchResult.certificates);
            result.setPath(parsedUrl.getPath());
            result.setName(host);
            // True only at the hop limit: for example, a 302 seen on hop 20 is kept as the final
            // answer with this flag set.
            result.setSigned(iteration >= 20);
            int status = result.getStatusCode();
            // Follow redirects until the hop limit is reached
            if (status >= 300 && status < 400 && iteration < 20) {
                String location = result.getHeader("");
                if (location != null) {
                    String redirectUrl;
                    try {
                        // Building a URL succeeds only for an absolute target; a
                        // MalformedURLException sends control to the branch that resolves relative
                        // targets.
                        new URL(location);
                        redirectUrl = location;
                    } catch (MalformedURLException e) {
                        // Relative target: resolve it against the current URL
                        if (location.startsWith("")) {
                            // Rebuilds the scheme and host, adding the port only when the current
                            // URL named one (getPort is -1 otherwise), then appends the target as
                            // given.
                            redirectUrl = parsedUrl.getProtocol() + unnamed.D.k("") + parsedUrl.getHost() + (parsedUrl.getPort() < 0 ? "" : unnamed.D.k("") + parsedUrl.getPort()) + location;
                        } else {
                            String currentPath = parsedUrl.getPath();
                            if (currentPath != null) {
                                // All path segments except the last are kept, so the target
                                // replaces the final segment of the current path.
                                String[] tokens = FileUtil.splitPath(currentPath);
                                StringBuffer basePath = new StringBuffer();
                                int index = 0;
                                while (index < tokens.length - 1) {
                                    basePath.append("").append(tokens[index++]);
                                }
                                redirectUrl = parsedUrl.getProtocol() + unnamed.D.k("") + parsedUrl.getHost() + (parsedUrl.getPort() < 0 ? "" : unnamed.D.k("") + parsedUrl.getPort()) + basePath.toString() + "" + location;
                            } else {
                                redirectUrl = parsedUrl.getProtocol() + unnamed.D.k("") + parsedUrl.getHost() + (parsedUrl.getPort() < 0 ? "" : unnamed.D.k("") + parsedUrl.getPort()) + "" + location;
                            }
                        }
                    }
                    // The redirected fetch replaces the whole result, so this hop's status and
                    // headers are lost; on unwinding, each hop increments the retry count and
                    // appends the URL it jumped to.
                    result = fetchUrl(redirectUrl, iteration + 1);
                    result.incrementRetry();
                    result.addWarning(redirectUrl);
                }
            }
        } catch (MalformedURLException e) {
            result.setError(unnamed.D.k("") + e.getMessage());
        } catch (UnknownHostException e) {
            result.setError(unnamed.D.k("") + e.getMessage());
        } catch (IOException e) {
            result.setError(unnamed.D.k("") + e.getMessage());
        } catch (ProcessingException e) {
            result.setError(unnamed.D.k("") + e.getMessage());
        }
        return result;
    }

    /**
     * Opens a TLS socket with the platform's default factory; a port of zero or less means the URL
     * named none, and 443 is used.
     */
    private FetchResult connectSsl(String url, String host, int port, String path) throws UnknownHostException, IOException, ProcessingException {
        if (port <= 0) {
            port = 443;
        }
        boolean secure = true;
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
        ArrayList<javax.security.cert.X509Certificate> certificates = new ArrayList<>();
        try {
            // When the handshake completes, the listener copies the peer chain into the shared
            // list; a peer that cannot be verified is logged and adds nothing.
            socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                @Override
                public void handshakeCompleted(HandshakeCompletedEvent event) {
                    try {
                        javax.security.cert.X509Certificate[] peerCerts = event.getPeerCertificateChain();
                        javax.security.cert.X509Certificate[] chain = peerCerts;
                        int count = peerCerts.length;
                        int index = 0;
                        while (index < count) {
                            javax.security.cert.X509Certificate cert = chain[index];
                            certificates.add(cert);
                            ++index;
                        }
                    } catch (SSLPeerUnverifiedException e) {
                        Logger2.log(40000, this, unnamed.D.k("") + e.getMessage());
                    }
                }
            });
            // Handshaking here makes a certificate failure surface now, where the fallback can
            // catch it, rather than on the first write.
            socket.startHandshake();
        } catch (IOException e) {
            if (e instanceof SSLHandshakeException) {
                // Retry without certificate checks and mark the result as not secure
                SSLSocketFactory fallbackFactory = trustAllSocketFactory();
                socket = (SSLSocket) fallbackFactory.createSocket(host, port);
                socket.startHandshake();
                secure = false;
            }
        }
        // Reads on the socket give up after eight seconds.
        socket.setSoTimeout(8000);
        FetchResult result = exchange(host, port, path, socket);
        result.secure = secure;
        result.certificates = certificates;
        return result;
    }

    /**
     * A port of zero or less falls back to 80; unlike connectSsl, no read timeout is set.
     */
    private FetchResult connectPlain(String url, String host, int port, String path) throws UnknownHostException, IOException, ProcessingException {
        if (port <= 0) {
            port = 80;
        }
        Socket socket = SocketFactory.getDefault().createSocket(host, port);
        return exchange(host, port, path, socket);
    }

    /**
     * Sends a short request for the path and reads the reply: the first line is the status line,
     * the lines up to the first empty one form the header block, and the rest is read only for a
     * text body.
     */
    private FetchResult exchange(String host, int port, String path, Socket socket) throws IOException, ProcessingException {
        PrintWriter request = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
        request.println(unnamed.D.k("") + path + unnamed.D.k(""));
        request.println(unnamed.D.k("") + host);
        request.println(unnamed.D.k(""));
        request.println(unnamed.D.k(""));
        request.println(unnamed.D.k(""));
        request.println();
        // PrintWriter hides write failures, so calling checkError after flushing is the only way
        // to notice that the request did not go out.
        request.flush();
        if (request.checkError()) {
            throw new ProcessingException(unnamed.D.k("") + host + unnamed.D.k("") + port);
        }
        BufferedReader response = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String statusLine = null;
        String line = null;
        StringBuffer body = new StringBuffer();
        // Each header line is rejoined with CRLF so the block can be parsed as message headers;
        // end of stream also stops the loop.
        while ((line = response.readLine()) != null && !line.isEmpty()) {
            if (statusLine == null) {
                statusLine = line;
                continue;
            }
            body.append(line).append("\r\n");
        }
        MimePart parser = new MimePart();
        parser.setSource(body.toString());
        parser.parseHeaders();
        StringBuffer extra = new StringBuffer();
        // Non-text bodies are left unread and dropped when the socket closes, so extra stays
        // empty.
        if (parser.isTextBody()) {
            while ((line = response.readLine()) != null) {
                extra.append(line).append("\r\n");
            }
        }
        response.close();
        request.close();
        socket.close();
        FetchResult result = new FetchResult();
        result.statusLine = statusLine;
        result.body = body.toString();
        result.extra = extra.toString();
        return result;
    }

    public void setStore(TransferStats store) {
        this.store = store;
    }

    /**
     * Parses the raw bytes as a MIME message and passes this object to the splitter as the
     * transformer; when the splitter returns true, the rewritten message is returned as bytes. A
     * parse error, or a result of false, gives null; in the second case three header values are
     * logged, and any failure reading them is logged instead.
     */
    public byte[] filterMessage(TransferStats store, byte[] message) {
        // Assigned before splitting, so transformHtml sees this store if the splitter calls it.
        this.store = store;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(message);
        try {
            MimeMessage mimeMessage = MailUtil.parseMessage(inputStream);
            MailSplitter splitter = new MailSplitter();
            if (splitter.transformMessage(mimeMessage, this)) {
                return MailUtil.toBytes(mimeMessage);
            }
        } catch (MessagingException e) {
            Logger2.log(40000, this, unnamed.D.k("") + e.getMessage());
            return null;
        }
        try {
            MailMessage mm = new MailMessage(message);
            String head = mm.getText();
            String firstHeader = MailMessage.getHeaderValue(head, "");
            String secondHeader = MailMessage.getHeaderValue(head, "");
            String thirdHeader = MailMessage.getHeaderValue(head, "");
            Logger2.log(30000, this, unnamed.D.k("") + secondHeader + unnamed.D.k("") + firstHeader + unnamed.D.k("") + thirdHeader);
        } catch (Throwable e) {
            Logger2.log(30000, this, unnamed.D.k("") + e.getMessage());
        }
        return null;
    }

    @Override
    public String transformHtml(String input) {
        // Uses whichever store was last set; it is null if neither setStore nor filterMessage has
        // run.
        HtmlAttributeRewriter rewriter = new HtmlAttributeRewriter();
        return rewriter.rewriteAttributes(input, store);
    }

    public static boolean hashMatches(String normalizedUrl, int key) {
        return MailFetcher.hashKey(normalizedUrl) == key;
    }

    /**
     * Carries one exchange's parts to fetchUrl: the status line, the header block as body, the
     * body text as extra and, for TLS only, whether the check passed and the peer chain.
     */
    private static class FetchResult {
        String statusLine;
        String body;
        String extra;
        boolean secure;
        List<javax.security.cert.X509Certificate> certificates;

        private FetchResult() {
        }
    }
}
