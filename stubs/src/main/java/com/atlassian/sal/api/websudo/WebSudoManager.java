// Stand-in for the Atlassian host API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.websudo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WebSudoManager {

    /** Throws when the request is not part of a web sudo session. */
    void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException;

    /** Sends the user to authenticate again, returning to the request afterwards. */
    void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response);
}
