/*
 * Serves an admin-only troubleshooting page. It first checks the plugin license and then whether
 * the current user is an admin. An admin gets the troubleshooting template rendered with a small
 * context built by initializeTroubleshootingConfig. Anyone else is sent to the login page for the
 * ADMIN role.
 */
package com.lanvirio.usermanagement.actions;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TroubleshootingAction   extends HttpServlet{

    private  static final String TROUBLE_SHOOTING_ACTION_PATH= "/templates/troubleshooting.vm";
    private static final Logger LOGGER= LoggerFactory.getLogger(TroubleshootingAction.class);
    private TemplateRenderer renderer;
    private LoginUriProvider loginUriProvider;
    private com.atlassian.sal.api.user.UserManager userManager;
    private CommonUserUtils commonUserUtils;
    private final UserManagementPluginSettings settings;
    private  String message;


    public TroubleshootingAction(TemplateRenderer renderer, LoginUriProvider loginUriProvider, UserManager userManager, CommonUserUtils commonUserUtils, UserManagementPluginSettings settings) {

        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
        this.userManager = userManager;
        this.commonUserUtils = commonUserUtils;
        this. settings = settings;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The license check comes before the admin check and receives the response, so when it
        // fails this method writes nothing further and any reply comes from the check itself.
        if(!settings.checkLicenseValidation(resp))
            return;

        if(doValidate()) {
            LOGGER.debug("After user validation troubleshooting....");
            message="";
            resp.setContentType("text/html;charset=utf-8");
            renderer.render(TROUBLE_SHOOTING_ACTION_PATH,initializeTroubleshootingConfig(), resp.getWriter());
        }
         else {
                // The current request URI from commonUserUtils is passed so that, after an admin
                // logs in, the login flow can return to this page.
                resp.sendRedirect(loginUriProvider.getLoginUriForRole(commonUserUtils.getUri(req), UserRole.ADMIN).toASCIIString());
        }
    }
    /**
     * Returns true only when a remote user is present and that user's key is an admin. An
     * anonymous request yields false.
     */
    public Boolean doValidate(){
        com.atlassian.sal.api.user.UserProfile user = userManager.getRemoteUser();
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            return false;
        }
        return true;
    }
    /**
     * The template always gets an empty "message", the settings object and the base URL under
     * "contextPath". The instance field message plays no part in this map.
     */
    public Map<String,Object> initializeTroubleshootingConfig(){
        Map<String , Object> context=new HashMap<>();
        context.put("message",   "");
        context.put("settings", settings);
        context.put("contextPath", settings.getBaseUrl());
        return context;

    }

}
