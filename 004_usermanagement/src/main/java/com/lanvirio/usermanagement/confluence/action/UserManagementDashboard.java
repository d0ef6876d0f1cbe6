/*
 * Serves an admin-only dashboard of user activity and license figures. `doGet` and `doPost` both
 * call `authenticateAdminAndLicenseValidation` first, and stop if it has redirected. They then
 * call `UserDetails`, which recomputes every count and list into instance fields, and then
 * `initializeConfig`, which copies those fields into a fresh template context that `Dashboard.vm`
 * renders. Because results pass between these calls through shared fields of the servlet instance,
 * `UserDetails` must run before `initializeConfig`, and both request methods are synchronized.
 * POST can also save the day window that decides who counts as active.
 */
package com.lanvirio.usermanagement.confluence.action;

import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.UserChecker;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.Gson;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginCommonConstants;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserManagementDashboard extends HttpServlet {
    private static Logger LOGGER = LoggerFactory.getLogger(UserManagementDashboard.class);
    private final TemplateRenderer renderer;
    private ConfluenceUserManagementUtility userManagementUtility;

    private UserAccessor userAccessor;

    private UserChecker userChecker;

    private UserManagementPluginSettings settings;

    private LoginManager loginManager;

    private CrowdService crowdService;

    private ContextPathHolder contextPathHolder;

    private PermissionManager permissionManager;

    /**
     * Figures are held as decimal strings because they go straight into the template. They stay
     * empty until the first `UserDetails` call.
     */
    private String totalUsers = "";
    private String activatedUsers = "";
    private String deactivatedUsers = "";
    private String activeUsers = "";
    private String inactiveUsers = "";
    private String licensedInactiveUsers = "";
    private String licensedActiveUsers = "";
    private String usedLicense = "";
    private String licenseTier = "";
    private String availableLicense = "";
    private String neverLoggedInUsers = "";
    /**
     * Holds the keys "activeCounts" and "inactiveCounts". Each maps an interval in days to a
     * number of users, and the maps are replaced on each `UserDetails` run.
     */
    Map<String, Map<Integer, Integer>> userStatusCounts = new HashMap<>();
    private List<String> licensedUsersList = new ArrayList<>();
    /**
     * These lists are synchronized because executor tasks in `UserDetails` add to them
     * concurrently. Each run swaps in new instances.
     */
    private List<String> licensedInactiveUsersList = Collections.synchronizedList(new ArrayList<>());
    private List<String> licensedActiveUsersList = Collections.synchronizedList(new ArrayList<>());
    private List<String> activeUsersList = Collections.synchronizedList(new ArrayList<>());
    private List<String> inActiveUsersList = Collections.synchronizedList(new ArrayList<>());
    private List<String> activatedUserswithTimestamps = Collections.synchronizedList(new ArrayList<>());
    private List<String> deactivatedUsersWithTimestamps = new ArrayList<>();
    private List<User> activatedUsersList = new ArrayList<>();
    private List<User> deactivatedUsersList = new ArrayList<>();
    private List<String> neverLoggedInUsersList = Collections.synchronizedList(new ArrayList<>());
    /**
     * `dayInMillis` is a long, so `interval * dayInMillis` is done in long arithmetic. For
     * example, 120 days is 10,368,000,000 ms, which would overflow an int.
     */
    long dayInMillis = UserManagementPluginCommonConstants.ONE_DAY_TIME_IN_MILLISECOND;
    private HashMap<String, Object> context;
    private String noOfDays = "";

    public UserManagementDashboard(TemplateRenderer renderer, ConfluenceUserManagementUtility userManagementUtility,
                                   UserChecker userChecker, UserAccessor userAccessor, UserManagementPluginSettings settings,
                                   LoginManager loginManager, CrowdService crowdService, ContextPathHolder contextPathHolder,
                                   PermissionManager permissionManager) {
        this.renderer = renderer;
        this.userManagementUtility = userManagementUtility;
        this.userChecker = userChecker;
        this.userAccessor = userAccessor;
        this.settings = settings;
        this.loginManager = loginManager;
        this.crowdService = crowdService;
        this.contextPathHolder = contextPathHolder;
        this.permissionManager = permissionManager;
    }


    @Override
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("The doGet method is called for the user dashboard");
        if (!authenticateAdminAndLicenseValidation(request, response)) {
            return;
        }
        // Recomputing on every GET means the page always reflects current user data, at the cost
        // of a full scan per request.
        UserDetails(request, response); //retrieving all user details
        context = initializeConfig(); //Initialize config
        response.setContentType("text/html");
        renderer.render("/templates/Dashboard.vm", context, response.getWriter());

    }

    @Override
    protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.debug("The doPost method is called for the user dashboard");
        if (!authenticateAdminAndLicenseValidation(req, resp)) {
            return;
        }
        String noOfDaysSubmitted = req.getParameter("noOfDaysSubmitted");
        // The day count is saved only when the form flag is "true" and it is blank (the 30-day
        // default then applies) or a whole number of days, because UserDetails parses it on every
        // request. Any other POST only recomputes the figures.
        if (noOfDaysSubmitted != null && noOfDaysSubmitted.equals("true")
                && (StringUtils.isBlank(req.getParameter("noOfDays")) || NumberUtils.toInt(req.getParameter("noOfDays"), -1) >= 0)) {
            this.settings.setNoOfDaysForUsersDashboard(req.getParameter("noOfDays"));
        }
        UserDetails(req, resp); //retrieving all user details
        context = initializeConfig(); //Initialize config
        resp.setContentType("text/html");
        renderer.render("/templates/Dashboard.vm", context, resp.getWriter());
    }

    /**
     * Fetches activated and deactivated users, then classifies each activated user on a thread
     * pool. It also reads license figures. Results land in the instance fields that
     * `initializeConfig` reads, and the method returns only after every task has finished.
     */
    public void UserDetails(HttpServletRequest request, HttpServletResponse response) {

        long currentTime = new Date().getTime();
        // The saved day count is parsed with `Integer.parseInt`, so it must hold a whole number by
        // the time this runs.
        deactivatedUsersWithTimestamps = new ArrayList<>();
        noOfDays = settings.getNoOfDaysForUsersDashboard();
        // The cutoff for "active" is noOfDays whole days before now. For example, "30" gives now
        // minus 30 × 86,400,000 = 2,592,000,000 ms. doPost saves only values that parse as an int.
        long lastDay = currentTime - ((Integer.parseInt(noOfDays)) * dayInMillis);
        //retrieving active and deactivated users
        activatedUsersList = userManagementUtility.getUserFromConfluenceUsingUsername("", "ActiveUsers", new ArrayList<>(), "ALL");
        List<String> deactivatedUsersWithDate = new ArrayList<>();
        // Names of users with Confluence access. Each task checks membership with `contains`, so
        // `isLicensed` is true only for an exact name match.
        licensedUsersList = userAccessor.getUserNamesWithConfluenceAccess();
        deactivatedUsersList = userManagementUtility.getUserFromConfluenceUsingUsername("", "InactiveUsers", new ArrayList<>(), "ALL");
        // The `ArrayList` is not thread-safe, so parallel stream workers add under a lock on it.
        // Entry order is not fixed. Each entry reads "name;createdDate", with the `Date` in
        // `toString` form.
        deactivatedUsersList.parallelStream().forEach(user -> {
            String userInfo = user.getName() + ";" + String.valueOf(((TimestampedUser) crowdService.getUser(user.getName())).getCreatedDate());
            synchronized (deactivatedUsersWithDate) {
                deactivatedUsersWithDate.add(userInfo);
            }
        });
        deactivatedUsersWithTimestamps = deactivatedUsersWithDate;
        // New lists on every call keep entries from a previous request from piling up.
        activatedUserswithTimestamps = Collections.synchronizedList(new ArrayList<>());
        activeUsersList = Collections.synchronizedList(new ArrayList<>());
        inActiveUsersList = Collections.synchronizedList(new ArrayList<>());
        licensedActiveUsersList = Collections.synchronizedList(new ArrayList<>());
        licensedInactiveUsersList = Collections.synchronizedList(new ArrayList<>());
        neverLoggedInUsersList = Collections.synchronizedList(new ArrayList<>());
        // `merge` on a `ConcurrentHashMap` is atomic, so concurrent increments from different
        // tasks are not lost.
        Map<Integer, Integer> activeCounts = new ConcurrentHashMap<>();
        Map<Integer, Integer> inactiveCounts = new ConcurrentHashMap<>();
        // Each interval is a span in days. Every task that completes adds one to either the active
        // map or the inactive map for each interval, so per interval the two counts sum to the
        // number of users whose tasks finished.
        int[] intervals = {5, 15, 30, 60, 120};
        for (int interval : intervals) {
            activeCounts.put(interval, 0);
            inactiveCounts.put(interval, 0);
        }

        // The pool is sized to the CPU count, created per call and shut down below, so no threads
        // outlive the request.
        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        for (User user : activatedUsersList) {
            executorService.submit(() -> {
                String lastLoginBefore = "", userInfo = "";
                ConfluenceUser currentUser = userAccessor.getUserByName(user.getName());
                LoginInfo loginInfo = loginManager.getLoginInfo(currentUser);
                // A user with no recorded login is judged by their creation date instead. For
                // example, an account created 3 days ago that never logged in counts as active for
                // a 30-day window.
                boolean isNeverLoggedIn = loginInfo.getLastSuccessfulLoginDate() == null;
                long userTime = isNeverLoggedIn
                        ? ((TimestampedUser) crowdService.getUser(user.getName())).getCreatedDate().getTime()
                        : loginInfo.getLastSuccessfulLoginDate().getTime();
                // The test uses `>=`, so a time exactly at the cutoff counts as active.
                boolean isActive = userTime >= lastDay;
                boolean isLicensed = licensedUsersList.contains(user.getName());
                if (!isNeverLoggedIn) {
                    long lastLoginBeforeMillis = currentTime - loginInfo.getLastSuccessfulLoginDate().getTime();
                    // `toDays` truncates. A login 47 hours ago reports "1", and one 10 hours ago
                    // reports "0".
                    long lastLoginBeforeDays = TimeUnit.MILLISECONDS.toDays(lastLoginBeforeMillis);
                    lastLoginBefore = String.valueOf(lastLoginBeforeDays);
                } else {
                    lastLoginBefore = "Never Logged In";
                }

                for (int interval : intervals) {
                    // For example, a user last seen 6 days ago is inactive for the 5-day interval
                    // and active for 15, 30, 60 and 120.
                    if (userTime < (currentTime - interval * dayInMillis)) {
                        inactiveCounts.merge(interval, 1, Integer::sum);
                    } else {
                        activeCounts.merge(interval, 1, Integer::sum);
                    }
                }

                // Entries read "name;createdDate;lastLoginBefore", where the last part is a day
                // count or "Never Logged In". The same string goes into every list this user
                // joins.
                userInfo = user.getName() + ";" + String.valueOf(((TimestampedUser) crowdService.getUser(user.getName())).getCreatedDate()) + ";" + lastLoginBefore;
                activatedUserswithTimestamps.add(userInfo);

                (isActive ? activeUsersList : inActiveUsersList).add(userInfo);
                // The licensed split and the never-logged-in list cover only users found in
                // `licensedUsersList`. The overall active/inactive split covers all activated
                // users.
                if (isLicensed) {
                    (isActive ? licensedActiveUsersList : licensedInactiveUsersList).add(userInfo);
                    if (isNeverLoggedIn) {
                        neverLoggedInUsersList.add(userInfo);
                    }
                }
            });

        }

        // `shutdown` accepts no new tasks but lets queued ones run. The wait that follows uses
        // `Long.MAX_VALUE` nanoseconds, roughly 292 years, so in practice it blocks until every
        // task is done and the lists are complete before counting.
        executorService.shutdown();
        try {
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            LOGGER.debug("error occurred while shutting down executor: " + e);

            // An interrupt during the wait surfaces as an unchecked exception, so the request
            // fails instead of rendering partial figures.
            throw new RuntimeException(e);
        }
        userStatusCounts.put("activeCounts", activeCounts);
        userStatusCounts.put("inactiveCounts", inactiveCounts);
        activatedUsers = String.valueOf(activatedUsersList.size());
        deactivatedUsers = String.valueOf(deactivatedUsersList.size());
        // The total counts only activated plus deactivated users as returned by the utility.
        totalUsers = String.valueOf(activatedUsersList.size() + deactivatedUsersList.size());
        activeUsers = String.valueOf(activeUsersList.size());
        inactiveUsers = String.valueOf(inActiveUsersList.size());
        licensedInactiveUsers = String.valueOf(licensedInactiveUsersList.size());
        licensedActiveUsers = String.valueOf(licensedActiveUsersList.size());
        neverLoggedInUsers = String.valueOf(neverLoggedInUsersList.size());
        licenseTier = String.valueOf(userManagementUtility.getLicensedUserTier());
        usedLicense = String.valueOf(userAccessor.countLicenseConsumingUsers());
        // When the tier comes back as "-1", the available figure passes "-1" through unchanged
        // instead of subtracting.
        if (licenseTier.equals("-1")) {
            availableLicense = "-1";
        } else {
            // Otherwise the available figure is tier minus license-consuming users, floored at 0.
            // For example, a tier of 50 with 42 consuming gives 8, and with 53 consuming gives 0.
            availableLicense = String.valueOf(Integer.max(userManagementUtility.getLicensedUserTier() - userAccessor.countLicenseConsumingUsers(), 0));
        }


    }

    /**
     * Builds a new map on each call. Every list is serialized with Gson to a JSON array of
     * strings. Some keys differ from field names: "activatedUsersList" carries
     * `activatedUserswithTimestamps`, and the licensed list keys are lower-cased.
     */
    private HashMap<String, Object> initializeConfig() {
        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("licensedInactiveUsers", licensedInactiveUsers);
        context.put("activatedUsers", activatedUsers);
        context.put("totalUsers", totalUsers);
        context.put("licensedActiveUsers", licensedActiveUsers);
        context.put("inactiveUsers", inactiveUsers);
        context.put("usedLicense", usedLicense);
        context.put("licenseTier", licenseTier);
        context.put("availableLicense", availableLicense);
        context.put("neverLoggedInUsers", neverLoggedInUsers);
        context.put("activeUsers", activeUsers);
        context.put("deactivatedUsers", deactivatedUsers);
        context.put("noOfDays", noOfDays);
        context.put("contextPath", contextPathHolder.getContextPath());
        context.put("activatedUsersList", new Gson().toJson(activatedUserswithTimestamps));
        context.put("activeUsersList", new Gson().toJson(activeUsersList));
        context.put("inactiveUsersList", new Gson().toJson(inActiveUsersList));
        context.put("deactivatedUsersList", new Gson().toJson(deactivatedUsersWithTimestamps));
        context.put("licensedActiveuserslist", new Gson().toJson(licensedActiveUsersList));
        context.put("licensedInactiveuserslist", new Gson().toJson(licensedInactiveUsersList));
        context.put("neverLoggedInUsersList", new Gson().toJson(neverLoggedInUsersList));
        // Gson writes the Integer keys of the inner maps as JSON strings, for example
        // {"activeCounts":{"5":3,...},...}.
        context.put("userStatusCounts", new Gson().toJson(userStatusCounts));

        return context;
    }

    // returns false when the request has been redirected and must not be processed further
    private boolean authenticateAdminAndLicenseValidation(HttpServletRequest request, HttpServletResponse response) {
        // This returns null when the request has no logged-in user, which leads to the last
        // branch.
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        String baseURL = this.settings.getBaseURL();
        if (confluenceUser != null) {
            //check user should have Confluence and system admin access
            Boolean isAdmin = permissionManager.isSystemAdministrator(confluenceUser) || permissionManager.isConfluenceAdministrator(confluenceUser);
            if (!isAdmin) {
                LOGGER.error("You do not have access to the admin settings. Please contact your system administrator for further assistance");
                try {
                    response.sendRedirect(baseURL);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return false;
            }
            //check if the license is valid or not
            if (!userManagementUtility.isLicenseValid()) {
                LOGGER.debug("You do not have a valid license. Please upgrade your license or provide a valid one.");
                try {
                    // Sends admins without a valid license to the base URL plus
                    // "/plugins/servlet/upm", while non-admins and anonymous users go to the base
                    // URL itself.
                    response.sendRedirect(baseURL + "/plugins/servlet/upm");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return false;
            }
        } else {
            LOGGER.debug("Unable to retrieve login user details. Please refresh the page and try again.");
            try {
                response.sendRedirect(baseURL);
            } catch (IOException e) {
                // A failed redirect becomes an unchecked exception, since this method cannot throw
                // `IOException`.
                throw new RuntimeException(e);
            }
            return false;
        }
        return true;
    }

}
