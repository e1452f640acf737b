package com.velronia.mail.smtp;

/**
 * Receives report entries.
 **/
public interface ReportSink {

    /**
     * Reports an entry.
     */
    void report(String aTestType, String aTestMessage, String aOwnerAddress, TrustResult aIsTrusted);

    /**
     * Reports an entry together with the failure flag.
     */
    void reportDetailed(String aTestType, String aReplyText, String aOwnerAddress, boolean aTestFailed, TrustResult aIsTrusted);
}
