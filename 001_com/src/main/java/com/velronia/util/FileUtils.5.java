package com.velronia.util;

import com.velronia.commons.exception.VelroniaException;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import unnamed.StringDecoder;

public class FileUtils {

    /** Assigned in a static initializer. */
    public static final String DEFAULT_TEXT;

    public static final String EMPTY = ""; //$NON-NLS-1$

    /** An empty String. */
    private static final String BLANK = ""; //$NON-NLS-1$
    public static final long MEGABYTE = 1048576;
    public static final String NO_VALUE = ""; //$NON-NLS-1$
    public static final long ONE_HOUR_MILLIS = 3600000; // 1 Hour

    public static void main(String args[]) {
        String text = StringDecoder.decode("");
        if (isValidIpAddress(text, true)) {
            System.out.println(text + StringDecoder.decode(""));
        } else {
            System.out.println(text + StringDecoder.decode(""));
        }
        if (isValidIpAddress(text = StringDecoder.decode(""), true)) {
            System.out.println(text + StringDecoder.decode(""));
        } else {
            System.out.println(text + StringDecoder.decode(""));
        }
        if (isValidIpAddress(text = StringDecoder.decode(""), true)) {
            System.out.println(text + StringDecoder.decode(""));
        } else {
            System.out.println(text + StringDecoder.decode(""));
        }


        // Always true: the checks below run only when such a guard is taken out.
        if ((System.currentTimeMillis() > 0)) {
            return;
        }


        System.out.println(System.currentTimeMillis() - todayMidnightMillis());
        if ((System.currentTimeMillis() > 0)) {
            return;
        }

        File item = new File(StringDecoder.decode(""));
        long ts = 0;
        ts = newestModified(item, null, 2);
        System.out.println(StringDecoder.decode("") + formatDateTime2(ts));
        if ((System.currentTimeMillis() > 0)) {
            return;
        }


        text = StringDecoder.decode("");
        String arr[] = splitToArray(text);
        for (String element : arr) {
            System.out.println(element);
        }


        String dataString = StringDecoder.decode("");
        System.out.println(transformString(dataString));

        text = StringDecoder.decode("");
        if (!isEnabled(text)) {
            System.out.println(EMPTY + text);
        }

        text = StringDecoder.decode("");
        if (isEnabled(text)) {
            System.out.println(EMPTY + text);
        }

        if (!isEnabled(text = StringDecoder.decode(""))) {
            System.out.println(EMPTY + text);
        }

        text = StringDecoder.decode("");
        if (isEnabled(text)) {
            System.out.println(EMPTY + text);
        }

        System.out.println(StringDecoder.decode(""));

        if ((System.currentTimeMillis() > 0)) {
            return;
        }


        System.out.println(trimEnds(StringDecoder.decode(""), 16));
        if ((System.currentTimeMillis() > 0)) {
            return;
        }


        String result = "";
        result = escapeText(text = StringDecoder.decode(""), true);
        System.out.println(result + StringDecoder.decode("") + text.length() + StringDecoder.decode("") + result.length());
        result = escapeText(text = StringDecoder.decode(""), true);
        System.out.println(result + StringDecoder.decode("") + text.length() + StringDecoder.decode("") + result.length());
        result = escapeText(text = StringDecoder.decode(""), false);
        System.out.println(result + StringDecoder.decode("") + text.length() + StringDecoder.decode("") + result.length());
        result = escapeText(text = StringDecoder.decode(""), false);
        System.out.println(result + StringDecoder.decode("") + text.length() + StringDecoder.decode("") + result.length());
        if ((System.currentTimeMillis() > 0)) {
            return;
        }


        File file = null;
        file = new File(StringDecoder.decode(""));
        result = cacheFileName(file, true, StringDecoder.decode(""));
        System.out.println(result);

        file = new File(StringDecoder.decode(""));
        result = cacheFileName(file, true, StringDecoder.decode(""));
        System.out.println(result);

        try {
            result = trimEnds(StringDecoder.decode(""), 8);
            System.out.println(result);
            System.out.println(isRemoteUrl(StringDecoder.decode("")) + StringDecoder.decode(""));
            System.out.println(isRemoteUrl(StringDecoder.decode("")) + StringDecoder.decode(""));
            System.out.println(isRemoteUrl("") + StringDecoder.decode(""));
            System.out.println(isRemoteUrl(StringDecoder.decode("")) + StringDecoder.decode(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ((System.currentTimeMillis() > 0)) {
            return;
        }


        String referenceStr = StringDecoder.decode("");
        String evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        referenceStr = StringDecoder.decode("");
        evaluateStr = StringDecoder.decode("");
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode("") + levenshteinDistance(referenceStr, evaluateStr));
        System.out.println(isSimilar(referenceStr, evaluateStr, 85) ? StringDecoder.decode("") : StringDecoder.decode(""));

        if ((System.currentTimeMillis() > 0)) {
            return;
        }

        String rand = randomAlphanumeric(10);
        System.out.println(rand);

        if ((System.currentTimeMillis() > 0)) {
            return;
        }


        try {
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(StringDecoder.decode("")))));
            File folder = new File(StringDecoder.decode(""));
            int numEntriesAdded = writeFileList(folder, null, dos, true);
            System.out.println(StringDecoder.decode("") + numEntriesAdded);
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Tokenizer tokenizer = null;
        text = StringDecoder.decode("");
        tokenizer = new Tokenizer(text, StringDecoder.decode(""), true);

        for (int i = 0; i < tokenizer.countTokens(); i++) {
            System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + tokenizer.getToken(i) + StringDecoder.decode("") + tokenizer.getToken(i).length() + StringDecoder.decode(""));
        }

