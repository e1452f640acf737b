package com.net.escape;

import strings.StringDecoder;

public class Escaper 
{
    
    /**
     * Escapes a string according to <c>JavaScript</c> escaping rules.
     * @param s the string to escape
     * @return the escaped string
     */
    public static String escapeJavaScript(String s)
    {
        if (s == null)
        {
            return null;
        }

        int length = s.length();
        StringBuilder b = newBuilder(length);

        for (int i = 0; i < length; i++)
        {
            char c = s.charAt(i);

            switch (c)
            {
                case '<':
                    b.append(StringDecoder.decode(""));
                    break;
                case '>':
                    b.append(StringDecoder.decode(""));
                    break;
                case '&':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\\':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\'':
                    b.append(StringDecoder.decode(""));
                    break;
                case '/':
                    b.append(StringDecoder.decode(""));
                    break;
                case '"': // "double-quote"
                    b.append(StringDecoder.decode(""));
                    break;
                case '\n':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\b':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\f':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\r':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\t':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\u000B': // 'vertical tab'
                    b.append(StringDecoder.decode(""));
                    break;
                case 0x2028: // LineSeparator
                    b.append(StringDecoder.decode(""));
                    break;
                case 0x2029: // ParagraphSeparator
                    b.append(StringDecoder.decode(""));
                    break;
                case '%':
                    b.append(StringDecoder.decode(""));
                    break;
                default:
                    b.append(c);
                    break;
            }
        }

        return b.toString();
    }

    private static StringBuilder newBuilder(int length)
    {
        if (length * 2 > 0)
        {
            length *= 2;
        }

        return new StringBuilder(length);
    }

    public static String escapeHtml(String s)
    {
        if (s == null)
        {
            return null;
        }

        char c;

        StringBuilder b = newBuilder(s.length());

        for (int index = 0, length = s.length(); index < length; index++)
        {
            c = s.charAt(index);

            switch (c)
            {
                case '"':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\'':
                    b.append(StringDecoder.decode(""));
                    break;
                case '<':
                    b.append(StringDecoder.decode(""));
                    break;
                case '>':
                    b.append(StringDecoder.decode(""));
                    break;
                case '&':
                    b.append(StringDecoder.decode(""));
                    break;

                default:
                    b.append(c);
                    break;
            }
        }
        return b.toString();
    }

    public static String escapeXmlAttribute(String s)
    {
        char b;
        if (s == null)

        {
            return null;
        }

        StringBuilder str = newBuilder(s.length());

        for (int index = 0, length = s.length(); index < length; index++)
        {
            b = s.charAt(index);

            switch (b)
            {
                case '<':
                    str.append(StringDecoder.decode(""));
                    break;
                case '>':
                    str.append(StringDecoder.decode(""));
                    break;
                case '&':
                    str.append(StringDecoder.decode(""));
                    break;
                case '\\':
                    str.append(StringDecoder.decode(""));
                    break;
                case '\'':
                    str.append(StringDecoder.decode(""));
                    break;
                case '/':
                    str.append(StringDecoder.decode(""));
                    break;
                case '"': // "double-quote"
                    str.append(StringDecoder.decode(""));
                    break;
                case '\n':
                    str.append(StringDecoder.decode(""));
                    break;
                case '\f':
                    str.append(StringDecoder.decode(""));
                    break;
                case '\r':
                    str.append(StringDecoder.decode(""));
                    break;
                case '\t':
                    str.append(StringDecoder.decode(""));
                    break;
                case 0x2028: // LineSeparator
                    str.append(StringDecoder.decode(""));
                    break;
                case 0x2029: // ParagraphSeparator
                    str.append(StringDecoder.decode(""));
                    break;
                case ' ':
                    str.append(StringDecoder.decode(""));
                    break;
                default:
                    str.append(b);
                    break;
            }
        }

        return str.toString();
    }

    public static String escapeLike(String s)
    {
        return escapeWithChar(s, '@');
    }

