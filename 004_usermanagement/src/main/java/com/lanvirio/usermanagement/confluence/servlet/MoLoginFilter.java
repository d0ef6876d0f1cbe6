/*
 * Intercepts Confluence's form login (/dologin.action) and a JSON REST authenticate endpoint, and
 * when reactivation or group assignment is enabled in the plugin settings, checks the submitted
 * credentials itself before Confluence does. After a successful check, handleUserAction
 * reactivates a deactivated account and adjusts its groups, or adds groups to an already active
 * account, and only then hands the request down the filter chain. isUserAuthenticated may briefly
 * activate an inactive account to test the password and then deactivate it again, leaving the real
 * reactivation to handleUserAction. Errors raised before the chain runs are logged and the request
 * is still passed on, while errors from further down the chain are rethrown.
 */
package com.lanvirio.usermanagement.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.FailedAuthenticationException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.scheduler.UserDeactivaterScheduler;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;
import com.lanvirio.usermanagement.confluence.wrapper.CachedBodyHttpServletRequestWrapper;
import com.lanvirio.usermanagement.confluence.wrapper.RestReadingServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapped to every URL, so each request runs through doFilter; anything other than the two login
 * URLs is passed straight on. Lombok generates a getter and setter for every field.
 */
@ConfluenceComponent
@UnrestrictedAccess
@WebFilter("/*")
@Setter
@Getter
public class MoLoginFilter implements Filter {
    private static Logger LOGGER = LoggerFactory.getLogger(MoLoginFilter.class);
    private UserManagementPluginSettings settings;
    private UserAccessor userAccessor;
    private ConfluenceUserManagementUtility usermanagementutils;
    private UserManagementPluginHandler pluginHandler;
    private CrowdService crowdService;
    private UserDeactivaterScheduler userDeactivaterScheduler;
    private DirectoryManager directoryManager;
    private LoginManager loginManager;

    /**
     * All collaborators are injected here and stored as they are, with no null checks; every
     * method below uses them directly.
     */
    public MoLoginFilter(ConfluenceUserManagementUtility usermanagementutils, UserManagementPluginSettings settings, UserAccessor userAccessor, UserManagementPluginHandler pluginHandler, CrowdService crowdService, UserDeactivaterScheduler userDeactivaterScheduler, DirectoryManager directoryManager, LoginManager loginManager) {
        this.settings = settings;
        this.userAccessor = userAccessor;
        this.usermanagementutils = usermanagementutils;
        this.pluginHandler = pluginHandler;
        this.crowdService = crowdService;
        this.userDeactivaterScheduler = userDeactivaterScheduler;
        this.directoryManager = directoryManager;
        this.loginManager = loginManager;
    }