        if (text.length() > 0) {
            return;
        }

        referenceStr = StringDecoder.decode("");
        if (reverseMapChars(decrementChars(referenceStr)).equals(referenceStr)) {
            System.out.println(StringDecoder.decode(""));
        } else {
            System.out.println(StringDecoder.decode(""));
            System.out.println(referenceStr);
            System.out.println(reverseMapChars(decrementChars(referenceStr)));
            System.out.println(decrementChars(referenceStr));
        }

        long sleepTime = 4;
        if ((sleepTime > 0)) {
            return;
        }

        System.out.println(generateRandomId());
        for (int i = 0; i < 10; i++) {
            referenceStr = generateRandomId();
            if (!isValidChecksum(referenceStr)) {
                System.out.println(StringDecoder.decode("") + referenceStr);
            }
        }


        System.out.println(StringDecoder.decode(""));
        System.out.println(escapeChar(StringDecoder.decode(""), '\'', '\''));
        System.out.println(escapeChar(StringDecoder.decode(""), '\'', '\\'));
        System.out.println(escapeChar(StringDecoder.decode(""), '\'', '\\'));


        System.out.println(StringDecoder.decode("") + formatPercent(34.564242));
        configureProxy("", 8088, -1, null, null, null);
        try {
            referenceStr = StringDecoder.decode("");
            evaluateStr = decodeWithConfigured(referenceStr);
            System.out.println(evaluateStr);
            System.out.println(StringDecoder.decode(""));
            configureProxy(null, -1, -1, null, null, null);
            promptLine(StringDecoder.decode(""), "");
            String evaluateStr2 = decodeWithConfigured(referenceStr);
            System.out.println(evaluateStr2);
            if (evaluateStr.equals(evaluateStr2)) {
                System.out.println(StringDecoder.decode(""));
            }
        } catch (VelroniaException e) {
            e.printStackTrace();
        }

        StringDecoder.decode("");
        System.out.println(formatDate4(StringDecoder.decode("")) + StringDecoder.decode(""));
        System.out.println(formatDate4(StringDecoder.decode("")) + StringDecoder.decode(""));
        System.out.println(formatDate4(StringDecoder.decode("")) + StringDecoder.decode(""));

        File dirFile = new File(StringDecoder.decode(""));
        long size = directorySize(dirFile);
        System.out.println(StringDecoder.decode("") + formatSize(size) + StringDecoder.decode("") + size + StringDecoder.decode(""));


        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            size = copyFileReturningSize(new File(StringDecoder.decode("")), baos);
            System.out.println(StringDecoder.decode("") + size + StringDecoder.decode("") + baos.toByteArray().length);
            referenceStr = StringDecoder.decode("");
            if (!stripEntities(referenceStr, true).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, true) + StringDecoder.decode(""));
            }
            if (!stripEntities(referenceStr, false).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, false) + StringDecoder.decode(""));
            }

            referenceStr = StringDecoder.decode("");
            if (!stripEntities(referenceStr, true).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, true) + StringDecoder.decode(""));
            }
            if (!stripEntities(referenceStr, false).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, false) + StringDecoder.decode(""));
            }

            referenceStr = StringDecoder.decode("");
            if (!stripEntities(referenceStr, true).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, true) + StringDecoder.decode(""));
            }
            if (!stripEntities(referenceStr, false).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, false) + StringDecoder.decode(""));
            }

            referenceStr = "";
            if (!stripEntities(referenceStr, true).equals("")) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, true) + StringDecoder.decode(""));
            }
            if (!stripEntities(referenceStr, false).equals("")) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, false) + StringDecoder.decode(""));
            }

            referenceStr = StringDecoder.decode("");
            if (!stripEntities(referenceStr, true).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, true) + StringDecoder.decode(""));
            }
            if (!stripEntities(referenceStr, false).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, false) + StringDecoder.decode(""));
            }

            referenceStr = StringDecoder.decode("");
            if (!stripEntities(referenceStr, true).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, true) + StringDecoder.decode(""));
            }
            if (!stripEntities(referenceStr, false).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, false) + StringDecoder.decode(""));
            }

            referenceStr = StringDecoder.decode("");
            if (!stripEntities(referenceStr, true).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, true) + StringDecoder.decode(""));
            }
            if (!stripEntities(referenceStr, false).equals(StringDecoder.decode(""))) {
                System.out.println(StringDecoder.decode("") + referenceStr + StringDecoder.decode("") + stripEntities(referenceStr, false) + StringDecoder.decode(""));
            }

            System.out.println(StringDecoder.decode(""));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

}
