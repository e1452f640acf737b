/*
 * Exposes static URL helpers that each forward to a UrlUtil method, holding no state.
 */
package com.net.escape;

public class UrlHelper 
{
    public static String ensureUrlScheme(String url)
    {
        return UrlUtil.ensureUrlScheme(url);
    }

    public static String ensureUrlPrefix(String url)
    {
        return UrlUtil.ensureUrlPrefix(url);
    }

    public static String sanitizeUrl(String url)
    {
        return UrlUtil.sanitizeUrl(url);
    }

    public static String validateUrlOrDefault(String url, String defaultUrl)
    {
        // Uses UrlUtil's extraction path: trims input, tries its patterns, else returns
        // defaultUrl; null gives null.
        return UrlUtil.extractUrl(url, defaultUrl);
    }

    public static String extractUrl(String url)
    {
        return UrlUtil.extractUrl(url);
    }

    public static String extractUrl(String input, String defaultValue)
    {
        // Uses UrlUtil's validation: returns input untrimmed only on absolute or mailto match,
        // else defaultValue.
        return UrlUtil.validateUrlOrDefault(input, defaultValue);
    }
}
