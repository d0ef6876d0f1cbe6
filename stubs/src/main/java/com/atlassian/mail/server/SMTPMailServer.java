// Stand-in for the Atlassian host API (atlassian-mail): only the members this plug-in calls.
package com.atlassian.mail.server;

public interface SMTPMailServer {

    String getName();

    String getDefaultFrom();

    String getHostname();

    String getPort();

    String getUsername();

    String getPassword();

    boolean isTlsRequired();
}
