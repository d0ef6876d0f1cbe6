/*
 * Intercepts sign-in requests, pulls a username and password from the body (JSON or XML depending
 * on the URL), and finds that user in the directories mapped to the "crowd" application. Depending
 * on plugin settings, it reactivates an inactive account whose password authenticates, or adds
 * configured groups to an active one. The directory lookup runs in a SAL transaction callback that
 * hands its results back through the fields user, userTemplate and userName, so all per-request
 * work runs inside one synchronized block. Exceptions raised while handling the sign-in are
 * logged, and the request still goes down the chain as the MultiReadHttpServletRequest wrapper.
 */
package com.lanvirio.usermanagement.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.ApplicationDirectoryMapping;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.lanvirio.usermanagement.MultiReadHttpServletRequest;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import jakarta.persistence.CascadeType;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@UnrestrictedAccess
public class MoLoginFilter implements Filter {

    private static Log LOGGER = LogFactory.getLog(MoLoginFilter.class);
    /**
     * Supplies the switches that choose a branch in doFilter (reactivate, add groups to
     * reactivated users, add groups to active users) and the group lists to add.
     */
    private UserManagementPluginSettings settings;
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private CrowdService crowdService;
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private DirectoryManager directoryManager;
    private ApplicationManager applicationManager;
    private TransactionTemplate transactionTemplate;
    private CommonUserUtils commonUserUtils;
    private UserManagementPluginHandler userManagementPluginHandler;
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private User user;
    private UserTemplate userTemplate;

    /**
     * Read inside the transaction callback, so it is a field for the same reason; doFilter resets
     * it to null at the start of each request.
     */
    String userName = "";

    public MoLoginFilter(final UserManagementPluginSettings settings, final CrowdService crowdService,
                         final DirectoryManager directoryManager, final CommonUserUtils commonUserUtils,
                         final ApplicationManager applicationManager, final TransactionTemplate transactionTemplate, final UserManagementPluginHandler userManagementPluginHandler) {
        this.settings = settings;
        this.crowdService = crowdService;
        this.directoryManager = directoryManager;
        this.transactionTemplate = transactionTemplate;
        this.commonUserUtils = commonUserUtils;
        this.applicationManager = applicationManager;
        this.userManagementPluginHandler = userManagementPluginHandler;
    }


