// Stand-in for the Atlassian host API (atlassian-mail): only the members this plug-in calls.
package com.atlassian.mail.server;

import java.util.List;

public interface MailServerManager {

    List<SMTPMailServer> getSmtpMailServers();
}
