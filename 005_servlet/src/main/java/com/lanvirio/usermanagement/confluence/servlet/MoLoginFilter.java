/*
 * A servlet filter that, when the reactivate setting is on, lets a deactivated user who submits
 * os_username and os_password log in again. It reactivates the account while acting as the
 * administrator the scheduler supplies, then checks the credentials through the Crowd service,
 * writes an audit entry and can add configured groups. If any of those steps fails, the account is
 * deactivated again. The thread's current user and context class loader are swapped for this work
 * and put back in a finally block, and the request continues down the chain even when reactivation
 * throws.
 */
package com.lanvirio.usermanagement.confluence.servlet;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.directory.ssl.LdapHostnameVerificationSSLSocketFactory;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.lanvirio.usermanagement.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.scheduler.UserDeactivaterScheduler;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoLoginFilter implements Filter {

    private static Log LOGGER = LogFactory.getLog(MoLoginFilter.class);

    private UserManagementPluginSettings settings;
    private UserAccessor userAccessor;
    private ConfluenceUserManagementUtility usermanagementutils;
    private UserManagementPluginHandler pluginHandler;
    private CrowdService crowdService;
    private UserDeactivaterScheduler userDeactivaterScheduler;

    public MoLoginFilter(ConfluenceUserManagementUtility usermanagementutils, UserManagementPluginSettings settings, UserAccessor userAccessor , UserManagementPluginHandler pluginHandler, CrowdService crowdService,UserDeactivaterScheduler userDeactivaterScheduler) {
        this.settings = settings;
        this.userAccessor = userAccessor;
        this.usermanagementutils = usermanagementutils;
        this.pluginHandler = pluginHandler;
        this.crowdService = crowdService;
        this.userDeactivaterScheduler = userDeactivaterScheduler;
    }

    /**
     * No filter configuration is read; everything comes from the injected constructor arguments.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;

            LOGGER.debug("request url :" + req.getRequestURL());

            // Kept so the request's own user can be restored after the administrator has been used
            // for the account changes.
            ConfluenceUser previousUser = AuthenticatedUserThreadLocal.get();
            String username = req.getParameter("os_username");
            String pwd = req.getParameter("os_password");
            // The audit log records this server's own host address, not the client's.
            InetAddress ip = InetAddress.getLocalHost();
            if (settings.getReActivateUser()) {
                // Both fields must be non-blank and the account deactivated, so active users and
                // requests without credentials pass through untouched.
                if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(pwd) && userAccessor.isDeactivated(username)){
                    Thread currentThread = Thread.currentThread();
                    ClassLoader previousClassLoader = currentThread.getContextClassLoader();
                    // The class loader that loaded Crowd's LDAP SSL socket factory is used for the
                    // directory calls below and put back in the inner finally.
                    currentThread.setContextClassLoader(LdapHostnameVerificationSSLSocketFactory.class.getClassLoader());
                    AuthenticatedUserThreadLocal.set(userDeactivaterScheduler.getConfluenceAdministrator());

                    // The user is reactivated temporarily so the credentials can be checked; it is deactivated again unless the whole reactivation completes
                    boolean reactivated = false;
                    try {
                        userAccessor.reactivateUser(userAccessor.getUserByName(username));
                        LOGGER.debug("activating user for credentials check :" + username);

                        // Wrong credentials make authenticate throw, which skips the audit and
                        // group steps and leaves reactivated false.
                        crowdService.authenticate(username, pwd);
                        LOGGER.debug("correct credentials");

                        pluginHandler.storeAuditLogs(username,ip.getHostAddress(),"User Reactivated","Deactivated user activated on successful authentication");
                        if (settings.getAddGroupsToInactive()){
                            // The setting is cast unchecked, so each entry is treated as a group
                            // name string.
                            List<String> groupsToAdd = (List) settings.getAddGroups();
                            for (String group : groupsToAdd){
                                LOGGER.debug("group add to user : " + username + " : " + group);
                                userAccessor.addMembership(group, username);
                            }
                        }
                        // Set last, so a failure while writing the audit entry or adding a group
                        // also deactivates the account again.
                        reactivated = true;
                    } catch (Exception e) {
                        LOGGER.debug("Authentication Failed! Deactivating user in credential check scope :" + username);
                    } finally {
                        try {
                            if (!reactivated) {
                                // Runs while the administrator is still the current user, because
                                // the inner finally restores the user only afterwards.
                                userAccessor.deactivateUser(userAccessor.getUserByName(username));
                            }
                        } finally {
                            // the administrator is needed for the reactivation alone
                            AuthenticatedUserThreadLocal.set(previousUser);
                            currentThread.setContextClassLoader(previousClassLoader);
                        }
                    }

                }
            }
        } catch(Exception e) {
            // Exceptions are only logged, so a reactivation problem never blocks the request.
            LOGGER.error("Error occurred while reactivating user",e);
        }
        // Reached whether or not reactivation happened; this filter does not log the user in
        // itself.
        chain.doFilter(request, response);
    }

    /**
     * No resources are held, so nothing needs releasing.
     */
    @Override
    public void destroy() {

    }
}
