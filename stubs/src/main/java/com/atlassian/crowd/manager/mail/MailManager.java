// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.manager.mail;

import javax.mail.internet.InternetAddress;

public interface MailManager {

    void sendPlainTextEmail(InternetAddress emailAddress, String subject, String body);

    /** The jakarta form, as the Crowd pages call it. */
    void sendPlainTextEmail(jakarta.mail.internet.InternetAddress emailAddress, String subject, String body);
}
