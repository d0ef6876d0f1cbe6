// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

public class PasswordCredential {

    /** No password: the account cannot sign in until one is set. */
    public static final PasswordCredential NONE = new PasswordCredential(null);

    private final String credential;

    public PasswordCredential(String credential) {
        this.credential = credential;
    }

    public String getCredential() {
        return credential;
    }
}