    public static String escapeRegex(String s)
    {
        if (s == null)
        {
            return null;
        }

        char c;

        StringBuilder b = newBuilder(s.length());

        for (int index = 0, length = s.length(); index < length; index++)
        {
            c = s.charAt(index);

            switch (c)
            {
                case '(':
                    b.append(StringDecoder.decode(""));
                    break;
                case ')':
                    b.append(StringDecoder.decode(""));
                    break;
                case '|':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\\':
                    b.append(StringDecoder.decode(""));
                    break;
                case '+':
                    b.append(StringDecoder.decode(""));
                    break;

                case '-':
                    b.append(StringDecoder.decode(""));
                    break;
                case '?':
                    b.append(StringDecoder.decode(""));
                    break;
                case '*':
                    b.append(StringDecoder.decode(""));
                    break;
                case '{':
                    b.append(StringDecoder.decode(""));
                    break;

                case '}':
                    b.append(StringDecoder.decode(""));
                    break;
                case ']':
                    b.append(StringDecoder.decode(""));
                    break;
                case '[':
                    b.append(StringDecoder.decode(""));
                    break;
                case '$':
                    b.append(StringDecoder.decode(""));
                    break;
                case '^':
                    b.append(StringDecoder.decode(""));
                    break;
                case '.':
                    b.append(StringDecoder.decode(""));
                    break;

                case '/':
                    b.append(StringDecoder.decode(""));
                    break;
                case '!':
                    b.append(StringDecoder.decode(""));
                    break;
                
                //Newline characters.
                case '\n': //Line feed
                    b.append(StringDecoder.decode(""));
                    break;
                case '\f': //Form feed
                    b.append(StringDecoder.decode(""));
                    break;
                case '\r': //Carriage return
                    b.append(StringDecoder.decode(""));
                    break;
                case '\u000B': // 'vertical tab'
                    b.append(StringDecoder.decode(""));
                    break;
                case 0x2028: // LineSeparator
                    b.append(StringDecoder.decode(""));
                    break;
                case 0x2029: // ParagraphSeparator
                    b.append(StringDecoder.decode(""));
                    break;                
                
                case '\t':
                    b.append(StringDecoder.decode(""));
                    break;
    
                default:
                    b.append(c);
                    break;
            }
        }

        return b.toString();
    }
    public static String escapeJsonString(String s){
        char c;

        if (s == null)
        {
            return null;
        }

        StringBuilder b = newBuilder(s.length());

        for (int index = 0, length = s.length(); index < length; index++)
        {
            c = s.charAt(index);

            switch (c)
            {
                case '/':
                    b.append(StringDecoder.decode(""));
                    break;
                case '<':
                    b.append(StringDecoder.decode(""));
                    break;
                case '>':
                    b.append(StringDecoder.decode(""));
                    break;
                case '&':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\\':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\'':
                    b.append(StringDecoder.decode(""));
                    break;
                case '"': // "double-quote"
                    b.append(StringDecoder.decode(""));
                    break;
                case '\n':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\b':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\f':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\r':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\t':
                    b.append(StringDecoder.decode(""));
                    break;
                case 0x2028: // LineSeparator
                    b.append(StringDecoder.decode(""));
                    break;
                case 0x2029: // ParagraphSeparator
                    b.append(StringDecoder.decode(""));
                    break;
                default:
                    b.append(c);
                    break;
            }
        }
        return b.toString();
    }

    public static String escapeWithChar(String s, char e)
    {
        if (s == null)
        {
            return null;
        }

        StringBuilder sb = newBuilder(s.length());

        char c;
        for (int i = 0, length = s.length(); i < length; i++)
        {
            c = s.charAt(i);

            if ((c == e) || c == '_' || c == '%')
            {
                sb.append(e);
            }

            sb.append(c);
        }

        return sb.toString();
    }

    public static String escapeUri(String value)
    {
        return escapeUriComponent(value);
    }    
    
    public static String escapeUriComponent(String s)
    {
        if (s == null)
        {
            return null;
        }
        
        StringBuilder b = newBuilder(s.length());

        for (int index = 0, length = s.length(); index < length; index++)
        {
            char c = s.charAt(index);

            switch (c)
            {
                case '(':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case ')':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case '$':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case '#':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case '&':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case '+':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case ';':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case ',':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case ':':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case '=':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case '/':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case '?':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case '!':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case '*':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case '[':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case ']':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case '@':
                    b.append(StringDecoder.decode(""));
                    break;                
                case '<':
                    b.append(StringDecoder.decode(""));
                    break;
                case '>':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\'':
                    b.append(StringDecoder.decode(""));
                    break;
                case '"':
                    b.append(StringDecoder.decode(""));
                    break;
                case '%':
                    b.append(StringDecoder.decode(""));
                    break;                    
                case '\r':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\n':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\f':
                    b.append(StringDecoder.decode(""));
                    break;
                case '\t':
                    b.append(StringDecoder.decode(""));
                    break;
                case '.':
                    b.append(StringDecoder.decode(""));
                    break;
                case ' ':
                    b.append(StringDecoder.decode(""));
                    break;
                default:
                    b.append(c);
                    break;
            }
        }

        return b.toString();
    }
}
