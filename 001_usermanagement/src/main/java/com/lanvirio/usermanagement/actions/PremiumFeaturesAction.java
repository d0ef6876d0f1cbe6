/*
 * Serves the premium features page over HTTP GET, but only to a logged-in admin. doGet asks
 * doValidate, which checks the remote user through UserManager. On success it builds a model map
 * from the plugin settings and renders the Velocity template into the response writer; otherwise
 * it redirects to a login URI for the admin role. Collaborators arrive through the constructor and
 * are only read afterwards, so no per-request state is kept.
 */
package com.lanvirio.usermanagement.actions;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import java.io.IOException;
import java.util.HashMap;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that renders the premium features page for admins; other users are redirected to the login page.
 */
public class PremiumFeaturesAction extends HttpServlet {
    private static final String PREMIUMPLUGIN_ACTION_PATH = "/templates/premium.vm";
    private static final Logger LOGGER = LoggerFactory.getLogger(PremiumFeaturesAction.class);

    private TemplateRenderer renderer;
    private UserManagementPluginSettings settings;
    private UserManager userManager;
    private CommonUserUtils commonUserUtils;
    private LoginUriProvider loginUriProvider;

    public PremiumFeaturesAction(TemplateRenderer renderer, UserManagementPluginSettings settings, UserManager userManager, CommonUserUtils commonUserUtils, LoginUriProvider loginUriProvider) {
        this.renderer = renderer;
        this.settings = settings;
        this.userManager = userManager;
        this.commonUserUtils = commonUserUtils;
        this.loginUriProvider = loginUriProvider;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (doValidate()) {
            LOGGER.debug("Premium Features doGet() method call");
            // The content type, with its UTF-8 charset, must be set before getWriter is called, or
            // the writer would not use that encoding.
            response.setContentType("text/html;charset=utf-8");
            renderer.render(PREMIUMPLUGIN_ACTION_PATH, initializePremiumFeaturesConfig(), response.getWriter());
        } else {
            // The login URI is built for the ADMIN role from the value commonUserUtils.getUri
            // returns for this request.
            response.sendRedirect(loginUriProvider.getLoginUriForRole(commonUserUtils.getUri(request), UserRole.ADMIN).toASCIIString());
        }
    }

    HashMap<String, Object> initializePremiumFeaturesConfig() {
        HashMap<String, Object> config = new HashMap<>();
        config.put("settings", settings);
        // The contextPath key holds the settings' base URL, not the request's servlet context
        // path.
        config.put("contextPath", settings.getBaseUrl());
        return config;
    }

    public Boolean doValidate() {
        UserProfile user = userManager.getRemoteUser();
        // The null check short-circuits, so isAdmin is never called when no user is logged in;
        // both that case and a non-admin user yield false.
        if (user != null && userManager.isAdmin(user.getUserKey())) {
            return true;
        }
        return false;
    }

}
