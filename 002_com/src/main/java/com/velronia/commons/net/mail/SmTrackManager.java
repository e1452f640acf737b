package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class SmTrackManager {

    private List<MailMatcher> listeners = new ArrayList<MailMatcher>(10);
    private static SmTrackManager instance = null;

    private static final String TRACK_PREFIX = "smTrack=";
    private static final String SEPARATOR = "_";
    private String trackingDomain;

    /**
     * Adds a matcher that is consulted for every track header found.
     * 
     * @param matcher
     */
    public void addListener(MailMatcher matcher) {
        this.listeners.add(matcher);
        LoggingFW.log(10000, this, StringDecoder.decode(""));
    }

    /**
     * Calls each of the registered matchers to inspect if the matching criteria is satisfied. 
     * 
     * @param headers
     * @param rawEmail
     * @param envelopeSender
     * @return true if any matcher accepted any of the headers
     */
    public boolean handleHeaders(List<String> headers, byte[] rawEmail, String envelopeSender) {

        if (headers == null || headers.size() == 0) {
            return false;
        }

        boolean b = false;

        MailMessage mm = new MailMessage(rawEmail);
        String subjectOriginal = MailMessage.getHeaderValue(mm.getHeaderText(), "Subject");

        for (int i = 0; i < headers.size(); i++) {
            if (handleTrackHeader(headers.get(i), rawEmail, envelopeSender, subjectOriginal))
                b = true;
        }
        return b;
    }

    /**
     * Parses a track header and passes its parts to the registered matchers.
     * 
     * @param header
     * @param rawEmail
     * @param envelopeSender
     * @param subject
     * @return true if any matcher accepted the header
     */
    public boolean handleTrackHeader(String header, byte[] rawEmail, String envelopeSender, String subject) {

        if (header != null && header.toLowerCase().startsWith(TRACK_PREFIX.toLowerCase())) {

            // Search for the "-" in the track header. It separates the sender part from the track value
            int x = header.indexOf('-');

            // Find the location of the separator character.
            int index = header.indexOf(SEPARATOR);

            if (x < TRACK_PREFIX.length())
                return false; // This string cannot be empty

            if (index < TRACK_PREFIX.length())
                return false;

            String trackId = header.substring(TRACK_PREFIX.length(), index);
            String trackVal = header.substring(x + 1);

            // decode the address ('`' stands for '@')
            String sender = header.substring(index + 1, x);
            sender = sender.replace('`', '@');

            boolean retval = false;
            for (int i = 0; i < listeners.size(); i++) {
                try {
                    if (listeners.get(i).matches(trackId, trackVal, envelopeSender, sender, subject))
                        retval = true;
                } catch (Exception e) {
                    LoggingFW.log(40000, this, e.getMessage());
                }
            }
            return retval;
        }

        return false;
    }

    /**
     * The returned track header is of the following format:
     * 
     * smTrack=ID_EncodedRecipient-OriginalSender
     * 
     * @param id
     * @param originalSender - The sender; its domain is replaced by the tracking domain if one is set.
     * @param recipient - The recipient; '@' is encoded as '`'.
     * @return the track header, or {@code originalSender} if it is null or blank
     */
    public String buildTrackHeader(String id, String originalSender, String recipient) {

        if (id.indexOf('-') >= 0 || id.indexOf('@') >= 0) { // This sh/d nvr happen
            LoggingFW.log(40000, this, StringDecoder.decode(""), new Throwable());
        }

        if (originalSender != null && originalSender.trim().length() != 0) {
            originalSender = rewriteDomain(originalSender);
            if (recipient == null) {
                recipient = "";
            }
            recipient = recipient.replace('@', '`');
            return TRACK_PREFIX + id + SEPARATOR + recipient + '-' + originalSender;
        }
        return originalSender;
    }

    public String rewriteDomain(String originalSender) {
        try {
            if (trackingDomain == null || trackingDomain.isEmpty())
                return originalSender;
            int indexOf = originalSender.indexOf('@');

            if (indexOf == -1)
                return originalSender;

            return originalSender.substring(0, indexOf + 1) + trackingDomain;
        } catch (Throwable e) {
            LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
        }
        return originalSender;
    }

    public static SmTrackManager getInstance() {
        if (instance == null) {
            instance = new SmTrackManager();
        }
        return instance;
    }

    private SmTrackManager() {
    }

    public void setTrackingDomain(String trackingDomain) {
        this.trackingDomain = trackingDomain;
    }

    public String getTrackingDomain() {
        return this.trackingDomain;
    }
}
