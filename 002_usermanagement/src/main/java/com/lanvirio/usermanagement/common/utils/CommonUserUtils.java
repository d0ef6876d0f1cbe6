package com.lanvirio.usermanagement.common.utils;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.manager.mail.MailManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUserUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUserUtils.class);

    private TransactionTemplate transactionTemplate;
    /**
     * Static although set by the constructor, because static helpers such as getLastLoginDate,
     * getIndex and isUserInExcludeGroups read it; each new instance replaces the value for every
     * caller.
     */
    private static DirectoryManager directoryManager;
    /**
     * Static for the same reason as directoryManager; it supplies the day counts, exclude lists,
     * mail texts, date range and chosen action that the jobs read on each run.
     */
    private static UserManagementPluginSettings settings;
    /**
     * fetchGroups overwrites this with the CrowdService found through ComponentLocator, so a later
     * getAllGroups searches through that one.
     */
    private CrowdService crowdService;
    private UserManager userManager;
    private MailManager mailManager;


    /**
     * Holds search results for one minute after each write, under keys that encode directory,
     * search text and login filter plus, depending on the caller, a group list hash, an allUsers
     * tag or a status_is:true/false marker. Cached lists are the same objects that were built or
     * returned, so edits to them appear on the next hit.
     */
    private final Cache<String, List<UserTemplate>> userCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    /**
     * Companion to userCache under the same keys, holding only the logged-in part sorted newest
     * first; the all-user and active/inactive searches use a hit only when both caches have the
     * key, because the date filter needs this part on its own.
     */
    private final Cache<String, List<UserTemplate>> userCacheWithLogin = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();


    /**
     * Storing directoryManager and settings here is what readies the static helpers, since they
     * hold no other reference to these services.
     */
    @Inject
    public CommonUserUtils(TransactionTemplate transactionTemplate, DirectoryManager directoryManager,UserManagementPluginSettings settings, CrowdService crowdService, UserManager userManager, MailManager mailManager){
        this.transactionTemplate = transactionTemplate;

        this.directoryManager = directoryManager;
        this.settings = settings;
        this.crowdService=crowdService;
        this.userManager=userManager;
        this.mailManager = mailManager;
    }


    /**
     * Wraps every user whose username or email contains the search text, from the chosen directory
     * when foundDirectory is true or else from every directory, with no login processing. The
     * wrapping happens only after all searches succeed, so any failure is logged and yields an
     * empty list.
     */
    public List<UserTemplate> getAllUsers(String searchQuery, Boolean sortByLastLogin,
                                          Boolean foundDirectory, long directoryId,int startIndex){
        List<UserTemplate> userListToReturn = new ArrayList<>();
        List<User> users = new ArrayList<>();
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.anyOf(
                        Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)))
                .startingAt(0)
                .returningAtMost(Integer.MAX_VALUE);

        try {
            // foundDirectory is unboxed here, so a null value throws NullPointerException, which
            // the catch below turns into an empty result.
            if(foundDirectory) {
                users.addAll(directoryManager.searchUsers(directoryId, query));
            }else {
                List<Directory> directories = directoryManager.findAllDirectories();
                for (Directory directory: directories) {
                    users.addAll(directoryManager.searchUsers(directory.getId(), query));
                }
            }
                userListToReturn = users.stream().map(UserTemplate::new).collect(Collectors.toList());
        } catch (Exception e) {
            LOGGER.error("An error occurred while fetching all users ", e);
        }
        return userListToReturn;
    }


    /**
     * Takes one page starting at startIndex: at most groupsPerPage entries, stopping after
     * endIndex (inclusive) or at the list end. With ten entries, startIndex 4, groupsPerPage 5 and
     * endIndex 6 it picks indices 4, 5 and 6. Only the picked page is sorted in natural String
     * order, so order across pages follows detailsList.
     */
    public List<String> getSelectedDetailsForPagination(List<String> detailsList,
                                                              Integer groupsPerPage, Integer startIndex,
                                                              Integer endIndex) {
        List<String> selectedDetailsPagination = new ArrayList<>();
        for (int i = startIndex; i < startIndex + groupsPerPage && i <= endIndex && i < detailsList.size(); i++) {
            selectedDetailsPagination.add(detailsList.get(i));
        }
        Collections.sort(selectedDetailsPagination);
        return selectedDetailsPagination;
    }

    /**
     * Returns users that directly belong to at least one group in groupSearchList, matched on
     * username, first name, display name or email. The membership list is cached for a minute;
     * when sorting, a non-default date range or a login filter is asked for, that list then goes
     * through fetchAllUsers and is cut down by login status or date. With no such request the
     * members come back in the order the parallel check added them.
     */
    public List<UserTemplate> getAllUsersWithGroupsForAll(String searchQuery, Boolean sortByLastLogin, List<String> groupSearchList,
                                                          Boolean foundDirectory, long directoryId, String startDate, String endDate, int startIndex,String loginBasedFilter) {

        LOGGER.debug("Fetching all users having groups: getAllUsersWithGroupsForAll");

        // Dates and the sort flag are left out of the key because only the membership list is
        // cached and those filters are applied after the cache lookup.
        String cacheKey = "foundDirectory"+foundDirectory+"directoryId"+directoryId + "group" + groupSearchList.hashCode()+searchQuery+"loginBasedFilter"+loginBasedFilter;

        List<UserTemplate> userListHavingGroups = Collections.synchronizedList(new ArrayList<>());
        List<UserTemplate> userListHavingGroupsToReturn = new ArrayList<>();
        List<UserTemplate> userListToReturn = new ArrayList<>();
        List<List<UserTemplate>> resultList =  new ArrayList<>();
        // This count spans every directory and matches five fields, a superset of the four below,
        // so the cap it puts on the query is at least the number of matches in any one directory.
        int totalUser = getTotalSearchResults(searchQuery);
        List<User> users = new ArrayList<>();

        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.anyOf(
                        Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)))
                .startingAt(0)
                .returningAtMost(totalUser);

        try {
            if (foundDirectory) {
                users.addAll(directoryManager.searchUsers(directoryId, query));
            } else {
                List<Directory> directories = directoryManager.findAllDirectories();
                for (Directory directory : directories) {
                    users.addAll(directoryManager.searchUsers(directory.getId(), query));
                }
            }

            // Only when both dates are empty does the saved setting supply the range; a blank
            // string or a single date is used as given.
            if(StringUtils.isEmpty(startDate)&&StringUtils.isEmpty(endDate)) {
                startDate = settings.getStart_date_lastLoginTime();
                endDate = settings.getEnd_date_lastLoginTime();
            }
            LOGGER.debug("start date: "+startDate+" end date: "+endDate);
            LocalDate currentDate = LocalDate.now();

            List<UserTemplate> cachedUserList = userCache.getIfPresent(cacheKey);
            if (cachedUserList!=null)  {
                LOGGER.debug("Fetching user data from cache");
                userListHavingGroupsToReturn.addAll(cachedUserList);
            }
            else {
                // Users are checked in parallel, so userListHavingGroups must stay synchronized
                // and its order varies between runs. The break keeps a user in several of the
                // groups from being added twice, and a failed lookup for one group only skips that
                // group.
                users.parallelStream().forEach(user -> {
                    for (String group : groupSearchList) {
                        try {
                            if(directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)){
                            userListHavingGroups.add(new UserTemplate(user));
                            break;
                            }
                        } catch (Exception e) {
                            LOGGER.error("Getting error while fetching groups:"+e);
                        }
                    }
                });

                userListHavingGroupsToReturn.addAll(userListHavingGroups);
                // The synchronized list itself is cached, so later cache edits change it in place.
                userCache.put(cacheKey, userListHavingGroups);
            }
            // The range 1970-01-01 to today together with bothUser and no sort means no login
            // filtering; any difference sends the members through fetchAllUsers.
            if(BooleanUtils.toBoolean(sortByLastLogin)||!startDate.equals("1970-01-01")||!endDate.equals(currentDate.toString())||!loginBasedFilter.equals("bothUser")) {

                List<User> usersWithGroup = new ArrayList<>();
                usersWithGroup.addAll(userListHavingGroupsToReturn);
                resultList = fetchAllUsers(usersWithGroup);

                userListToReturn.addAll(resultList.get(0));
                userListToReturn.addAll(resultList.get(1));


                // With the default range only the login filter applies: neverLoggedInUser gives
                // the members without a lastAuthenticated value, loggedInUser the others newest
                // first, and bothUser both lists in that order.
                if (startDate.equals("1970-01-01")&&endDate.equals(currentDate.toString())) {
                    if(loginBasedFilter.equals("neverLoggedInUser")){
                        return resultList.get(1);
                    }
                    else if (loginBasedFilter.equals("loggedInUser")) {
                        return resultList.get(0);
                    }
                    return userListToReturn;
                }
                else {
                    // A custom range can only hold users who have logged in, so the
                    // never-logged-in filter gives an empty list; otherwise logged-in members are
                    // kept when their last login lies in the range.
                    LOGGER.debug("Retrieving users within the specified date range.");
                    if(loginBasedFilter.equals("neverLoggedInUser")){
                       return new ArrayList<>();
                    }
                    return resultList.get(0) != null ? fetchUsersWithinStartAndLastDate(resultList.get(0), startDate, endDate) : null;
                }
            }
        } catch (Exception e) {
            // Any failure, including a date that does not parse, returns what userListToReturn
            // holds so far, which is every member once fetchAllUsers has returned.
            LOGGER.error("An error occurred while fetching all users ", e);
            return userListToReturn;
        }
        // Reached only when no login processing is asked for; the result is a copy of the cached
        // or freshly built membership list.
        return userListHavingGroupsToReturn;
    }

    /**
     * Counts matching users across every directory, whatever directory the caller selected,
     * matching the text against username, first, last or display name and email. Directories are
     * searched in turn, and an exception stops the loop and returns the count reached so far.
     */
    public int getTotalSearchResults(String searchQuery) {

        int totalUserCount = 0;
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.anyOf(
                        Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)))
                .startingAt(0)
                .returningAtMost(Integer.MAX_VALUE);
        try {

            List<Directory> directories = directoryManager.findAllDirectories();
            for (Directory directory : directories) {
                totalUserCount += directoryManager.searchUsers(directory.getId(), query).size();
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while getting total user count=", e);
        }
        return totalUserCount;

    }

    /**
     * Counts the direct members of one group in one directory through getAllUsersWithGroupsForAll
     * with an empty search text. The blank dates are neither empty nor the default range, so that
     * call takes its date-range branch; parsing a blank date there throws, and its catch returns
     * the logged-in and never-logged-in members together, whose size becomes the count.
     */
    public int getUserInGroupCount(String groupName, long directoryId, int endIndex){
        int totalUserCount = 0;
        List<UserTemplate> usersInGroup = getAllUsersWithGroupsForAll("", false,new ArrayList<>(Arrays.asList(groupName)),true,directoryId," "," ",0,"bothUser");
        try{
            totalUserCount = usersInGroup.size();
        }catch (Exception e) {
            LOGGER.error("An error occurred while getting total user count=", e);
        }
        return totalUserCount;
    }

    /**
     * Static, so it relies on the directoryManager stored by the constructor; fetchAllUsers,
     * getIndex, addUserInOrder and fetchUsersWithinStartAndLastDate all call it, and each call is
     * a fresh directory lookup.
     */
    public static Date getLastLoginDate(String userName, long directoryId) {
        try {
            UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directoryId, userName);
            // lastAuthenticated holds epoch milliseconds as text. A missing attribute gives null. A
            // failed lookup or unparsable text throws, so that it is never taken for no login.
            String lastLoginTime = userWithAttributes.getValue("lastAuthenticated");
            if (lastLoginTime == null) {
                return null;
            }
            return new Date(Long.parseLong(lastLoginTime));
        }catch (Exception e){
            LOGGER.error("An error occurred while fetching last login time", e);
            // The wrapping exception names the user; inside fetchAllUsers it fails that batch's
            // future, so the join there rethrows it.
            throw new IllegalStateException("Last login time of " + userName + " could not be read", e);
        }
    }
    /**
     * Reads the same lastAuthenticated attribute as getLastLoginDate and serves the deactivation
     * and mail steps.
     */
    public static Date getLastActivationDate(String userName, long directoryId) {
        String lastActivatedTime = null;
        try{
            UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directoryId, userName);
            lastActivatedTime = userWithAttributes.getValue("lastAuthenticated");
        }catch (Exception e){
            LOGGER.error("An error occurred while fetching last login time", e);
        }
        if (lastActivatedTime == null) {
            return null;
        }
        // Unlike getLastLoginDate, a failed lookup gives null here. The parse sits outside the try,
        // so unparsable text throws NumberFormatException to the caller.
        return new Date(Long.parseLong(lastActivatedTime));
    }

    /**
     * Collects the active users of every directory with a condition that pairs an empty-text match
     * on username or email with the active flag; on an exception it returns the users gathered
     * before it.
     */
    public List<User> getActiveUsers(){
        List<User> users = new ArrayList<>();
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.allOf(
                        Combine.anyOf(
                                Restriction.on(UserTermKeys.USERNAME).containing(""),
                                Restriction.on(UserTermKeys.EMAIL).containing("")
                        ),
                        Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(true)
                ))
                .startingAt(0)
                .returningAtMost(Integer.MAX_VALUE);

        try {
            List<Directory> directories = directoryManager.findAllDirectories();
            for (Directory directory : directories) {
                users.addAll(directoryManager.searchUsers(directory.getId(), query));
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while fetching all users ", e);
        }

        return users;
    }

    /**
     * Runs the deactivation job in one SAL transaction: it splits all active users by login
     * status, optionally deactivates those who never logged in, then deactivates those whose last
     * login is at or before numberOfDays ago and mails those past the earlier mail cut-off.
     * Deactivation waits for its pool (up to ten minutes) before mailing starts, and both
     * candidate lists come from the snapshot read at the start.
     */
    public void deactivateUsers() {

        transactionTemplate.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction() {

                Calendar targeted = Calendar.getInstance();

                int days = (int) settings.getNumberOfDays();
                targeted.add(Calendar.DATE, -days);
                Date targetDate = targeted.getTime();
                LOGGER.debug("targeted date is: " + targetDate);

                // Index 0 holds logged-in users sorted newest first, the order the binary searches
                // below need; index 1 holds users with no lastAuthenticated value.
                List<List<UserTemplate>> users = fetchAllUsers(getActiveUsers());
                List<UserTemplate> userWithoutLastLogin = users.get(1);
                List<UserTemplate> userWithLastLogin = users.get(0);
                List<String> excludeUsers = settings.getExcludeUsersList();
                LOGGER.debug("List of users to be excluded: " + excludeUsers);

                // Never-logged-in users are handled only when this setting is on;
                // processUserDeactivation then treats their missing activity date as past every
                // grace period.
                if (settings.getAutoDeactivateNeverLoggedInUser()) {
                    deactivationProcessForUsers(userWithoutLastLogin, excludeUsers);
                }

                List<UserTemplate> usersBeforeTarget = usersLoggedInBeforeTargetedDate(userWithLastLogin);
                List<UserTemplate> mailusersBeforeTarget = mailBeforeTargetedDate(userWithLastLogin);

                deactivationProcessForUsers(usersBeforeTarget, excludeUsers);
                sendMailBeforeDeactivation(mailusersBeforeTarget, excludeUsers);
                return null;
            }
        });

    }

    /**
     * Counts numberOfDays back from now and returns the tail of the newest-first list whose last
     * login is at or before that moment; with 90 it keeps users idle for 90 days or more. The
     * result is a subList view backed by the input, so the input must not be structurally changed
     * while the view is in use.
     */
    public static List<UserTemplate> usersLoggedInBeforeTargetedDate(List<UserTemplate> users) {
        LOGGER.debug("Retrieving users who have logged in prior to the targeted date.");

        Calendar targeted = Calendar.getInstance();

        int days = (int) settings.getNumberOfDays();
        targeted.add(Calendar.DATE, -days);
        Date targetDate = targeted.getTime();
        LOGGER.debug("targeted date is: " + targetDate);

       int index = getIndex(users,targetDate);
        return users.subList(index, users.size());
    }

    /**
     * The cut-off is numberOfDays minus mailPeriod days ago: with 90 and 7 it is 83 days ago, so
     * users idle for 83 days or more are chosen for the warning mail. mailPeriod is stored as text
     * and parsed here, so a non-numeric value throws NumberFormatException.
     */
    public static List<UserTemplate> mailBeforeTargetedDate(List<UserTemplate> users) {
        LOGGER.debug("Retrieving users who have logged in prior to the targeted date.");

        Calendar targeted = Calendar.getInstance();

        int days = (int) (settings.getNumberOfDays()-Long.parseLong(settings.getMailPeriod()));
        targeted.add(Calendar.DATE, -days);
        Date targetDate = targeted.getTime();
        LOGGER.debug("targeted date is: " + targetDate);

        int index = getIndex(users,targetDate);
        return users.subList(index, users.size());

    }

    // Binary search over users sorted by last login (newest first) for the first one not after the target date
    private static int getIndex(List<UserTemplate> users,Date targetDate){
        // Trace with logins 5, 10, 20 and 40 days ago and a target 15 days ago: mid 1 (10 days) is
        // after the target, so left becomes 2; mid 2 (20 days) is not, so right becomes 1; the
        // loop ends with 2, and the tail holds the 20- and 40-day users.
        int left = 0;
        int right = users.size() - 1;

        try {

            while (left <= right) {
                int mid = left + (right - left) / 2;

                User user = users.get(mid);
                Date loginDate = getLastLoginDate(user.getName(), user.getDirectoryId());

                if (loginDate.after(targetDate)) {
                    left = mid + 1;
                } else {
                    right = mid - 1;
                }
            }

        }catch(NullPointerException e){
            LOGGER.debug("login date of user is null");
        }

        return left;
    }

    /**
     * Submits one task per user to a pool sized to the processor count; each task skips
     * crowd-administrators members, excluded usernames and members of excluded groups, and mails
     * the rest when mail notification is on and the activity test passes. shutdown only stops new
     * submissions, so the method returns while mails may still be going out, and task exceptions
     * are logged at debug level only.
     */
    public void sendMailBeforeDeactivation(List<UserTemplate> users, List<String> excludeUsers){
        LOGGER.debug("Executing the user's mail notification process");
        Date currentDate = new Date();
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        for(UserTemplate user:users){
            executor.submit(() -> {
                try {
                Date lastActive = getLastActivationDate(user.getName(), user.getDirectoryId());
                    if(!(directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), "crowd-administrators"))
                            && !excludeUsers.contains(user.getName()) && !isUserInExcludeGroups(user)) {

                           if(settings.getMailNotification()){
                                // The threshold is (mailPeriod minus numberOfDays) days times
                                // 86,400,000 ms; with mailPeriod 7 and numberOfDays 90 it is -83
                                // days.
                                long sendMailBeforeOneDay = (Long.parseLong(settings.getMailPeriod())-settings.getNumberOfDays()) * 3600L * 1000L * 24L;
                                if (lastActive == null || (currentDate.getTime() - lastActive.getTime() > sendMailBeforeOneDay)) {
                                    sendEmailToUser(user, lastActive.getTime());
                                }
                            }
                    }
                    else {
                        LOGGER.debug("Skipping deactivation for user " + user.getName() + ". Reason: Admin user or in exclude user list");
                    }
                    } catch(Exception e){
                        LOGGER.debug("getting exception while sending mail to users : " + e);
                    }
                });
            }

        executor.shutdown();
    }

    /**
     * Deactivates the candidates in parallel, one task per user, then waits up to ten minutes; on
     * timeout or interrupt it logs and returns while tasks may still run. All tasks share one
     * currentDate, so the grace period is measured from the moment the batch started.
     */
    public void deactivationProcessForUsers(List<UserTemplate> users, List<String> excludeUsers) {
        LOGGER.debug("Executing the user's deactivation process");

        Date currentDate = new Date();
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        for (UserTemplate user : users) {
            executor.submit(() -> {
                try {
                    processUserDeactivation(user, currentDate, excludeUsers);
                }catch (Exception e){
                    LOGGER.error("Exception while processing user deactivation for user " + user.getName(), e);
                }
            });


        }

        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.MINUTES)) {
                LOGGER.error("Executor did not terminate in time.");
            }
        } catch (InterruptedException e) {
            LOGGER.error("Executor was interrupted while awaiting termination.", e);
        }
    }

    /**
     * Builds the update from the user as the directory returns it now, so only the active flag
     * differs from the stored record. crowd-administrators members, excluded usernames and members
     * of excluded groups are kept; others are deactivated when they have no activity date or it is
     * older than doNotDeactivatePeriod days, e.g. 30 days is 2,592,000,000 ms.
     */
    private void processUserDeactivation(UserTemplate user, Date currentDate, List<String> excludeUsers) {
        try {
            User remoteUser = directoryManager.findRemoteUserByName(user.getDirectoryId(), user.getName());
            UserTemplate userTemplate = new UserTemplate(remoteUser);
            Date lastActive = getLastActivationDate(user.getName(), user.getDirectoryId());

            if (!(directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), "crowd-administrators"))
                    && !excludeUsers.contains(user.getName()) && !isUserInExcludeGroups(user)) {

                long doNotDeactivatePeriodInMillis = settings.getDoNotDeactivatePeriod() * 3600L * 1000L * 24L;
                if (lastActive == null || (currentDate.getTime() - lastActive.getTime() > doNotDeactivatePeriodInMillis)) {
                    userTemplate.setActive(false);
                    updateAndLogUserUpdate(userTemplate);
                }
            } else {
                LOGGER.debug("Skipping deactivation for user " + user.getName() + ". Reason: Admin user or in exclude user list");
            }
        }catch (Exception e){
            // Failures land in the debug log only, so a user who cannot be read or checked stays
            // active with no error entry.
            LOGGER.debug("getting exception while processing user deactivation: " + e);
        }
    }

    /**
     * The error is logged without its cause and swallowed, so one failed update does not stop the
     * other deactivation tasks.
     */
    private void updateAndLogUserUpdate(UserTemplate user) {
        try {
            directoryManager.updateUser(user.getDirectoryId(), user);
            LOGGER.info("Status updated of user: " + user.getName());
        } catch (Exception e) {
            LOGGER.error("Exception while updating user " + user.getName());
        }
    }

    /**
     * Fills the settings mail text by replacing $$username$$ with the display name,
     * $$last-login-date$$ with lastActive as abbreviated month, two-digit day and four-digit year
     * in the default locale, and $$days$$ with numberOfDays, then sends it as plain text with the
     * settings subject. An address that InternetAddress rejects throws to the caller, while send
     * failures are only logged at debug level.
     */
    public  void sendEmailToUser(User user, long lastActive) throws Exception{
        LOGGER.debug("Calling sendOtpOnEmail.");

        String subject = settings.getSubText();
        DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        String body = settings.getMailText();
        String days = String.valueOf(settings.getNumberOfDays());

        body = StringUtils.replace(body, "$$username$$", user.getDisplayName());
        body = StringUtils.replace(body, "$$last-login-date$$", dateFormat.format(lastActive));
        body = StringUtils.replace(body, "$$days$$", days);


        InternetAddress address = new InternetAddress(user.getEmailAddress());
        try {
            mailManager.sendPlainTextEmail(address, subject, body);
        }catch(Exception e){
            LOGGER.debug("Exception :- " + e);
            LOGGER.debug("Exception :- " + e.getMessage());
        }
        LOGGER.debug("Send email successfully");
    }

    private static boolean isUserInExcludeGroups(UserTemplate user){

        // Only direct membership counts. A lookup failure stops the scan, and the user then counts
        // as excluded, so that a failed check never lets a member of an excluded group through.
        List<String> excludeGroupList = settings.getExcludeGroupsList();
        try{
            for(String group : excludeGroupList){
                if(directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)) {
                    LOGGER.debug("User " + user.getName() + " is a member of the Excluded Group " + group);
                    return true;
                }
            }
        }catch (Exception e){
            LOGGER.error("An error occurred in fetching user groups");
            return true;
        }
        return false;
    }
    /**
     * Lists group names that contain the trimmed keyword, ignoring case; an empty keyword keeps
     * every group. The search goes through CrowdService rather than per directory, and kept names
     * are trimmed.
     */
    public List<String> getAllGroups(String groupSearchKeyword) {
        EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .with(Restriction.on(GroupTermKeys.NAME).startingWith(""))
                .returningAtMost(EntityQuery.ALL_RESULTS);
        List<String> existingGroups = new ArrayList<>();

        Iterable<Group> groups = crowdService.search(query);
        for (Group groupObject : groups) {
            if (StringUtils.containsIgnoreCase(groupObject.getName(), groupSearchKeyword.trim())) {
                existingGroups.add(groupObject.getName().trim());
            }
        }

        return existingGroups;
    }
    /**
     * Same count as the one-argument overload but only for users whose active flag equals
     * isActive; every directory is counted here too.
     */
    public int getTotalSearchResults(String searchQuery, Boolean isActive){

        int totalUserCount= 0;
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.allOf(
                        Combine.anyOf(
                                Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
                                Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
                                Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
                                Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery),
                                Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)
                        ),
                        Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(isActive)
                ))
                .startingAt(0)
                .returningAtMost(Integer.MAX_VALUE);


        try {
            List<Directory> directories = directoryManager.findAllDirectories();
            for(Directory directory:directories){
                totalUserCount += directoryManager.searchUsers(directory.getId(), query).size();
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while getting total user count=", e);
        }
        return totalUserCount;

    }

    /**
     * Searches by username only and returns every match in directory order when no sort, date or
     * login filter is requested. Otherwise it reuses the cached combined and logged-in lists for
     * bothUser, or runs fetchAllUsers and caches both, then applies the default-range login filter
     * or the date range.
     */
    public List<UserTemplate> getAllUsersWithAllUserCase(String searchQuery, Boolean sortByLastLogin,
                                                          Boolean foundDirectory, long directoryId,String startDate, String endDate, int startIndex,String loginBasedFilter) throws ParseException {
        LOGGER.debug("Retrieve all users with their corresponding user case, applying 'all' user filter.");


        // Dates and the sort flag are not in the key because the cached lists are the unfiltered
        // split; the date filter is applied again on each call.
        String cacheKey = "foundDirectory" + foundDirectory + "directoryId" + directoryId + "allUsers" + searchQuery + "loginBasedFilter"+loginBasedFilter;

        List<SearchRestriction> restrictionList = new ArrayList<>();
        List<List<UserTemplate>> resultList = new ArrayList<>();
        List<UserTemplate> usersWithLogin = new ArrayList<>();
        List<UserTemplate> userListToReturn = new ArrayList<>();
        List<User> users = new ArrayList<>();

        restrictionList.add(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery));


        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.allOf(restrictionList))
                .returningAtMost(Integer.MAX_VALUE);
        LocalDate currentDate = LocalDate.now();
        LOGGER.info("current date :"+currentDate);

        try {
            if(foundDirectory) {
                users.addAll(directoryManager.searchUsers(directoryId, query));
            }
            else{
                List<Directory> directories = directoryManager.findAllDirectories();
                for(Directory directory:directories) {
                    users.addAll(directoryManager.searchUsers(directory.getId(), query));
                }
            }

            if(BooleanUtils.toBoolean(sortByLastLogin)||!startDate.equals("1970-01-01")||!endDate.equals(currentDate.toString())||!loginBasedFilter.equals("bothUser")) {

                List<UserTemplate> cachedUserList = userCache.getIfPresent(cacheKey);
                List<UserTemplate> cachedUsersWithLogin = userCacheWithLogin.getIfPresent(cacheKey);
                // The cache is read only for bothUser, so the other two filters always refetch;
                // that is what keeps resultList filled whenever its entries are returned below.
                if (cachedUserList!=null && cachedUsersWithLogin!=null && loginBasedFilter.equals("bothUser")) {
                    LOGGER.debug("Fetching user data from cache");
                    userListToReturn.addAll(cachedUserList);
                    usersWithLogin.addAll(cachedUsersWithLogin);
                }
                else {
                    resultList = fetchAllUsers(users);
                    userListToReturn.addAll(resultList.get(0));
                    userListToReturn.addAll(resultList.get(1));
                    usersWithLogin.addAll(resultList.get(0));
                    // The cached list is the same object returned for bothUser in the default
                    // range, so a caller that changes it changes the cache.
                    userCache.put(cacheKey, userListToReturn);
                    userCacheWithLogin.put(cacheKey, resultList.get(0));
                }

                if (startDate.equals("1970-01-01")&&endDate.equals(currentDate.toString())) {
                    if(loginBasedFilter.equals("neverLoggedInUser")){
                        return resultList.get(1);
                    }
                    else if (loginBasedFilter.equals("loggedInUser")) {
                        return resultList.get(0);
                    }
                    else {
                        return userListToReturn;
                    }
                }
                else {
                    LOGGER.debug("Retrieving users within the specified date range.");
                    if(loginBasedFilter.equals("neverLoggedInUser")){
                        return new ArrayList<>();
                    }
                    // With no logged-in users the result is null rather than an empty list;
                    // otherwise each user's login is read again and checked against the range.
                    return usersWithLogin.size()!=0 ? fetchUsersWithinStartAndLastDate(usersWithLogin, startDate, endDate) : null;
                }
            }

        } catch (Exception e) {
            LOGGER.error("An error occurred while fetching all users ", e);
            return userListToReturn;
        }
        // Reached only when no login processing is asked for; users keep the directory search
        // order.
        for (User user : users) {
            userListToReturn.add(new UserTemplate(user));
        }
        return userListToReturn;
    }



    /**
     * Reads every user's last login in batches of 2,000 on a pool sized to the processor count:
     * 4,500 users make three batches, 0-1999, 2000-3999 and 4000-4499. Users without a login go to
     * a shared synchronized list in no fixed order; the rest are gathered per batch in a map keyed
     * by login milliseconds and merged into a concurrent map. Index 0 of the result is the
     * logged-in users newest first, index 1 the never-logged-in users.
     */
    public List<List<UserTemplate>> fetchAllUsers(List<User> users) {
        LOGGER.debug("Fetching all users ...");

        List<List<UserTemplate>> resultList = new ArrayList<>();
        List<UserTemplate> usersWithoutLastLogin = Collections.synchronizedList(new ArrayList<>());
        Map<Long, User> userMapWithLastLogin = new ConcurrentHashMap<>();

        int batchSize = 2000;
        int numBatches = (int) Math.ceil((double) users.size() / batchSize);
        LOGGER.debug("numbatches: "+numBatches);

        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        List<CompletableFuture<Void>> batchFutures = new ArrayList<>();

        for (int j = 0; j < numBatches; j++) {
            int start = j * batchSize;
            int end = Math.min((j + 1) * batchSize, users.size());
            // The batches are subList views read from several threads, so the caller must not
            // change users until the join below returns.
            List<User> batch = users.subList(start, end);

            CompletableFuture<Void> batchFuture = CompletableFuture.runAsync(() -> {
                Map<Long, User> batchUserMap = new HashMap<>();
                for (User user : batch) {
                    Date lastLoginDate = getLastLoginDate(user.getName(), user.getDirectoryId());
                    if (lastLoginDate == null) {
                        usersWithoutLastLogin.add(new UserTemplate(user));
                        continue;
                    }
                    long loginTime = lastLoginDate.getTime();
                    batchUserMap.put(loginTime, user);
                }
                userMapWithLastLogin.putAll(batchUserMap);
            }, executorService);

            batchFutures.add(batchFuture);
        }

        // join blocks until every batch ends and rethrows a batch failure, such as the
        // IllegalStateException from getLastLoginDate, wrapped in a CompletionException; an empty
        // input makes no batches and yields two empty lists.
        CompletableFuture.allOf(batchFutures.toArray(new CompletableFuture[0])).join();
        executorService.shutdown();
        LOGGER.debug("number of users having last login is:"+userMapWithLastLogin.size());

        resultList.add(userMapWithLastLogin != null ? sortUsersByLastLogin(userMapWithLastLogin) : null);
        resultList.add(usersWithoutLastLogin);

        return resultList;
    }


     /**
      * Parses both dates as yyyy-MM-dd midnights in the default time zone and keeps users whose
      * last login falls from the start midnight up to one day past the end midnight, so the whole
      * end day counts. A date that does not parse throws ParseException before any user is read,
      * and list order is kept because the parallel stream collects in encounter order.
      */
     public List<UserTemplate> fetchUsersWithinStartAndLastDate(List<UserTemplate> userListToReturn, String startDate, String endDate) throws ParseException {
        LOGGER.debug("Fetching users within the specified date range..");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date start_Date = formatter.parse(startDate);
        Date end_Date = formatter.parse(endDate);

        return userListToReturn.parallelStream()
                .filter(user -> {
                    // Each check is a new attribute lookup, and a lookup failure throws out of the
                    // whole stream.
                    Date lastLoginDate = getLastLoginDate(user.getName(), user.getDirectoryId());
                    if (lastLoginDate != null) {
                        long loginTime = lastLoginDate.getTime();
                        return loginTime >= start_Date.getTime() && loginTime <= end_Date.getTime() + TimeUnit.DAYS.toMillis(1);
                    }
                    return false;
                })
                .collect(Collectors.toList());
    }


    /**
     * A TreeMap with reversed key order puts the largest epoch milliseconds first, so the list
     * comes out newest login first; the keys are login times, not user ids.
     */
    public List<UserTemplate> sortUsersByLastLogin(Map<Long, User> userListWithLastLogin) {

        TreeMap<Long, User> sortedMap = new TreeMap<>(Collections.reverseOrder());
        sortedMap.putAll(userListWithLastLogin);

        List<UserTemplate> userListToReturn = new ArrayList<>(sortedMap.size());
        for (User user : sortedMap.values()) {
            userListToReturn.add(new UserTemplate(user));
        }
        return userListToReturn;
    }


    /**
     * Active/inactive search over username, display name or last name. With limit false it skips
     * the first startIndex matches and returns the rest without login processing; a startIndex
     * past the end throws inside the try, so the result is empty. With limit true it follows the
     * same cache, login-filter and date-range steps as getAllUsersWithAllUserCase.
     */
    public List<UserTemplate> getAllUsers(String searchQuery, Boolean sortByLastLogin,
                                          Boolean foundDirectory, long directoryId,int startIndex,Boolean isActive, Boolean limit,String startDate, String endDate,String loginBasedFilter) throws ParseException {
        LOGGER.debug("getAllUser with case: active/inactive");
        // The status_is: marker with the flag value is how handleCacheForActivateDeactivateUser
        // finds the lists of active or inactive users.
        String cacheKey = "foundDirectory"+foundDirectory+"directoryId"+directoryId + "status_is:"+isActive + searchQuery+"loginBasedFilter"+loginBasedFilter;

        List<UserTemplate> userListToReturn = new ArrayList<>();
        List<List<UserTemplate>> resultList = new ArrayList<>();
        List<UserTemplate> usersWithLogin = new ArrayList<>();
        List<User> users = new ArrayList<>();

        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.allOf(
                        Combine.anyOf(
                                Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
                                Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
                                Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery)
                        ),
                        Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(isActive)
                ))
                .startingAt(0)
                .returningAtMost(Integer.MAX_VALUE);

        LocalDate currentDate = LocalDate.now();
        try {
            if(foundDirectory) {
                    users.addAll(directoryManager.searchUsers(directoryId, query));
                }
                else{
                    List<Directory> directories = directoryManager.findAllDirectories();
                    for(Directory directory:directories) {
                        users.addAll(directoryManager.searchUsers(directory.getId(), query));
                    }
                }

            if (!limit){
                for (User user :users.subList(startIndex, users.size())) {
                    userListToReturn.add(new UserTemplate(user));
                }
                return userListToReturn;
            }

            if(BooleanUtils.toBoolean(sortByLastLogin)||!startDate.equals("1970-01-01")||!endDate.equals(currentDate.toString())||!loginBasedFilter.equals("bothUser")) {

                List<UserTemplate> cachedUserList = userCache.getIfPresent(cacheKey);
                List<UserTemplate> cachedUsersWithLogin = userCacheWithLogin.getIfPresent(cacheKey);
                if (cachedUserList!=null && cachedUsersWithLogin!=null && loginBasedFilter.equals("bothUser")) {
                    LOGGER.debug("Fetching user data from cache");
                    userListToReturn.addAll(cachedUserList);
                    usersWithLogin.addAll(cachedUsersWithLogin);
                }
                else {
                    resultList = fetchAllUsers(users);
                    usersWithLogin.addAll(resultList.get(0));
                    userListToReturn.addAll(resultList.get(0));
                    userListToReturn.addAll(resultList.get(1));

                    // Both caches receive lists that are also returned below for bothUser, so they
                    // share objects with the caller.
                    userCache.put(cacheKey, userListToReturn);
                    userCacheWithLogin.put(cacheKey , usersWithLogin);
                }

                if (startDate.equals("1970-01-01")&&endDate.equals(currentDate.toString())) {
                    if(loginBasedFilter.equals("neverLoggedInUser")){
                        return resultList.get(1);
                    }
                    else if (loginBasedFilter.equals("loggedInUser")) {
                        return resultList.get(0);
                    }
                    else {
                        return userListToReturn;
                    }
                }
                else {
                    LOGGER.debug("Retrieving users within the specified date range.");
                    if(loginBasedFilter.equals("neverLoggedInUser")){
                        return new ArrayList<>();
                    }
                    return usersWithLogin.size()!=0 ? fetchUsersWithinStartAndLastDate(usersWithLogin, startDate, endDate) : null;
                }
            }

        } catch (Exception e) {
            LOGGER.error("An error occurred while fetching all users ", e);
            return userListToReturn;
        }
        // Reached only with limit true and no login processing requested.
        for (User user : users) {
            userListToReturn.add(new UserTemplate(user));
        }
        return userListToReturn;
    }


    /**
     * Active/inactive users that directly belong to any group in groupSearchList. With limit true
     * it checks all matches in parallel, caches the members and applies the same login and date
     * steps as getAllUsersWithGroupsForAll. With limit false it skips the first startIndex matches
     * and checks the rest one by one without caching; an exception there stops the loop and the
     * members found so far are returned.
     */
    public List<UserTemplate> getAllUsersWithGroups(String searchQuery, Boolean sortByLastLogin, List<String> groupSearchList,
                                                    Boolean foundDirectory, long directoryId, int startIndex, Boolean isActive, Boolean limit,String startDate, String endDate,String loginBasedFilter) {
        LOGGER.debug("Fetching active/inactive users having groups: getAllUsersWithGroups");
        String cacheKey = "foundDirectory"+foundDirectory+"directoryId"+directoryId + "status_is:"+isActive + "group:" + groupSearchList.hashCode()+ searchQuery+"loginBasedFilter:"+loginBasedFilter;


        // The cap comes from the one-argument count, which ignores isActive and covers every
        // directory.
        int totalUser = getTotalSearchResults(searchQuery);
        List<UserTemplate> userListToReturn = new ArrayList<>();
        List<UserTemplate> userListHavingGroupsToReturn = new ArrayList<>();
        List<UserTemplate> userListHavingGroups = Collections.synchronizedList(new ArrayList<>());
        List<List<UserTemplate>> resultList = new ArrayList<>();
        List<User> users = new ArrayList<>();
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                    .with(Combine.allOf(
                            Combine.anyOf(
                                    Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
                                    Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
                                    Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery)
                            ),
                            Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(isActive)
                    ))                    .startingAt(0)
                    .returningAtMost(totalUser);
        LocalDate currentDate = LocalDate.now();
        LOGGER.info("current date :"+currentDate);
        try {
            if(foundDirectory) {
                users.addAll(directoryManager.searchUsers(directoryId, query));
            }
            else{
                List<Directory> directories = directoryManager.findAllDirectories();
                for(Directory directory:directories) {
                    users.addAll(directoryManager.searchUsers(directory.getId(), query));
                }
            }
            if (limit) {
                List<UserTemplate> cachedUserList = userCache.getIfPresent(cacheKey);
                if (cachedUserList!=null)  {
                    LOGGER.debug("Fetching user data from cache");
                    userListHavingGroupsToReturn.addAll(cachedUserList);
                }
                else {
                    // Same parallel check as in getAllUsersWithGroupsForAll: the list must stay
                    // synchronized, order varies, and the break adds each user at most once.
                    users.parallelStream().forEach(user -> {
                        for (String group : groupSearchList) {
                            try {
                                if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)) {
                                    userListHavingGroups.add(new UserTemplate(user));
                                    break;
                                }
                            } catch (Exception e) {
                                LOGGER.debug("Getting error while fetching groups:" + e);
                            }
                        }
                    });

                    userListHavingGroupsToReturn.addAll(userListHavingGroups);
                    userCache.put(cacheKey, userListHavingGroups);
                }

                if(BooleanUtils.toBoolean(sortByLastLogin)||!startDate.equals("1970-01-01")||!endDate.equals(currentDate.toString())||!loginBasedFilter.equals("bothUser")) {

                    List<User> usersWithGroup = new ArrayList<>();
                    usersWithGroup.addAll(userListHavingGroupsToReturn);
                    resultList = fetchAllUsers(usersWithGroup);

                    userListToReturn.addAll(resultList.get(0));
                    userListToReturn.addAll(resultList.get(1));

                    if (startDate.equals("1970-01-01")&&endDate.equals(currentDate.toString())) {
                        if(loginBasedFilter.equals("neverLoggedInUser")){
                            return resultList.get(1);
                        }
                        else if (loginBasedFilter.equals("loggedInUser")) {
                            return resultList.get(0);
                        }
                        return userListToReturn;
                    }
                    else {
                        LOGGER.debug("Retrieving users within the specified date range.");
                        if(loginBasedFilter.equals("neverLoggedInUser")){
                            return new ArrayList<>();
                        }
                        return resultList.get(0) != null ? fetchUsersWithinStartAndLastDate(resultList.get(0), startDate, endDate) : null;
                    }
                }
                // No login processing requested, so the cached or freshly built member list is
                // returned as a copy.
                return userListHavingGroupsToReturn;
            }
                for (User user:users.subList(startIndex, users.size())) {

                    for (String group : groupSearchList) {

                            if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)) {
                                userListToReturn.add(new UserTemplate(user));
                                break;
                            }
                    }
                }

        } catch (Exception e) {
            LOGGER.error("An error occurred while fetching all users ", e);
        }

        return userListToReturn;
    }

    /**
     * Removes the first cached entry with the given username from every list in userCache and puts
     * each list back, which restarts its one-minute expiry. The lists change in place, so callers
     * still holding a list returned from the cache see the removal too.
     */
    public void handleCacheForDelete(String userName){


        Collection<String> cacheKeys = userCache.asMap().keySet();
        for(String cacheKey:cacheKeys){
            List<UserTemplate> cachedUserList = userCache.getIfPresent(cacheKey);
            if (cachedUserList!=null) {
                for (UserTemplate u : cachedUserList) {
                    if (u.getName().equals(userName)) {
                        // The break right after the remove ends the for-each before its iterator
                        // advances over the changed list.
                        cachedUserList.remove(u);
                        break;
                    }
                }
            }
            userCache.put(cacheKey,cachedUserList);
        }

    }

    /**
     * Updates cached lists when a user's active flag changes. It snapshots the lists whose keys
     * carry status_is:false or status_is:true; then for each cached list holding the user it sets
     * the flag on that entry, and if the entry came from a list of the other status it inserts the
     * user into every list of the new status in last-login order and removes it from every list of
     * the old one. All touched lists are put back, restarting their expiry; only
     * NullPointerException is caught here.
     */
    public void handleCacheForActivateDeactivateUser(String userName, boolean status) {
        LOGGER.debug("Managing cache during user deactivation ");
        try {
            Collection<String> cacheKeys = userCache.asMap().keySet();
            List<String> inactiveCacheKeys = new ArrayList<>();
            List<String> activeCacheKeys = new ArrayList<>();
            HashMap<String, List> cachedUserListwithInactiveUser = new HashMap<>();
            HashMap<String, List> cachedUserListwithActiveUser = new HashMap<>();


            for (String cacheKey : cacheKeys) {
                // A key with neither marker, such as one from the all-user or all-groups search,
                // only gets the flag set on its entry.
                if (cacheKey.contains("status_is:false")) {
                    inactiveCacheKeys.add(cacheKey);
                    cachedUserListwithInactiveUser.put(cacheKey, userCache.getIfPresent(cacheKey));
                }
                if ( cacheKey.contains("status_is:true")) {
                    activeCacheKeys.add(cacheKey);
                    cachedUserListwithActiveUser.put(cacheKey, userCache.getIfPresent(cacheKey));
                }
            }

            for (String cacheKey : cacheKeys) {
                List<UserTemplate> cachedUserList = userCache.getIfPresent(cacheKey);
                if (cachedUserList != null) {
                    for (UserTemplate u : cachedUserList) {
                        if (u.getName().equals(userName)) {
                            // setActive changes the cached UserTemplate object itself, and that
                            // same object is then moved between lists.
                            u.setActive(status);
                            if (cacheKey.contains("status_is:false") && status) {
                                for (Map.Entry<String, List> cacheMap : cachedUserListwithActiveUser.entrySet()) {
                                    List<UserTemplate> list = addUserInOrder(cacheMap.getValue(), u);
                                    cacheMap.setValue(list);
                                }
                                for (Map.Entry<String, List> cacheMap : cachedUserListwithInactiveUser.entrySet()) {
                                    List<UserTemplate> list = cacheMap.getValue();
                                    list.remove(u);
                                    cacheMap.setValue(list);
                                }
                            }
                            if (cacheKey.contains("status_is:true") && !status) {
                                for (Map.Entry<String, List> cacheMap : cachedUserListwithActiveUser.entrySet()) {
                                    List<UserTemplate> list = cacheMap.getValue();
                                    list.remove(u);
                                    cacheMap.setValue(list);
                                }
                                for (Map.Entry<String, List> cacheMap : cachedUserListwithInactiveUser.entrySet()) {
                                    List<UserTemplate> list = addUserInOrder(cacheMap.getValue(), u);
                                    cacheMap.setValue(list);
                                }
                            }
                            // The break also stops the for-each from advancing after list.remove
                            // may have changed cachedUserList, which is the same object as the
                            // snapshot entry for its key.
                            break;
                        }
                    }
                    userCache.put(cacheKey, cachedUserList);
                    for (String c : inactiveCacheKeys) {
                        List<UserTemplate> list = cachedUserListwithInactiveUser.get(c);
                        userCache.put(c, list);
                    }
                    for (String c : activeCacheKeys) {
                        List<UserTemplate> list = cachedUserListwithActiveUser.get(c);
                        userCache.put(c, list);
                    }
                }
            }

        }catch (NullPointerException e){
            LOGGER.debug("exception occur while updating caches are: "+e);
        }

    }

    // Inserts the user keeping the list ordered by last login, newest first
    public List<UserTemplate> addUserInOrder(List<UserTemplate> userList, UserTemplate user){

        // A user without a login time is appended at the end; otherwise a binary search finds the
        // first entry whose login is older than the user's or missing, and the user is inserted
        // there.
        Date userTime = getLastLoginDate(user.getName(),user.getDirectoryId());
        if(userTime == null) {
            userList.add(user);
            return userList;
        }
        int left = 0;
        int right = userList.size() -1;
        int insertIndex = userList.size();
        while (left <= right) {
            int mid = left + (right - left) / 2;
            UserTemplate midUser = userList.get(mid);
            Date midUserTime = getLastLoginDate(midUser.getName(),midUser.getDirectoryId());

            // Ties go right: with login times 10, 8 and 5 and a user at 8, mid 1 is not older so
            // left becomes 2, mid 2 is older so insertIndex is 2, giving 10, 8, new 8, 5. Entries
            // without a login count as older.
            if (midUserTime!=null && midUserTime.compareTo(userTime) >= 0) {
                left = mid + 1;
            } else {
                insertIndex = mid;
                right = mid -1;
            }
        }
        // The list passed in is changed and returned; the caller puts it back into the cache.
        userList.add(insertIndex,user);
        return userList;
    }

    /**
     * Runs the group-removal job in one SAL transaction: it assembles the groups to remove, finds
     * users who directly belong to any of them, keeps those whose last login is at or before
     * numberOfDays ago, and removes their memberships in a processor-sized pool, waiting for the
     * pool before the callback returns.
     */
    public void removeGroupsFromUser() throws MembershipNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException {

        transactionTemplate.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction() {

                List<User> groupMembers = new ArrayList<>();
                List<String> groupsToRemove = settings.getGroupsToRemoveList();
                boolean enableRegexForGroupsToRemove = settings.getEnableRegexForGroups();
                String regexPatternForExcludeGroups = settings.getRegexPattenForGroups();

                ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

                // With regex mode on and a non-blank pattern, every group name across all
                // directories that matches the pattern anywhere, ignoring case, is added; a
                // failure while fetching groups leaves only the configured names.
                if (BooleanUtils.toBoolean(enableRegexForGroupsToRemove) && StringUtils.isNotBlank(regexPatternForExcludeGroups)) {

                    try {
                        List<String> existingGroups = fetchGroups();

                        existingGroups.stream()
                                .filter(group -> checkExcludeGroupRegex(group, regexPatternForExcludeGroups))
                                .forEach(group -> {
                                    // The list from getGroupsToRemoveList is changed in place, so
                                    // it must accept additions.
                                    groupsToRemove.add(group);
                                });
                    } catch (Exception e) {
                        LOGGER.error("Error while fetching all the groups");
                    }
                }
                LOGGER.debug("groups to remove are: " + groupsToRemove);

                List<String> excludeUsers = settings.getExcludeUsersList();
                LOGGER.debug("exclude users are: " + excludeUsers);
                // Empty dates make getAllUsersWithGroupsForAll use the saved login date range, and
                // foundDirectory false searches every directory. The members are split again by
                // fetchAllUsers, so only members with a login reach the cut-off and
                // never-logged-in members keep their groups.
                groupMembers.addAll(getAllUsersWithGroupsForAll("", false, groupsToRemove, false, 0,"", "", 0, "bothUser"));
                List<UserTemplate> userWithLastLogin = fetchAllUsers(groupMembers).get(0);

                List<UserTemplate> usersBeforeTarget = usersLoggedInBeforeTargetedDate(userWithLastLogin);

                for (UserTemplate user : usersBeforeTarget) {

                    // Each task skips crowd-administrators members and excluded usernames; any
                    // exception from the lookup or the removal is logged at debug level and ends
                    // only that user's task.
                    executor.execute(() -> {
                        String userName = user.getName();
                        LOGGER.debug("Removing group for user = " + userName);
                        long directoryId = user.getDirectoryId();

                        try {
                            boolean isAdmin = directoryManager.isUserDirectGroupMember(directoryId, userName, "crowd-administrators");

                            if (!isAdmin && !excludeUsers.contains(userName)) {
                                removeUserFromGroup(directoryId, user, groupsToRemove);
                            } else {
                                LOGGER.debug("Skipping groups to remove for user " + user.getName() + ". " +
                                        "Reason: Admin user/ Excluded User ");
                            }
                        }catch (Exception e){
                            LOGGER.debug("group does not exist in the directory");
                        }
                    });
                }
                executor.shutdown();
                try {
                    // Long.MAX_VALUE nanoseconds makes the wait effectively unbounded, so the
                    // transaction stays open until every removal task ends.
                    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }


    /**
     * For each group to remove, drops the user's direct membership when present, then deletes
     * every attribute whose key starts with autoGroupsAdded. Nothing happens for an empty group
     * list, and the first exception ends the work for this user, leaving later groups and the
     * attributes in place.
     */
    private void removeUserFromGroup(long directoryId, UserTemplate user, List<String> groupsToRemove) throws UserNotFoundException, DirectoryNotFoundException, OperationFailedException, MembershipNotFoundException, DirectoryPermissionException, ReadOnlyGroupException, GroupNotFoundException {

        String userName = user.getName();


        LOGGER.debug("Username =" + userName);
        if (!(groupsToRemove.isEmpty())) {
            for (String group : groupsToRemove) {
                    LOGGER.debug("Group to remove =" + group);
                    boolean isGroupPresent = directoryManager.isUserDirectGroupMember(directoryId,userName,group);
                    if(isGroupPresent){
                        directoryManager.removeUserFromGroup(directoryId, userName, group);
                        LOGGER.debug("removed user"+userName+"from group: " + group);
                    }
                }
            UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directoryId,userName);
            for(String attribute : userWithAttributes.getKeys()) {
                if(attribute.startsWith("autoGroupsAdded")){
                    LOGGER.debug("attribute is: "+attribute + " userName is: "+userName + " directory id: "+directoryId);
                    directoryManager.removeUserAttributes(directoryId,userName,attribute);
                }
            }
        }
    }
    /**
     * Chooses the job from the actionOnUser setting; removeGroupsAndAutoDeactivate removes groups
     * first and then deactivates, each in its own transaction. Any other value does nothing.
     */
    public void doActionOnUser() throws MembershipNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException {

        String actionOnUser = settings.getActionOnUser();

        if (actionOnUser.equals("autoDeactivateUser")) {
            LOGGER.debug("Within the auto-deactivation process for users.");
            deactivateUsers();
            LOGGER.info("User Auto-deactivation completed...");
        } else if (actionOnUser.equals("removeGroupsFromUsers")) {
            LOGGER.debug("Within the process of removing groups from users.");
            removeGroupsFromUser();
            LOGGER.info("Group Removal Process Completed...");

        } else if (actionOnUser.equals("removeGroupsAndAutoDeactivate")) {
            LOGGER.debug("Within the automated process of deactivating users and removing groups.");
            removeGroupsFromUser();
            deactivateUsers();
            LOGGER.info("Auto-deactivation and Group Removal Process Completed...");
        }
    }

    /**
     * find() matches anywhere in the name, so pattern temp matches a group called
     * build-temp-users; an invalid pattern is logged and counts as no match.
     */
    private boolean checkExcludeGroupRegex(String groupName, String regexPattern) {
        try {
            Pattern pattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(groupName);
            return matcher.find();
        } catch (Exception e) {
            LOGGER.error("Exception while applying regex on exclude group name...", e);
            return false;
        }
    }

    /**
     * Replaces the crowdService field with the one found through ComponentLocator, then gathers
     * group names from each directory into a HashSet, which drops duplicates across directories
     * and leaves the returned order unfixed.
     */
    private List<String> fetchGroups() throws DirectoryNotFoundException, OperationFailedException {
        crowdService = ComponentLocator.getComponent(CrowdService.class);
        EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .with(Restriction.on(GroupTermKeys.NAME).startingWith(""))
                .returningAtMost(Integer.MAX_VALUE);

        Set<String> uniqueGroupNames = new HashSet<>();

        List<Directory> allDirectories = directoryManager.findAllDirectories();
        for (Directory directory : allDirectories) {
            List<Group> groups = directoryManager.searchGroups(directory.getId(), query);
            for (Group group : groups) {
                uniqueGroupNames.add(group.getName());
            }
        }
        return new ArrayList<>(uniqueGroupNames);
    }
}
