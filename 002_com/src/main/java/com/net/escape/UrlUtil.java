package com.net.escape;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import strings.StringDecoder;

public class UrlUtil
{
    private static final Pattern relativeUrlPattern = Pattern.compile(StringDecoder.decode(""));
    private static final Pattern absoluteUrlPattern = Pattern.compile(StringDecoder.decode(""));
    private static final Pattern mailtoPattern = Pattern.compile(StringDecoder.decode(""));
    private static final Pattern extractPattern = Pattern.compile(StringDecoder.decode(""));
    private static final Pattern plainUrlPattern = Pattern.compile(StringDecoder.decode(""));

    /**
     * Extracts a URL from the given input.
     * <p>
     * If the trimmed input matches the extract pattern, its second group is returned.
     * </p>
     * <p>
     * If the trimmed input matches the plain or relative URL pattern, it is returned.
     * </p>
     * <p>
     * Otherwise, it returns the default value.
     * </p>
     *
     * @param input        the input string to extract or validate the URL from
     * @param defaultValue the default value to return if no valid URL is found
     * @return the extracted URL or the default value
     */
    public static String extractUrl(String input, String defaultValue)
    {
        if (input == null)
        {
            return null;
        }

        String trimmedInput = input.trim();

        Matcher extractMatcher;
        if ((extractMatcher = extractPattern.matcher(trimmedInput)).matches())
        {
            return extractMatcher.group(2);
        }
        else if (plainUrlPattern.matcher(trimmedInput).matches())
        {
            return trimmedInput;
        }
        else if (relativeUrlPattern.matcher(trimmedInput).matches())
        {
            return trimmedInput;
        }
        return defaultValue;
    }

    /**
     * Extracts a URL from the given input, falling back to an empty string.
     *
     * @param br the input string to extract or validate the URL from
     * @return the extracted URL or an empty string
     */
    public static String extractUrl(String br)
    {
        return extractUrl(br, "");
    }

    /**
     * Ensures that the given URL has a scheme.
     * <p>
     * The URL is returned unchanged if it starts with a known prefix, contains no
     * character outside a scheme's character set, or starts with an allowed scheme.
     * Otherwise it is returned with a prefix prepended.
     * </p>
     *
     * @param value the URL to check and modify if necessary
     * @return the URL, prefixed where needed
     */
    public static String ensureUrlScheme(String value)
    {
        if (value == null)
        {
            return null;
        }

        int valueLength;
        if ((valueLength = value.length()) < 1)
        {
            return value;
        }

        if (value.startsWith(""))
        {
            return value;
        }

        if (value.startsWith(StringDecoder.decode("")))
        {
            return value;
        }

        // Find the end of the leading run of scheme characters.
        int end = 0;
        for (; end < valueLength; end++)
        {
            char character;
            if (((character = value.charAt(end)) < 97 || character > 122)
                    && (character < 65 || character > 90)
                    && (character < 48 || character > 57)
                    && character != '.'
                    && character != '+'
                    && character != '-')
            {
                break;
            }
        }

        if (end == valueLength)
        {
            return value;
        }

        return value.charAt(end) == ':' && isAllowedScheme(value.substring(0, end).toLowerCase())
                ? value
                : new StringBuilder(StringDecoder.decode("")).append(value).toString();
    }

    private static final Pattern blockedSchemePattern = Pattern.compile(StringDecoder.decode(""));
     private static boolean isAllowedScheme(String protocol) {
        Matcher matcher = blockedSchemePattern.matcher(protocol);
        if (matcher.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Validates the given URL, falling back to a fixed default value.
     *
     * @param value the URL to be sanitized
     * @return the URL if it is valid, otherwise the default value
     */
    public static String sanitizeUrl(String value)
    {
        return UrlUtil.validateUrlOrDefault(value, StringDecoder.decode(""));
    }

    /**
     * Validates the given URL and returns it if it matches certain patterns,
     * otherwise returns the default URL.
     *
     * @param url        the URL to be validated
     * @param defaultUrl the default URL to be returned if the given URL is not valid
     * @return validated url or default value if invalid
     */
    public static String validateUrlOrDefault(String url, String defaultUrl)
    {
        if (url == null)
        {
            return null;
        }

        if (absoluteUrlPattern.matcher(url).matches())
        {
            return url;
        }

        if (mailtoPattern.matcher(url).matches())
        {
            return url;
        }

        return defaultUrl;
    }

    /**
     * Ensures that the given URL has a prefix. If the URL does not match the
     * prefix pattern, the prefix is added.
     *
     * @param url The URL to check and update if necessary.
     * @return The URL with the added prefix if applicable, or the original URL.
     */
    public static String ensureUrlPrefix(String url)
    {
        if (url == null)
        {
            return null;
        }

        if (url.length() == 0)
        {
            return url;
        }

        if (caseInsensitivePattern.matcher(url).matches())
        {
            return url;
        }
        return new StringBuilder(StringDecoder.decode("")).append(url).toString();
    }
    private static final Pattern caseInsensitivePattern = Pattern.compile(StringDecoder.decode(""), Pattern.CASE_INSENSITIVE);
}
