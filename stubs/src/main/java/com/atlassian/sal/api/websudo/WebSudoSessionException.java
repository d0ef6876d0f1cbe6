// Stand-in for the Atlassian host API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends Exception {

    public WebSudoSessionException(String message) {
        super(message);
    }
}
