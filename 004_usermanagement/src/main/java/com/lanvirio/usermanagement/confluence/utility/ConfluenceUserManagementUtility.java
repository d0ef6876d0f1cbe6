/*
 * Spring-scanned Confluence component that gathers user-administration helpers over Crowd,
 * Confluence and plugin-licensing services. User lookups build Crowd entity queries and intersect
 * the results by group, activity state and directory. The results can then be split by last
 * successful login, or filtered by license, excluded groups and a login date range. Group changes
 * go through the directory manager, or, for read-only Crowd directories, straight to the Crowd
 * server's REST API using application credentials stored as directory attributes, and each outcome
 * is written as an audit entry. Servlet helpers send JSON status responses, and the license
 * helpers report plugin and Confluence license state.
 */
package com.lanvirio.usermanagement.confluence.utility;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a Confluence component, so the constructor receives its services by injection.
 * Lombok adds a getter and a setter for each instance field, so collaborators can be replaced
 * after construction.
 */
@ConfluenceComponent
@Getter
@Setter
public class ConfluenceUserManagementUtility {

    private static Logger LOGGER = LoggerFactory.getLogger(ConfluenceUserManagementUtility.class);

    private CrowdService crowdService;
    private PluginLicenseManager pluginLicenseManager;
    private LoginManager loginManager;
    private UserAccessor userAccessor;
    /**
     * Read here only for the flag that lets automatic removals reach read-only Crowd directories.
     */
    private UserManagementPluginSettings settings;
    /**
     * Used here only to store an audit entry for each group change.
     */
    private UserManagementPluginHandler userManagementPluginHandler;

    private DirectoryManager directoryManager;

    private LicenseService licenseService;

    private PermissionManager permissionManager;

    /**
     * Resolves a user's directory by id and triggers a directory synchronisation after a
     * successful REST removal.
     */
    private CrowdDirectoryService crowdDirectoryService;

    public ConfluenceUserManagementUtility(CrowdService crowdService,
                                           PluginLicenseManager pluginLicenseManager,
                                           LoginManager loginManager,
                                           UserAccessor userAccessor,
                                           UserManagementPluginHandler userManagementPluginHandler,
                                           UserManagementPluginSettings settings,
                                           DirectoryManager directoryManager, LicenseService licenseService, PermissionManager permissionManager, CrowdDirectoryService crowdDirectoryService){
        this.crowdService = crowdService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.loginManager = loginManager;
        this.userAccessor = userAccessor;
        this.settings = settings;
        this.userManagementPluginHandler = userManagementPluginHandler;
        this.directoryManager = directoryManager;
        this.licenseService = licenseService;
        this.permissionManager = permissionManager;
        this.crowdDirectoryService = crowdDirectoryService;
    }