    /**
     * Nothing to set up: all state comes in through the constructor.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Set just before the chain is called: a failure further down the chain is passed on,
        // not answered by calling the chain a second time.
        boolean chainInvoked = false;
        try {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            String requestUrl = req.getRequestURL().toString();
            LOGGER.debug("Login filter has been invoked from the request URL: " + requestUrl);
            // Without a valid license no credentials are checked and no user is changed; the
            // request continues as if the filter were absent.
            if (!usermanagementutils.isLicenseValid()) {
                LOGGER.error("Invalid License.");
                chainInvoked = true;
                chain.doFilter(request, response);
                return;
            }
            if (requestUrl.contains("/dologin.action")) {
                // When none of the three options is on, the filter does no authentication of its
                // own and Confluence's login handles the request unchanged.
                if (settings.getReActivateUser() || settings.getAddGroupsToActiveUsers() || settings.getRuleBaseGroupMapping()) {
                    // The standard Confluence login form field names; either one may be null,
                    // which isUserAuthenticated treats as a failed check.
                    String username = req.getParameter("os_username");
                    String pwd = req.getParameter("os_password");
                    // A failed check is not answered here: the chain still runs, so Confluence's
                    // own login produces the usual rejection.
                    if (!this.isUserAuthenticated(username, pwd)) {
                        chainInvoked = true;
                        chain.doFilter(request, response);
                        return;
                    }
                    // Runs before the chain, so a reactivated account is already active by the
                    // time Confluence processes the same login.
                    handleUserAction(username, pwd);
                }
                chainInvoked = true;
                chain.doFilter(request, response);
            } else if (requestUrl.contains("/rest/tsv/1.0/authenticate")) {
                HttpServletRequestWrapper wrappedRequest;
                try {
                    // The REST wrapper comes first and the caching wrapper wraps it, so the reader
                    // used below and the request passed to the chain are both the outer wrapper.
                    wrappedRequest = new RestReadingServletRequest((HttpServletRequest) request);
                    wrappedRequest = new CachedBodyHttpServletRequestWrapper(wrappedRequest);
                    // the body is read now, so a failure below hands the chain this copy of it
                    request = wrappedRequest;
                } catch (Exception e) {
                    // If wrapping fails, the unwrapped original request goes on and no user action
                    // is attempted.
                    chainInvoked = true;
                    chain.doFilter(request, response);
                    return;
                }
                if (settings.getReActivateUser() || settings.getAddGroupsToActiveUsers() || settings.getRuleBaseGroupMapping()) {
                    StringBuilder requestBody = new StringBuilder();
                    // Lines are joined with no separator, which is harmless for JSON; for example,
                    // a body split across the lines {, "username":"a" and } becomes
                    // {"username":"a"}.
                    try (BufferedReader reader = wrappedRequest.getReader()) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            requestBody.append(line);
                        }
                    }
                    JSONObject jsonBody = new JSONObject(requestBody.toString());
                    // getString throws if a key is missing or not a string; that lands in the
                    // outer catch with the chain not yet called, so the request still continues to
                    // the chain.
                    String username = jsonBody.getString("username");
                    String pwd = jsonBody.getString("password");
                    // Unlike the form path, a failed check is answered here with 401 and a JSON
                    // message, and the chain is never called.
                    if (!this.isUserAuthenticated(username, pwd)) {
                        resp.setContentType("application/json;charset=utf-8");
                        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        String errorResponse = "{\"message\": \"Incorrect username or password.\",\"captchaRequired\": \"true \",\"expiredCredentials\": false}";
                        resp.getWriter().write(errorResponse);
                        return;
                    }
                    handleUserAction(username, pwd);
                }
                chainInvoked = true;
                // The wrapped request is passed on so that later code receives the request as
                // wrapped here.
                chain.doFilter(wrappedRequest, response);
            } else {
                chainInvoked = true;
                chain.doFilter(request, response);
            }
        } catch (Exception e) {
            // chainInvoked decides between two cases. Failures from this filter's own work fall
            // through so the request still proceeds, while failures from downstream are passed on
            // unchanged.
            LOGGER.error("Error occurred while login: ", e);
            if (chainInvoked) {
                throw e;
            }
            // A committed response can no longer be handed on, so the chain is skipped in that
            // case.
            if (!response.isCommitted()) {
                chain.doFilter(request, response);
            }
        }
    }

    /**
     * Callers only reach this after isUserAuthenticated returned true for the same username.
     */
    public void handleUserAction(String username, String pwd) throws UnknownHostException {
        // The server's own address, not the client's, is what gets recorded in the audit logs and
        // passed to the group calls.
        InetAddress ip = InetAddress.getLocalHost();
        // This lookup sits outside the try, so an exception here propagates to doFilter instead of
        // being logged below.
        long directoryId = crowdService.getUser(username).getDirectoryId();
        try {
            LOGGER.debug("User: " + username + " & User's Directory: " + directoryManager.findDirectoryById(directoryId).getName());
            User user = directoryManager.findUserByName(directoryId, username);
            // The directory user is copied into a UserTemplate so its active flag can be changed
            // and written back through updateUser.
            UserTemplate userTemplate = new UserTemplate(user);
            // Reactivation and the active-user branch exclude each other: a user reactivated in
            // this call gets the inactive-user group changes only, never the active-user groups.
            if (settings.getReActivateUser() && !userTemplate.isActive()) {
                userTemplate.setActive(true);
                directoryManager.updateUser(userTemplate.getDirectoryId(), userTemplate);
                LOGGER.debug(username + " has been successfully reactivated.");
                pluginHandler.storeAuditLogs(username, ip.getHostAddress(), "User Reactivated", "Deactivated user activate on successful authentication", "Successful Logs");
                // Each group call has its own try, so a failed add does not prevent the removal
                // below; the debug line after it is logged whether or not the call succeeded.
                if (settings.getAddGroupsToInactive()) {
                    List<String> groupsToAdd = (List) settings.getAddGroups();
                    try {
                        usermanagementutils.addGroupFromExternalDirectoryUser(userTemplate.getName(), groupsToAdd, ip.getHostAddress());
                    }
                    catch (Exception e) {
                        LOGGER.error("Exception while adding group: "+groupsToAdd + " to user: " + userTemplate.getName(),e);
                    }
                    LOGGER.debug("Groups have been added to the user after reactivation: "+groupsToAdd);
                }
                if (settings.getRemoveGroupsFromInactive()) {
                    List<String> groupsToRemove = (List) settings.getRemoveGroups();
                    try {
                        usermanagementutils.removeGroupFromExternalDirectoryUser(userTemplate.getName(), true, groupsToRemove, null, ip.getHostAddress());
                    }
                    catch (Exception e){
                        LOGGER.error("Exception while removing group: "+groupsToRemove + " to user: "+userTemplate.getName(),e);
                    }
                    LOGGER.debug("Groups have been removed from the user after reactivation: "+groupsToRemove);
                }
            } else if ((settings.getAddGroupsToActiveUsers() || settings.getRuleBaseGroupMapping()) && userTemplate.isActive()) {
                    if (settings.getAddGroupsToActiveUsers()) {
                        List<String> groupsToAdd = (List) settings.getGroupsAssignToActiveUser();
                        try {
                            usermanagementutils.addGroupFromExternalDirectoryUser(userTemplate.getName(), groupsToAdd, ip.getHostAddress());
                        }
                        catch (Exception e) {
                            LOGGER.error("Exception while adding group: "+groupsToAdd + " to user: " + userTemplate.getName(),e);
                        }
                        LOGGER.debug("Groups have been added to the user after a successful login: "+groupsToAdd);
                        pluginHandler.storeAuditLogs(username, ip.getHostAddress(), "Groups Assigned to Active Users", "Groups Assigned to users on successful authentication", "Successful Logs");
                    }
                    // For each group the user is in, the condition groups are scanned, and the
                    // first match triggers an add and ends that inner scan. The outer loop keeps
                    // going, so a user in groups [a, b] with conditions [b, a] gets the add
                    // attempted once for a and again for b.
                    if (settings.getRuleBaseGroupMapping()) {
                        LOGGER.debug("Rule base group mapping is enable ");
                        List<String> groupCondition = (List) settings.getGroupCondition();
                        List<String> groupsToAdd = (List) settings.getAddGroupBaseOnRule();
                        // The membership comes from Confluence's user accessor, not from the
                        // directory user fetched above.
                        List<String> userGroups = userAccessor.getGroupNamesForUserName(username);
                        for (String userGroup : userGroups) {
                            LOGGER.debug("Inside Floating License : user group:- " + userGroup);
                            for (String conditionGroup : groupCondition) {
                                LOGGER.debug("exclude group :- " + conditionGroup);
                                if (userGroup.equals(conditionGroup)) {
                                    LOGGER.debug("Group :-"+groupsToAdd + " add to the user :- " +username);
                                    try {
                                        usermanagementutils.addGroupFromExternalDirectoryUser(userTemplate.getName(),groupsToAdd,ip.getHostAddress());
                                        break;
                                    } catch (Exception e) {
                                        LOGGER.error("Exception while adding group: "+groupsToAdd + " to user: " + userTemplate.getName(),e);
                                        break;
                                    }
                                }
                            }
                        }
                    }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so a problem with reactivation or groups never
            // blocks the login itself.
            LOGGER.error("An issue occurred while fetching user details: ", e);
        }
    }

    /**
     * Returns false instead of throwing for every failure, including blank input, an unknown user
     * and lookup errors.
     */
    public Boolean isUserAuthenticated(String username, String pwd) {
        try {
            // Blank covers null, empty and whitespace-only values, so no directory lookup is made
            // for them.
            if (StringUtils.isBlank(username) || StringUtils.isBlank(pwd)) {
                return false;
            }
            User user = directoryManager.findUserByName(crowdService.getUser(username).getDirectoryId(), username);
            if (user == null) {
                LOGGER.error("User not found: " + username);
                return false;
            }
            // An inactive user is briefly activated so the credentials can be checked, then deactivated again
            boolean wasInactive = !user.isActive();
            UserTemplate userTemplate = wasInactive ? new UserTemplate(user) : null;
            if (wasInactive) {
                // With reactivation off, an inactive account is refused outright and its password
                // is never tested.
                if (!settings.getReActivateUser()) {
                    return false;
                }
                userTemplate.setActive(true);
                directoryManager.updateUser(userTemplate.getDirectoryId(), userTemplate);
            }
            boolean isUserAuthenticate = false;
            try {
                // Throws FailedAuthenticationException on a wrong password; any other exception
                // still runs the finally block and then reaches the outer catch, which returns
                // false.
                crowdService.authenticate(username, pwd);
                LOGGER.debug("Authentication successful for user: " + username);
                isUserAuthenticate = true;
            } catch (FailedAuthenticationException e) {
                LOGGER.error("Invalid credentials for user: " + username);
            } finally {
                // The account's inactive state is restored whatever the outcome, so a correct
                // password leaves it inactive here; handleUserAction performs the lasting
                // reactivation afterwards.
                if (wasInactive) {
                    userTemplate.setActive(false);
                    directoryManager.updateUser(userTemplate.getDirectoryId(), userTemplate);
                }
            }
            return isUserAuthenticate;
        } catch (Exception e) {
            LOGGER.error("Error authenticating user: " + username, e);
            return false;
        }
    }

    /**
     * Nothing to release; the injected services are not owned by this filter.
     */
    @Override
    public void destroy() {}

}
