// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.manager.mail;

import javax.mail.internet.InternetAddress;

public interface MailManager {

    void sendPlainTextEmail(InternetAddress emailAddress, String subject, String body);
}
