// Stand-in for the Crowd console API: the base of console actions, with only the members this
// plug-in calls. The host binds parameters, calls execute() and renders the result's template.
package com.atlassian.crowd.console.action;

import com.atlassian.core.filters.ServletContextThreadLocal;

import javax.servlet.http.HttpServletRequest;

public class BaseAction {

    public static final String SUCCESS = "success";

    public String execute() throws Exception {
        return SUCCESS;
    }

    public HttpServletRequest getHttpRequest() {
        return ServletContextThreadLocal.getRequest();
    }
}
