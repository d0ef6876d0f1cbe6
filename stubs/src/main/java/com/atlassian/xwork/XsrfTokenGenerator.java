// Stand-in for the Atlassian host API: only the members this plug-in calls.
package com.atlassian.xwork;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {

    String generateToken(HttpServletRequest request);

    boolean validateToken(HttpServletRequest request, String token);
}
