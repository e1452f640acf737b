package com.net.escape;

public class EncoderFacade
{
    public static String escapeJsonString(String s)
    {
        return Escaper.escapeJsonString(s);
    }

    public static String escapeXmlAttribute(String s)
    {
        return Escaper.escapeXmlAttribute(s);
    }

    public static String escapeLike(String s)
    {
        return Escaper.escapeUri(s);
    }

    public static String escapeHtml(String s)
    {
        return Escaper.escapeHtml(s);
    }

    public static String escapeUriComponent(String s)
    {
        return Escaper.escapeUriComponent(s);
    }

    /**
     * Escapes a string according to <c>JavaScript</c> escaping rules.
     *
     * @param input the input string to escape
     * @return the escaped string
     */
    public static String escapeJavaScript(String input)
    {
        return Escaper.escapeJavaScript(input);
    }

    public static String escapeRegex(String s)
    {
        return Escaper.escapeRegex(s);
    }
}
