package com.velronia.net.http;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.UnsupportedEncodingException;

/**
 * <p>
 * Encoding/decoding helpers with charset fallbacks.
 * </p>
 *
 */
public class StringCodec {

    public static final String LATIN1_CHARSET = "ISO-8859-1";
    public static final String ASCII_CHARSET = "US-ASCII";

    private static final String LOG_TAG = "com.velronia.commons.net.httpclient";

    /**
     * Decode the supplied byte array using the specified charset. Falls back to ISO-8859-1 when the
     * charset is missing or unsupported.
     */
    public static String decode(byte[] data, int offset, int length, String charset) {
        if (data == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }
        String effectiveCharset = charset;
        if (effectiveCharset == null || effectiveCharset.equals("")) {
            effectiveCharset = LATIN1_CHARSET;
        }
        try {
            return new String(data, offset, length, effectiveCharset);
        } catch (UnsupportedEncodingException usex) {
            LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
            try {
                return new String(data, offset, length, LATIN1_CHARSET);
            } catch (UnsupportedEncodingException ignored) {
                LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
                return new String(data, offset, length);
            }
        }
    }

    /**
     * Decode using ISO-8859-1.
     */
    public static String decodeLatin1(byte[] data) {
        return decodeWithCharset(data, null);
    }

    /**
     * Decode using US-ASCII if available, falling back to the default charset.
     */
    public static String decodeAscii(byte[] data, int offset, int length) {
        if (data == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }
        try {
            return new String(data, offset, length, ASCII_CHARSET);
        } catch (UnsupportedEncodingException usex) {
            LoggingFW.log(30000, LOG_TAG, StringDecoder.decode(""));
            return new String(data, offset, length);
        }
    }

    /**
     * Decode using ISO-8859-1.
     */
    public static String decodeDefault(byte[] data, int offset, int length) {
        return decode(data, offset, length, null);
    }

    /**
     * Decode ASCII bytes using the US-ASCII charset strictly. An unsupported charset is
     * rethrown as a runtime exception.
     */
    public static String decodeAsciiStrict(byte[] data, int offset, int length) {
        if (data == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }
        try {
            return new String(data, offset, length, ASCII_CHARSET);
        } catch (UnsupportedEncodingException usex) {
            throw new RuntimeException(StringDecoder.decode(""));
        }
    }

    /**
     * Decode an entire ASCII byte array with strict semantics.
     */
    public static String decodeAsciiBytes(byte[] data) {
        return decodeAsciiStrict(data, 0, data.length);
    }

    /**
     * Encode ASCII characters without allowing platform charset fallback.
     */
    public static byte[] encodeAscii(String value) {
        if (value == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }
        try {
            return value.getBytes(ASCII_CHARSET);
        } catch (UnsupportedEncodingException usex) {
            throw new RuntimeException(StringDecoder.decode(""));
        }
    }

    /**
     * Safe ASCII encoding that falls back to the default charset instead of throwing.
     */
    public static byte[] encodeAsciiSafe(String value) {
        if (value == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }
        try {
            return value.getBytes(ASCII_CHARSET);
        } catch (UnsupportedEncodingException usex) {
            LoggingFW.log(30000, LOG_TAG, StringDecoder.decode(""));
            return value.getBytes();
        }
    }

    /**
     * Encode using the supplied charset, defaulting to ISO-8859-1 and logging if the charset is
     * unavailable.
     */
    public static byte[] encode(String value, String charset) {
        if (value == null) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }
        String effectiveCharset = charset;
        if (effectiveCharset == null || effectiveCharset.equals("")) {
            effectiveCharset = LATIN1_CHARSET;
        }
        try {
            return value.getBytes(effectiveCharset);
        } catch (UnsupportedEncodingException usex) {
            LoggingFW.log(30000, LOG_TAG,
                    StringDecoder.decode("") + effectiveCharset + StringDecoder.decode(""));
            try {
                return value.getBytes(LATIN1_CHARSET);
            } catch (UnsupportedEncodingException ignored) {
                LoggingFW.log(30000, LOG_TAG, StringDecoder.decode(""));
                return value.getBytes();
            }
        }
    }

    /**
     * Encode using ISO-8859-1.
     */
    public static byte[] encodeDefault(String value) {
        return encode(value, null);
    }

    /**
     * Decode the whole array using the supplied charset, with the same fallbacks as decode.
     */
    public static String decodeWithCharset(byte[] data, String charset) {
        return decode(data, 0, data.length, charset);
    }

    /**
     * Decode the whole array using US-ASCII, falling back to the default charset.
     */
    public static String decodeAsciiArray(byte[] data) {
        return decodeAscii(data, 0, data.length);
    }
}