    /**
     * Leaves every collaborator null; only the seven-argument constructor wires them.
     */
    public MoLoginFilter() {

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        System.out.println("MoLoginFilter.doFilter");
        LOGGER.debug("MoLoginFilter");

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // getRequestURL excludes the query string, and the checks below use contains, so any URL
        // that includes the endpoint path matches.
        StringBuffer url = httpRequest.getRequestURL();
        // From here on the body is read through this wrapper, and the wrapper is what both
        // chain.doFilter calls pass on.
        MultiReadHttpServletRequest multiReadRequest = new MultiReadHttpServletRequest((HttpServletRequest) request);

        // One filter instance serves every sign-in; its user fields belong to one request at a time
        synchronized (this) {
            try {
                String pwd = "";
                // Null marks "no credentials found" for the check below and clears the previous
                // request's name.
                userName = null;

                // JSON body with "username" and "password"; if either key is missing, getString
                // throws, the outer catch logs it and the request continues unchanged.
                if (url.toString().contains("/rest/tsv/1.0/authenticate")) {
                    String body = new String(multiReadRequest.getInputStream().readAllBytes());
                    if (StringUtils.isNotBlank(body)) {
                        JSONObject jsonBody = new JSONObject(body);
                        userName = jsonBody.getString("username");
                        pwd = jsonBody.getString("password");
                    }
                } else if(url.toString().contains("/rest/usermanagement/1/authentication")) {
                    // Create a StringBuilder to hold the XML content
                    StringBuilder requestBody = new StringBuilder();

                    // Read the body of the request using a BufferedReader
                    BufferedReader reader = multiReadRequest.getReader();

                    // Read the body line by line
                    String line;
                    while ((line = reader.readLine()) != null) {
                        requestBody.append(line);
                    }

                    // Convert the body to a string (XML content)
                    String body = requestBody.toString();

                    // Parse the XML body to extract the password value
                    pwd = extractPasswordValueFromXML(body);
                    // The XML body carries only the password; the username comes from the
                    // "username" query parameter.
                    Map<String, String[]> parameterMap = multiReadRequest.getParameterMap();

                    // Extract the "username" query parameter
                    String[] parameterValues = parameterMap.get("username");

                        // If the parameter is repeated, only its first value is used.
                        userName = parameterValues[0];
                }
                else {
                    // Any other URL the filter sees is read as a JSON body; json.get throws when a
                    // key is absent, and toString turns non-string values into text, e.g. a
                    // numeric password 1234 becomes "1234".
                    BufferedReader data = multiReadRequest.getReader();
                    JSONTokener tokener = new JSONTokener(data);
                    JSONObject json = new JSONObject(tokener);

                    userName = json.get("username").toString();
                    pwd = json.get("password").toString();
                }


                // Reached with a null userName when the authenticate body is blank; the request
                // then passes through with no lookup, and this early chain call runs while the
                // lock is still held.
                if (userName == null || pwd == null) {
                    chain.doFilter(multiReadRequest, response);
                    return;
                }
                // Clears the previous request's lookup results, so the checks further down only
                // see a user found for this request.
                user = null;
                userTemplate = null;

                // The callback returns null; its only output is the user and userTemplate fields.
                transactionTemplate.execute(new TransactionCallback() {
                    @Override
                    public Object doInTransaction() {
                        try {
                            // If this lookup or the mapping list throws, the outer catch logs at
                            // debug, user stays null, and neither the reactivation nor the group
                            // branch runs.
                            Application application = applicationManager.findByName("crowd");
                            List<ApplicationDirectoryMapping> applicationDirectoryMappings = application.getApplicationDirectoryMappings();
                            LOGGER.debug("Searching user in directories");
                            // Directories are tried in mapping order and the first one that holds
                            // the name wins because of the break; any other exception is logged
                            // and the loop moves on to the next directory.
                            for (ApplicationDirectoryMapping applicationDirectoryMapping : applicationDirectoryMappings) {
                                try {
                                    Directory directory = applicationDirectoryMapping.getDirectory();
                                    user = directoryManager.findUserByName(directory.getId(), userName);
                                    // A mutable copy of the found user; every later change to the
                                    // active flag is written back through this template.
                                    userTemplate = new UserTemplate(user);
                                    break;
                                } catch (UserNotFoundException e) {
                                    LOGGER.debug("User does not exist in a directory, searching in next directory : " + e.getMessage());
                                } catch (Exception e) {
                                    LOGGER.error(e.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.debug(e.getMessage());
                        }
                        return null;
                    }
                });
                // Runs only when reactivation is enabled and the found account is inactive.
                if (settings.getReActivateUser() && user != null && userTemplate != null && !user.isActive()) {
                    if (StringUtils.isNotBlank(userName)) {
                        LOGGER.debug("Activating user");
                        userTemplate.setActive(true);
                        // The account is written as active before its password is checked; if
                        // authenticateUser throws, the catch below writes it back as inactive, so
                        // a wrong password leaves the account inactive.
                        directoryManager.updateUser(user.getDirectoryId(), userTemplate);
                        Boolean isAuthenticate;
                        try {
                            PasswordCredential passwordCredential = new PasswordCredential(pwd);
                            directoryManager.authenticateUser(user.getDirectoryId(), userName, passwordCredential);
                            isAuthenticate = true;
                            LOGGER.debug("user is authenticate...");
                            directoryManager.updateUser(user.getDirectoryId(), userTemplate);
                            try {
                                // An audit-log failure is logged but does not undo the
                                // reactivation.
                                userManagementPluginHandler.storeAuditLogs(userName,
                                        httpRequest.getRemoteAddr(),
                                        "User Reactivated",
                                        "User '" + userName + "' was automatically reactivated and authenticated on login.",
                                        "Success");
                            } catch (Exception ex) {
                                LOGGER.error("Failed to store audit log for successful reactivation: " + ex.getMessage(), ex);
                            }
                        } catch (Exception e) {
                            LOGGER.error("Authentication error : " + e.getMessage());
                            userTemplate.setActive(false);
                            directoryManager.updateUser(user.getDirectoryId(), userTemplate);
                            isAuthenticate = false;
                            try {
                                userManagementPluginHandler.storeAuditLogs(userName,
                                        httpRequest.getRemoteAddr(),
                                        "User Reactivated",
                                        "Reactivation failed for user '" + userName + "' during login: " + e.getMessage(),
                                        "Error");
                            } catch (Exception ex) {
                                LOGGER.error("Failed to store audit log for reactivation failure: " + ex.getMessage(), ex);
                            }
                        }
                        // Groups are added only after the password authenticated; isAuthenticate
                        // is set on both paths above.
                        if (settings.getAddGroupsToReactiveUser() && isAuthenticate) {
                            for (String group : (List<String>) settings.getAddGroups()) {
                                try {
                                    directoryManager.addUserToGroup(user.getDirectoryId(), user.getName(), group);
                                    LOGGER.debug("User is add to group : " + group);
                                } catch (Exception e) {
                                    LOGGER.debug("Error  :" + e);
                                    // Rethrowing stops the remaining group adds; groups already
                                    // added stay, and the outer catch logs the error before the
                                    // request continues.
                                    throw new RuntimeException(e);
                                }
                            }

                        }
                    }
                }
                else if (settings.getAddGroupsToActiveUser() && user != null && userTemplate != null && user.isActive() && StringUtils.isNotBlank(userName)) {
                    Boolean isAuthenticate;
                    try {
                        PasswordCredential passwordCredential = new PasswordCredential(pwd);
                        directoryManager.authenticateUser(user.getDirectoryId(), userName, passwordCredential);
                        isAuthenticate = true;
                    } catch (Exception e) {
                        LOGGER.error("Authentication error : " + e.getMessage());
                        // Changes only the in-memory template; nothing is written to the directory
                        // on this path.
                        userTemplate.setActive(false);
                        isAuthenticate = false;
                    }
                    if (isAuthenticate) {
                        for (String group : settings.getGroupsAssignToActiveUsers()) {
                            try {
                                directoryManager.addUserToGroup(user.getDirectoryId(), user.getName(), group);
                                LOGGER.debug("User is add to group : " + group);
                            } catch (Exception e) {
                                LOGGER.debug("Error  :" + e);
                                throw new RuntimeException(e);
                            }
                        }

                    }
                }

            } catch (Exception e) {
                LOGGER.error("Error occurred while reactivating user : ", e);
            }
        }
        // Reached after normal handling and after any caught exception; this call runs outside the
        // lock.
        chain.doFilter(multiReadRequest, response);  // Pass the request down the filter chain

    }

    /**
     * Parses the whole body into a DOM and returns the text of the first <value> element in
     * document order at any depth, e.g. <password><value>abc</value></password> gives "abc". Parse
     * errors throw and are caught by doFilter's outer catch.
     */
    private String extractPasswordValueFromXML(String xmlBody) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations so external entities cannot be resolved
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Entity references are kept as nodes instead of being replaced by their text.
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource inputSource = new InputSource(new StringReader(xmlBody));
        Document document = builder.parse(inputSource);

        // Locate the first <value> tag
        Node passwordValueNode = document.getElementsByTagName("value").item(0);

        // Extract the content of the <value> tag
        return passwordValueNode.getTextContent();
    }


    @Override
    public void destroy() {
    }

    public CrowdService getCrowdService() {
        return crowdService;
    }

    public void setCrowdService(CrowdService crowdService) {
        this.crowdService = crowdService;
    }
}
