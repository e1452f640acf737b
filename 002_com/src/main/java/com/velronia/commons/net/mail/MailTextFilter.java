package com.velronia.commons.net.mail;

/**
 * An object that can filter mail bodies
 *
 */
public interface MailTextFilter {

    public String filterText(String body);

    public String filterHtml(String body);
}