    /**
     * Returns users whose username or email contains the keyword, narrowed by an activity filter,
     * by membership in every listed group and by one named directory, then sorted by natural
     * order. The group, filter and directory results are combined with retainAll, so a user must
     * pass every supplied criterion to be returned.
     */
    public List<User> getUserFromConfluenceUsingUsername(String usernameSearchKeyword, String userSearchFilter,
                                                         List<String> groupSearchList, String directory) {
        LOGGER.debug("getUserFromConfluenceUsingUsername");

        List<Group> groupObjectList = new ArrayList<>();
        Boolean activeUser = null;
        Boolean inactiveUser = null;
        List<List<User>> userLists = new ArrayList<>();
        List<User> usersList = new ArrayList<>();
        List<User> userSearchFilterList = new ArrayList<>();
        List<User> finalUserList = new ArrayList<>();
        String groupSearchKey = "";

        MembershipQuery<User> queryForGroup = null;
        EntityQuery query = null;

        // Each non-blank group name gives its own member list. Blank entries are skipped, so a
        // list holding only blanks leaves usersList empty.
        if (groupSearchList.size() > 0) {
            for (int i = 0; i < groupSearchList.size(); i++) {
                groupSearchKey = groupSearchList.get(i);
                if (StringUtils.isNotBlank(groupSearchKey)) {
                    queryForGroup = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).childrenOf(EntityDescriptor.group())
                            .withNames(groupSearchKey)
                            .returningAtMost(-1);
                    userLists.add((List<User>) crowdService.search(queryForGroup));
                }
            }
            // Intersection: start with the first group's members and keep only those found in each
            // list. With groups A={u1,u2} and B={u2,u3}, only u2 survives. The iterator starts at
            // index 0, so the first list is also retained against itself, which changes nothing.
            if(userLists.size() > 0){
                usersList.addAll(userLists.get(0));
                ListIterator<List<User>> iter = userLists.listIterator(0);
                while (iter.hasNext()) {
                    usersList.retainAll(iter.next());
                }
            }
            // finalUserList now refers to the same list object as usersList, so the later
            // retainAll calls shrink this same list.
            finalUserList = usersList;
        }
        // Any filter value other than AllUsers or ActiveUsers searches for users whose active flag
        // is false.
        if (!userSearchFilter.equals("AllUsers")) {
            if (userSearchFilter.equals("ActiveUsers")) {
                activeUser = true;
                query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                        .with(Combine.allOf(Restriction.on(UserTermKeys.ACTIVE).containing(activeUser),
                                Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(usernameSearchKeyword),
                                        Restriction.on(UserTermKeys.EMAIL).containing(usernameSearchKeyword))))
                        .returningAtMost(-1);
            } else {
                inactiveUser = false;
                query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                        .with(Combine.allOf(Restriction.on(UserTermKeys.ACTIVE).containing(inactiveUser),
                                Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(usernameSearchKeyword),
                                        Restriction.on(UserTermKeys.EMAIL).containing(usernameSearchKeyword))))
                        .returningAtMost(-1);
            }
        } else {
            // AllUsers applies no activity restriction, but the keyword still has to match the
            // username or the email.
            query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                    .with(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(usernameSearchKeyword),
                            Restriction.on(UserTermKeys.EMAIL).containing(usernameSearchKeyword)))
                    .returningAtMost(-1);
        }
        userSearchFilterList = (List<User>) crowdService.search(query);
        // A non-empty group result is narrowed to the keyword matches. The keyword matches replace
        // the result only when no groups were asked for. When groups were given but no user is in
        // all of them, the result stays empty.
        if(!finalUserList.isEmpty()) {
            finalUserList.retainAll(userSearchFilterList);
        }
        else if (groupSearchList.isEmpty())
            finalUserList = userSearchFilterList;

        // The directory name is compared case-insensitively, and "All" in any letter case skips
        // this step.
        if (!StringUtils.equalsIgnoreCase("All", directory)) {
            try {
                List<User> directoryUsers = new ArrayList<>();
                // The loader is fetched from the Spring container and turns a stored Directory
                // into a RemoteDirectory that can be searched directly.
                DirectoryInstanceLoader directoryLoader = (DirectoryInstanceLoader) ContainerManager.getComponent("directoryInstanceLoader");
                List<Directory> allDirectories = directoryManager.findAllDirectories();
                for (int i = 0; i < allDirectories.size(); i++) {
                    String dirName = allDirectories.get(i).getName();
                    // When no directory name matches, directoryUsers stays empty, and the
                    // retainAll below then removes every user.
                    if (StringUtils.equalsIgnoreCase(dirName, directory)) {
                        RemoteDirectory dir = directoryLoader.getDirectory(directoryManager.findDirectoryByName(dirName));
                        EntityQuery<User> allUsersQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(-1);
                        directoryUsers = dir.searchUsers(allUsersQuery);
                    }
                }
                finalUserList.retainAll(directoryUsers);
            } catch (Exception e) {
                LOGGER.error("Error occurred while querying based on directory" + e);
            }

        }

        // Sorts by the natural ordering of User.
        Collections.sort(finalUserList);
        return finalUserList;
    }

    /**
     * Splits users into those with a recorded last successful login, sorted newest first, and
     * those without one, returned as a two-element list in that order. The work runs on a fixed
     * pool sized to the processor count, with one task per batch, and the method blocks until
     * every batch finishes.
     */
    public List<List<User>> fetchUsersWithLastLoginFilter(List<User> userList){

        List<List<User>> resultList = new ArrayList<>();
        // Both collections are written from several pool threads at once, hence the synchronized
        // list and the concurrent map.
        List<User> usersWithoutLastLogin = Collections.synchronizedList(new ArrayList<>());
        Map<Long, User> userMapWithLastLogin = new ConcurrentHashMap<>();
        // Splitting userList into batches of 2000 elements each
        int batchSize = 2000;
        // Worked numbers: 4500 users give ceil(4500 / 2000) = 3 batches, covering indexes 0-1999,
        // 2000-3999 and 4000-4499. An empty list gives 0 batches and two empty result lists.
        int numBatches = (int) Math.ceil((double)userList.size() / batchSize);

        // Create executor service with thread pool size based on number of processors
        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        // Create a list to store all CompletableFuture instances for the batches
        List<CompletableFuture<Void>> batchFutures = new ArrayList<>();

        // Iterate through batches
        for (int j = 0; j < numBatches; j++) {
            int start = j * batchSize;
            int end = Math.min((j + 1) * batchSize, userList.size());
            // subList is a view of the caller's list, so the caller must not change that list
            // until join returns.
            List<User> batch = userList.subList(start, end);

            // Process each batch asynchronously
            CompletableFuture<Void> batchFuture = CompletableFuture.runAsync(() -> {
                // Each task fills its own HashMap and merges it into the shared map once at the
                // end, which keeps the per-user writes off the shared map.
                Map<Long, User> batchUserMap = new HashMap<>();
                for (User user : batch) {
                    // The Confluence user is looked up by name to fetch the login info. A null
                    // last-login date sends the user to the second result list.
                    LoginInfo loginInfo = loginManager.getLoginInfo(userAccessor.getUserByName(user.getName()));
                    if (loginInfo.getLastSuccessfulLoginDate() == null) {
                        usersWithoutLastLogin.add(user);
                    } else {
                        // The login instant in epoch milliseconds becomes the map key, which later
                        // drives the newest-first sort.
                        long loginTime = loginInfo.getLastSuccessfulLoginDate().getTime();
                        batchUserMap.put(loginTime, user);
                    }
                }
                userMapWithLastLogin.putAll(batchUserMap);
            }, executorService);

            // Add the CompletableFuture for the current batch to the list
            batchFutures.add(batchFuture);
        }

        // Wait for all batches to be processed
        CompletableFuture.allOf(batchFutures.toArray(new CompletableFuture[0])).join();

        // Index 0 holds the users with a login, ordered by sortUsersByLastLogin.
        resultList.add(userMapWithLastLogin != null ? sortUsersByLastLogin(userMapWithLastLogin) : null);

        // Add usersWithoutLastLogin to the resultList
        resultList.add(usersWithoutLastLogin);

        // Shutdown the executor service
        executorService.shutdown();

        // The order of the second list follows the order in which threads complete, so it can
        // differ between calls.
        return resultList;
    }

    /**
     * Copies the time-keyed map into a TreeMap with reversed key order and returns its values.
     * Keys 100, 300 and 200 yield the users for 300, 200 and 100, so the newest login comes first.
     */
    public List<User> sortUsersByLastLogin(Map<Long, User> userMapWithLastLogin){
        TreeMap<Long, User> sortedMap = new TreeMap<>(Collections.reverseOrder());
        sortedMap.putAll(userMapWithLastLogin);
        List<User> userListToReturn = new ArrayList<>(sortedMap.size());
        for(User user: sortedMap.values()){
            userListToReturn.add(user);
        }
        return userListToReturn;
    }

    /**
     * Returns the X-Forwarded-For header as received and falls back to the socket's remote address
     * when the header is blank. A null request gives an empty string. The header can carry a
     * comma-separated chain of addresses, which is returned unchanged.
     */
    public String getCurrentIpAddress(HttpServletRequest request) {
        String remoteAddr = "";
        if (request != null) {
            remoteAddr = request.getHeader("X-FORWARDED-FOR");
            if (StringUtils.isBlank(remoteAddr) || StringUtils.isEmpty(remoteAddr)) {
                remoteAddr = request.getRemoteAddr();
            }
        }
        return remoteAddr;
    }

    /**
     * Removes a user from groups. For a Crowd directory without UPDATE_USER permission, it calls
     * the Crowd server's REST API directly. For any other directory, it delegates to
     * removeUserFromGroups, which applies the admin check and the directory-manager removal.
     */
    public void removeGroupFromExternalDirectoryUser(String userName, Boolean autoRemove, List<String> groupsToRemove, HttpServletResponse response, String ip) {
        User currentUser = crowdService.getUser(userName);
        Directory directory = crowdDirectoryService.findDirectoryById(currentUser.getDirectoryId());

        Set<OperationType> operation = directory.getAllowedOperations();
        if (directory.getType() == DirectoryType.CROWD && !operation.contains(OperationType.UPDATE_USER)) {
            LOGGER.debug("User is from crowd read only directory which have permission to update user : " + userName);

            // The REST path runs for manual removals (autoRemove false). For automatic removals it
            // runs only when the plugin settings enable read-only Crowd users; otherwise nothing
            // is removed and nothing is audited.
            if (settings.getEnableCrowdROUser() || !autoRemove) {
                // The application credentials and the server URL are read from the directory's own
                // attributes. The REST path is appended directly, so the URL is only well formed
                // when the stored value ends with a slash.
                Map<String, String> directoryAttribute = directory.getAttributes();
                String applicationName = directoryAttribute.get("application.name");
                String applicationPassword = directoryAttribute.get("application.password");
                String crowdServerUrl = directoryAttribute.get("crowd.server.url");

                List<String> userGroups = userAccessor.getGroupNames(userAccessor.getUserByName(userName));

                for (String group : groupsToRemove) {

                    // Groups the user is not in, as Confluence sees it, are skipped without a
                    // request or an audit entry.
                    if (userGroups.contains(group)) {
                        try {
                            LOGGER.debug("User : " + userName + " is allowed for remove application access from crowd read only directory");
                            // Both query parameters are URL-encoded, so names with spaces,
                            // ampersands or non-ASCII characters stay intact.
                            URL url = new URL(crowdServerUrl + "rest/usermanagement/1/user/group/direct?username=" + URLEncoder.encode(userName, "UTF-8") + "&groupname=" + URLEncoder.encode(group, "UTF-8"));
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestMethod("DELETE");
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setRequestProperty("Accept", "application/json");

                            String auth = applicationName + ":" + applicationPassword;
                            // Basic authentication: "name:password" is encoded as UTF-8 and then
                            // as Base64.
                            String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes("UTF-8"));
                            String authHeaderValue = "Basic " + encodedAuth;
                            connection.setRequestProperty("Authorization", authHeaderValue);

                            connection.setDoOutput(true);

                            // The first getResponseCode call sends the DELETE request. The switch
                            // below reads the cached code.
                            LOGGER.debug("Response code for user : " + userName + " is : " + connection.getResponseCode());

                            switch (connection.getResponseCode()){

                                case 204:
                                    // 204 means the membership was removed. The directory is then
                                    // synchronised so that Confluence's local copy drops the group
                                    // too.
                                    crowdDirectoryService.synchroniseDirectory(directory.getId());
                                    LOGGER.debug("User " + userName + " was successfully removed from the group : " + group);
                                    userManagementPluginHandler.storeAuditLogs(userName, ip, "Group Removed", "User successfully removed from group : " + group, "successful");
                                    break;

                                case 403:
                                    LOGGER.error("Application is not allowed to delete the membership for user : " + userName);
                                    userManagementPluginHandler.storeAuditLogs(userName, ip, "Group Removed", "Failed to remove group membership from: " + group + ". This action is not permitted by the application.", "Error");
                                    break;

                                case 404:
                                    LOGGER.error("User or group not found while removing user: " + userName + " from group: " + group);
                                    userManagementPluginHandler.storeAuditLogs(userName, ip, "Group Removed", "Failed to remove user from group " + group + ". The user or group could not be found.", "Error");
                                    break;

                                default:
                                    LOGGER.debug("Issue while removing group from user : " + connection.getResponseMessage());
                                    userManagementPluginHandler.storeAuditLogs(userName, ip, "Group Removed", "Failed to remove group membership for: " + group, "Error");
                                    break;
                            }


                        } catch (Exception e) {
                            // Connection or encoding failures are logged at debug level only, with
                            // no audit entry, and the loop continues with the next group.
                            LOGGER.debug("IOException for user : " + userName + " is : " + e.getMessage());
                        }
                    }
                }

            }

        } else {
            try {
                // Delegation path. An IOException from writing the error response is logged and
                // not rethrown.
                removeUserFromGroups(userName, autoRemove, groupsToRemove, response, ip);
            } catch (IOException e) {
                LOGGER.error(e.getMessage());
            }
        }
    }

    /**
     * Adds a user to each listed group, using Crowd's REST API for read-only Crowd directories and
     * the directory manager otherwise. Each group gets its own success or error audit entry,
     * except REST calls that throw.
     */
    public void addGroupFromExternalDirectoryUser(String userName, List<String> groupsToAdd, String ip) {
        LOGGER.debug("Add group to read only external drectory user function");

        User currentUser = crowdService.getUser(userName);
        Directory directory = crowdDirectoryService.findDirectoryById(currentUser.getDirectoryId());

        Set<OperationType> operation = directory.getAllowedOperations();
        // Uses the same read-only test as the removal method, a Crowd directory whose allowed
        // operations lack UPDATE_USER. Unlike removal, no settings flag gates this path.
        if (directory.getType() == DirectoryType.CROWD && !operation.contains(OperationType.UPDATE_USER)) {

            LOGGER.debug("User is from crowd read only directory which have permission to update user : " + userName);

            Map<String, String> directoryAttribute = directory.getAttributes();
            String applicationName = directoryAttribute.get("application.name");
            String applicationPassword = directoryAttribute.get("application.password");
            String crowdServerUrl = directoryAttribute.get("crowd.server.url");

            for(String group : groupsToAdd){
                try{
                    // The group goes in the query string, and the user name travels in the JSON
                    // body written below.
                    URL url = new URL(crowdServerUrl + "rest/usermanagement/1/group/user/direct?groupname=" + URLEncoder.encode(group, "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    // setDoOutput must be true before getOutputStream is called, and the body
                    // write needs that stream.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    String auth = applicationName + ":" + applicationPassword;
                    String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
                    connection.setRequestProperty("Authorization", "Basic " + encodedAuth);

                    // escape backslashes and quotes so the user name stays a single JSON string
                    String jsonBody = "{\"name\": \"" + userName.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                    // try-with-resources closes the stream, which completes the body before the
                    // response code is read.
                    try (OutputStream os = connection.getOutputStream()) {
                        byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
                        os.write(input, 0, input.length);
                    }

                    int responseCode = connection.getResponseCode();
                    // Only 201 Created counts as success. Every other code, including other 2xx
                    // codes, is audited as an error.
                    if (responseCode == 201) {
                        LOGGER.debug("User successfully added to the group.");
                        userManagementPluginHandler.storeAuditLogs(userName,ip,"Added to Group","Added User to Groups : " + group, "Successful Logs");
                    } else {
                        userManagementPluginHandler.storeAuditLogs(userName,ip,"Added to Group","Failed to add user to group: " + group, "Error");
                        LOGGER.debug("Failed to add user. Response Code: " + responseCode);
                    }
                    connection.disconnect();

                }catch (Exception e){
                    // Failures here are printed and logged without an audit entry, and the loop
                    // moves on to the next group.
                    LOGGER.debug("exception");
                    e.printStackTrace();
                }
            }

        }else {
            // Writable directories: each group is added independently, so one failure is audited
            // and the loop continues with the next group.
            for (String group : groupsToAdd) {
                try {
                    directoryManager.addUserToGroup(currentUser.getDirectoryId(), userName, group);
                    userManagementPluginHandler.storeAuditLogs(userName,ip,"Added to Group","Added User to Groups : " + group, "Successful Logs");
                    LOGGER.debug("Added User to Groups : "+group);
                }catch (Exception e){
                    userManagementPluginHandler.storeAuditLogs(userName,ip,"Added to Group","Failed to add user to group: " + group, "Error");
                    LOGGER.error("Unable to add user '" + userName + "' to group '" + group + "' due to: " + e);
                }
            }
        }

    }

    /**
     * Users who are system or Confluence administrators never lose group memberships here. Instead
     * they get a 500 "Error_User_Is_Admin" response. For other users, the first failing group
     * stops the loop and later groups are not attempted; only the groups removed before it are
     * audited. The error response is sent only for manual calls (autoRemove false).
     */
    public void removeUserFromGroups(String username, Boolean autoRemove, List<String> groupsToRemove, HttpServletResponse response, String ip) throws IOException{
        // The directory id comes from Crowd's user record, while the admin check uses the
        // Confluence user object of the same name.
        long userDir = crowdService.getUser(username).getDirectoryId();
        ConfluenceUser user = userAccessor.getUserByName(username);
        boolean isAdmin = permissionManager.isSystemAdministrator(user) || permissionManager.isConfluenceAdministrator(user);

        if(!isAdmin) {
            List<String> removedGroups = new ArrayList<>();
            try {
                for (String groupToRemove : groupsToRemove) {
                    directoryManager.removeUserFromGroup(userDir, username, groupToRemove);
                    // A group is recorded only after its removal call returns without throwing.
                    removedGroups.add(groupToRemove);
                    LOGGER.debug("User :" + username + "  is successfully removed from group : " + groupToRemove);
                }

            } catch (Exception e) {
                LOGGER.error("Issue while remove user: " + username + "from group : " + e);
                if (!autoRemove)
                    sendErrorResponse("Error", 500, response);
            }
            if(!removedGroups.isEmpty()){
                // The brackets from the list's toString are stripped, so [a, b] becomes "a, b".
                // Brackets inside group names are removed too.
                userManagementPluginHandler.storeAuditLogs(username,ip,"Removed from Group","Removed User from Groups: "+removedGroups.toString().replaceAll("[\\[\\]]", ""), "Successful Logs");
            }

        }else {
            LOGGER.error("Could not remove the group from user '"+username+"' as the user has admin privileges.");
            sendErrorResponse("Error_User_Is_Admin",500,response);
        }
    }

    /**
     * Writes the message bytes in the platform default charset under a JSON content type, then
     * closes the output stream, so nothing more can be written to this response. The body is the
     * raw message text.
     */
    public void sendErrorResponse(String errorMessages, int statusCode, HttpServletResponse resp) throws IOException {

        resp.setContentType("application/json");
        resp.setStatus(statusCode);
        resp.getOutputStream().write(errorMessages.getBytes());
        resp.getOutputStream().close();
    }

    /**
     * Sets status 200 and a JSON content type. A null result leaves the body empty and the stream
     * open. A non-null result is written as UTF-8, and the stream is then closed.
     */
    public void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(200);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
            resp.getOutputStream().close();
        }
    }

    //fetching groups whose name contains the given pattern
    public List<String> getAllGroups(String groupSearchKeyword) {
        // startingWith an empty string matches every group, so all groups are loaded and the
        // filtering happens in memory below.
        EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).with(Restriction.on(GroupTermKeys.NAME).startingWith("")).returningAtMost(-1);
        List<String> existingGroups = new ArrayList<>();

        Iterable<Group> groups = crowdService.search(query);
        for(Group groupObject:groups){
            // Case-insensitive substring match against the trimmed keyword. An empty or
            // all-whitespace keyword matches every group, and a null keyword throws on trim.
            if(StringUtils.containsIgnoreCase(groupObject.getName(),groupSearchKeyword.trim()))
            {
                existingGroups.add(groupObject.getName().trim());
            }
        }
        return existingGroups;
    }

    /**
     * Copies indexes from startIndex while three bounds all hold: below startIndex +
     * groupsPerPage, at most endIndex (inclusive) and below the list size. With 25 items, 10 per
     * page, start 20 and end 29, indexes 20 to 24 are returned. Sorting happens after slicing, so
     * only the page itself is ordered.
     */
    public List<String> getSelectedDetailsForPagination(List<String> detailsList, Integer groupsPerPage, Integer startIndex, Integer endIndex) {
        List<String> selectedDetailsPagination = new ArrayList<>();
        for (int i = startIndex; i < (startIndex + groupsPerPage) && i <= endIndex && i < detailsList.size(); i++) {
            selectedDetailsPagination.add(detailsList.get(i));
        }
        Collections.sort(selectedDetailsPagination);
        return selectedDetailsPagination;

    }

    //filters users by license, excluded groups and last login date
    public List<User> filterUsers(List<User> userList,boolean isDateFilter, String startDateFilter, String endDateFilter,boolean onlyLicensedUsers,List<String> excludeGroupFilterList){
        LOGGER.debug("Filtering users based on date, licensed status, and excluding groups");
        // The names with Confluence access are loaded once into a set, so each user check is a
        // hash lookup.
        Set<String> licensedUsers = new HashSet<>(userAccessor.getUserNamesWithConfluenceAccess());

        Set<String> excludeGroupSet = new HashSet<>(excludeGroupFilterList);

        // Whole days: the start date begins at midnight and the end date runs to its last second,
        // both parsed in the JVM's default time zone. The same day given for both covers that full
        // day.
        String startDate = startDateFilter + " 00:00:00";
        String endDate = endDateFilter + " 23:59:59";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long startDateMillis, endDateMillis;

        // Dates are parsed even when isDateFilter is false, so a malformed string still throws a
        // RuntimeException. A null date string becomes "null 00:00:00" and fails parsing.
        try {
            startDateMillis = sdf.parse(startDate).getTime();
            endDateMillis = sdf.parse(endDate).getTime();
        } catch (ParseException e) {
            LOGGER.error("Error while parsing dates: startDate=" + startDate + ", endDate=" + endDate + ": " + e);
            throw new RuntimeException(e);
        }

        // Copied into final locals so that the lambda can capture them.
        final long finalStartDateMillis = startDateMillis;
        final long finalEndDateMillis = endDateMillis;

        // Checks run cheapest first: the license set lookup, then the group lookups, then the
        // login info. The parallel stream still collects in the input list's order.
        return userList.parallelStream()
                .filter(user -> {
                    if (onlyLicensedUsers && !licensedUsers.contains(user.getName())) {
                        return false; // Skip unlicensed users if onlyLicensedUsers is true
                    }

                    // Any name shared between the user's groups and the excluded set drops the
                    // user.
                    if (!excludeGroupSet.isEmpty()) {
                        Set<String> userGroups = new HashSet<>(userAccessor.getGroupNamesForUserName(user.getName()));
                        if (!Collections.disjoint(userGroups, excludeGroupSet)) {
                            return false;
                        }
                    }

                    if (!isDateFilter) {
                        return true;
                    }

                    LoginInfo loginInfo = loginManager.getLoginInfo(userAccessor.getUserByName(user.getName()));
                    // With the date filter on, users who never logged in are excluded. Both ends
                    // of the range are inclusive.
                    if (loginInfo.getLastSuccessfulLoginDate() != null) {
                        long lastLoginTime = loginInfo.getLastSuccessfulLoginDate().getTime();
                        return lastLoginTime >= finalStartDateMillis && lastLoginTime <= finalEndDateMillis;
                    }
                    return false;
                })
                .collect(Collectors.toList());
    }

    /**
     * Reads the seat count from the plugin license edition. It returns 0 when no license is
     * installed and -1 when reading or casting the edition fails.
     */
    public int getMaxUsers(){
        int t = 0;
        try {
            if (pluginLicenseManager.getLicense().isDefined()) {
                t = ((Integer) ((PluginLicense) pluginLicenseManager.getLicense().get()).getEdition().get()).intValue();
            }

            return t;
        } catch (Exception e) {
            return -1;
        }
    }

    public Boolean isValidEvaluationLicense(){
        return ((PluginLicense) pluginLicenseManager.getLicense().get()).isValid();
    }

    /**
     * Returns FALSE when no plugin license is installed.
     */
    public Boolean isEvaluationLicense(){
        if (isLicenseDefined()){
            PluginLicense pluginLicense = (PluginLicense) pluginLicenseManager.getLicense().get();
            LOGGER.debug("pluginLicense.isEvaluation() :- " + pluginLicense.isEvaluation());
            return pluginLicense.isEvaluation();
        }
        return Boolean.FALSE;
    }
    /**
     * Cases: a subscription license returns TRUE. An evaluation license that fails isLicenseValid
     * returns FALSE. Any other installed license, including a valid evaluation, returns TRUE. No
     * license returns FALSE.
     */
    public Boolean isSubscriptionLicense(){
        if (this.isLicenseDefined()){
            PluginLicense pluginLicense = (PluginLicense) this.pluginLicenseManager.getLicense().get();

            LOGGER.debug("pluginLicense.isSubscription() :- " + pluginLicense.isSubscription());
            if (pluginLicense.isSubscription()){
                return pluginLicense.isSubscription();
            } else if (pluginLicense.isEvaluation() && !isLicenseValid()) {
                return Boolean.FALSE;
            } else {
                return Boolean.TRUE;
            }

        }
        return Boolean.FALSE;

    }

    public Boolean isLicenseDefined(){
        if(pluginLicenseManager.getLicense().isDefined()){
            return Boolean.TRUE;
        }else {
            return Boolean.FALSE;
        }
    }

    /**
     * Returns TRUE when no plugin license is installed. An installed license must be valid and
     * carry no error.
     */
    public Boolean isLicenseValid(){
        if (pluginLicenseManager.getLicense().isDefined()) {
            if (((PluginLicense) pluginLicenseManager.getLicense().get()).isValid()
                    && !((PluginLicense) pluginLicenseManager.getLicense().get()).getError().isDefined())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    /**
     * Reads the maximum user count from the Confluence product license, not the plugin license.
     * Any failure is logged and gives 0.
     */
    public int getLicensedUserTier(){
        try {
            ConfluenceLicense license = licenseService.retrieve();
            int userTier = license.getMaximumNumberOfUsers();
            LOGGER.debug("userTier is :- "+userTier);
            return userTier;
        }  catch (Exception e) {
            LOGGER.error("Error occured", e);
        }
        return 0;
    }
    public Directory getInternalDirectory(){

        // NullRestriction with results from 0 to Integer.MAX_VALUE fetches every directory without
        // a search term.
        EntityQuery<Directory> query = QueryBuilder.queryFor(Directory.class, EntityDescriptor.directory(),
                NullRestriction.INSTANCE, 0, Integer.MAX_VALUE);


        List<Directory> allDirectories = directoryManager.searchDirectories(query);

        // Returns the first INTERNAL directory in search order, or null when none exists, so
        // callers must handle null.
        for(Directory dir:allDirectories )   {
            if(dir.getType() == DirectoryType.INTERNAL){
                LOGGER.debug("Internal Confluence Directory : " + dir.getName());
                return dir;
            }

        }
        return null;

    }
}
