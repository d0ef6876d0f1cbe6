// Stand-in for the Atlassian host API (atlassian-mail): only the members this plug-in calls.
package com.atlassian.mail;

public class MailException extends Exception {

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
