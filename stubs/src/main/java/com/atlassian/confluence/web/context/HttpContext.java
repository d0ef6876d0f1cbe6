// Stand-in for the Atlassian host API: only the members this plug-in calls.
package com.atlassian.confluence.web.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Gives components the request and response of the current thread. */
public interface HttpContext {

    HttpServletRequest getRequest();

    HttpServletResponse getResponse();
}
