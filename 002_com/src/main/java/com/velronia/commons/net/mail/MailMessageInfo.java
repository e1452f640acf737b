/*
 * Holds what is known about one mail message: subject, IDs, sender addresses, recipients, client
 * host and whether it was delivered. Its fields have getters and setters and no logic; unset
 * fields stay null and delivered stays false.
 */
package com.velronia.commons.net.mail;

import java.util.List;

public class MailMessageInfo {

    private String forwardTo;
    private String subject;
    private String messageId;
    /**
     * Held by reference: the getter returns the same list that was passed to setRecipients, so
     * changes made through either are shared.
     */
    private List<MailAttachment> recipients;
    private String replyTo;
    private String envelopeSender;
    /**
     * Package-private, so classes in this package can change it without setDelivered.
     */
    boolean delivered;
    private String returnPath;
    private String clientHost;

    public void setRecipients(List<MailAttachment> recipients) {
        this.recipients = recipients;
    }

    public String getClientHost() {
        return clientHost;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String getForwardTo() {
        return forwardTo;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getEnvelopeSender() {
        return envelopeSender;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getSubject() {
        return subject;
    }

    public void setForwardTo(String forwardTo) {
        this.forwardTo = forwardTo;
    }

    /**
     * The argument, named trackId, is stored as the message ID that getMessageId returns.
     */
    public void setMessageId(String trackId) {
        this.messageId = trackId;
    }

    public void setReturnPath(String returnPath) {
        this.returnPath = returnPath;
    }

    public String getReturnPath() {
        return returnPath;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public List<MailAttachment> getRecipients() {
        return recipients;
    }

    public void setEnvelopeSender(String envelopeSender) {
        this.envelopeSender = envelopeSender;
    }
}
