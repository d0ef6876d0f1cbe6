// Stand-in for the Atlassian host API: the base of Confluence web actions, with only the members
// this plug-in calls. The host (host.JavaxWeb) binds request parameters to setters, calls
// execute() and renders the result's template with the action in the context.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.core.filters.ServletContextThreadLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class ConfluenceActionSupport {

    public static final String SUCCESS = "success";
    public static final String INPUT = "input";
    public static final String ERROR = "error";

    /** The plug-in's i18n bundle, named by the descriptor's i18n resource; set by the host at start. */
    public static ResourceBundle i18n;

    protected PermissionManager permissionManager;

    private final List<String> actionErrors = new ArrayList<>();
    private final List<String> actionMessages = new ArrayList<>();

    public String execute() throws Exception {
        return SUCCESS;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public HttpServletRequest getCurrentRequest() {
        return ServletContextThreadLocal.getRequest();
    }

    public void addActionError(String message, Object... args) {
        actionErrors.add(message);
    }

    public void addActionMessage(String message, Object... args) {
        actionMessages.add(message);
    }

    public Collection<String> getActionErrors() {
        return actionErrors;
    }

    public Collection<String> getActionMessages() {
        return actionMessages;
    }

    public String getText(String key) {
        return i18n != null && i18n.containsKey(key) ? i18n.getString(key) : key;
    }
}
