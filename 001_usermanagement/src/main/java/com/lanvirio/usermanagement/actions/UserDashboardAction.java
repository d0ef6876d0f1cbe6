/*
 * Builds an admin dashboard of user activity and license usage. GET and POST both pass through
 * authenticateAdmin, and POST may also store a new day window. Then UserDetails recomputes the
 * counts and user lists into instance fields, and initializeConfig copies them into a template
 * context, turning the lists and interval buckets into JSON strings before the dashboard template
 * renders. The fields are shared by all requests to this servlet instance, so both handlers are
 * synchronized, which allows only one rebuild-and-render at a time. UserDetails must run before
 * initializeConfig because the context reads what it sets.
 */
package com.lanvirio.usermanagement.actions;

import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginCommonConstants;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserDashboardAction extends HttpServlet {

    private static final Log LOGGER = LogFactory.getLog(UserDashboardAction.class);
        private static final String DASHBOARD_TEMPLATE = "/templates/dashboard.vm";
        private   final TemplateRenderer renderer;
        private CommonUserUtils commonUserUtils;
        private UserManagementPluginSettings settings;
        private UserManager userManager;

    /**
     * Counts are held as decimal strings and stay empty until UserDetails has run once.
     */
    private String totalUsers = "";
    private String activatedUsers = "";
    private String deactivatedUsers = "";
    private String activeUsers = "";
    private String loggedInActiveUsers = "";
    private String neverLoggedInActiveUsers = "";
    private String inactiveUsers = "";
    private String licensedInactiveUsers = "";
    private String licensedActiveUsers = "";
    private String usedLicense = "";
    private String licenseTier = "";
    private String availableLicense = "";
    private String  neverLoggedInUsers = "";
    /**
     * Holds "activeCounts" and "inactiveCounts", each mapping an interval in days to a number of
     * users. UserDetails replaces both entries on every run.
     */
    Map<String, Map<Integer, Integer>> userStatusCounts = new HashMap<>();

    /**
     * These are concurrent queues because worker threads add to them in parallel. Entries appear
     * in completion order, each formatted as "name;creationTime;lastLoginDays".
     */
    private Queue<String> licensedActiveUsersList = new ConcurrentLinkedQueue<>();
    private Queue<String> licensedInactiveUsersList = new ConcurrentLinkedQueue<>();
    private Queue<String> activatedUserswithTimestamps = new ConcurrentLinkedQueue<>();
    private Queue<String> deactivatedUsersWithTimestamps = new ConcurrentLinkedQueue<>();
    private Queue<String> activeUsersList = new ConcurrentLinkedQueue<>();
    private Queue<String> loggedInActiveUsersList = new ConcurrentLinkedQueue<>();
    private Queue<String> neverLoggedInActiveUsersList = new ConcurrentLinkedQueue<>();
    private Queue<String> inActiveUsersList = new ConcurrentLinkedQueue<>();
    private Queue<String> neverLoggedInUsersList = new ConcurrentLinkedQueue<>();
    /**
     * Filled before the worker tasks are submitted and only read by them afterwards.
     */
    private Set<String> licensedUsersList = new HashSet<>();
    private List<User> activatedUsersList = new ArrayList<>();
    private List<com.atlassian.crowd.embedded.api.User> deactivatedUsersList = new ArrayList<>();

    private final long dayInMillis = UserManagementPluginCommonConstants.ONE_DAY_TIME_IN_MILLISECOND;
    private String noOfDays = "";



    public UserDashboardAction(TemplateRenderer renderer, CommonUserUtils commonUserUtils, UserManagementPluginSettings settings, UserManager userManager) {
        this.renderer = renderer;
        this.commonUserUtils = commonUserUtils;
        this.settings = settings;
        this.userManager = userManager;

    }

    @Override
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        LOGGER.debug(" Dashboard doGet Method() called....");
        if (!authenticateAdmin(request, response)) {
            return;
        }
        // Recomputes every metric for this request. The context built on the next line reads the
        // fields it sets.
        UserDetails(request, response);
        Map<String, Object> context = initializeConfig();
        response.setContentType("text/html");
        LOGGER.debug("Rendered the dashboard template to doGet method");
        renderer.render(DASHBOARD_TEMPLATE, context, response.getWriter());
    }

    @Override
    protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        LOGGER.debug("Dashboard doPost() method called ");
        if (!authenticateAdmin(req, resp)) {
            return;
        }

        String noOfDaysParam = req.getParameter("noOfDaysSubmitted");
        // Only a parameter that parses as "true", ignoring case, stores a new window. A missing or
        // other value keeps the saved one.
        if(Boolean.parseBoolean(noOfDaysParam))
        {
            // Stored as sent. It is parsed only later in UserDetails, so a non-numeric value fails
            // there on this and later requests.
            settings.setNoOfDaysForUsersDashboard(req.getParameter("noOfDays"));

        }

        UserDetails(req, resp);
        Map<String, Object> context = initializeConfig();
        resp.setContentType("text/html");
        LOGGER.debug("Rendered the dashboard template to doPost method");
        renderer.render(DASHBOARD_TEMPLATE, context, resp.getWriter());

    }
    /**
     * Loads the active users and all users, then derives the deactivated users by name difference.
     * One thread-pool task per active user classifies it by last login into the lists and interval
     * buckets. After the pool stops, it writes every count field and the license figures.
     */
    private void UserDetails(HttpServletRequest request, HttpServletResponse response) {
        LOGGER.debug("Initiating UserDetails processing");

        long currentTime = System.currentTimeMillis();
        noOfDays = settings.getNoOfDaysForUsersDashboard();
        // Start of the activity window; for example, noOfDays "30" gives lastDay = now minus 30
        // days. A non-numeric setting throws NumberFormatException out of the request.
        long lastDay = currentTime - (Integer.parseInt(noOfDays) * dayInMillis);
        // Used only to find deactivated users. When this returns null, the deactivated list stays
        // empty.
        List<UserTemplate> allUsers = commonUserUtils.getAllUsers("", false, false, 0L, 0);


        activatedUsersList.clear();
        activatedUsersList.addAll(commonUserUtils.getActiveUsers());
        // Names are collected into a set so that each of the membership checks below is a lookup.
        Set<String> activatedUserNames = activatedUsersList.stream()
                .map(Principal::getName)
                .collect(Collectors.toSet());
        // Every active user counts toward the Crowd user tier.
        licensedUsersList.clear();
        licensedUsersList.addAll(activatedUserNames);

        deactivatedUsersList.clear();
        if (allUsers != null) {
            // Any user from the full list whose name is not an active name counts as deactivated,
            // so matching is by name alone and not by directory.
            deactivatedUsersList.addAll(allUsers.stream()
                    .filter(user -> !activatedUserNames.contains(user.getName())) // Check if user is not in activatedUsersList
                    .collect(Collectors.toList()));
        }

        LOGGER.debug("Deactivated users count: " + deactivatedUsersList.size());


        deactivatedUsersWithTimestamps.clear();
        deactivatedUsersWithTimestamps.addAll(
                deactivatedUsersList.stream()
                        .filter(user -> user != null && user.getName() != null)
                        .map(user -> {
                            // A missing creation time is shown as "N/A", giving entries like
                            // "name;N/A".
                            String creationTime = commonUserUtils.getUserCreationTime(user.getName(), user.getDirectoryId());
                            return user.getName() + ";" + (creationTime != null ? creationTime : "N/A");
                        })
                        .collect(Collectors.toList())
        );

        LOGGER.debug("Processed deactivated users with timestamps: " + deactivatedUsersWithTimestamps.size());


        // Everything is cleared before the workers start so entries from the previous request
        // cannot remain.
        activatedUserswithTimestamps.clear();
        activeUsersList.clear();
        loggedInActiveUsersList.clear();
        neverLoggedInActiveUsersList.clear();
        inActiveUsersList.clear();
        licensedActiveUsersList.clear();
        licensedInactiveUsersList.clear();
        neverLoggedInUsersList.clear();

        // merge on a ConcurrentHashMap updates each key atomically across workers. All five
        // intervals are preset to 0 so every bucket appears even when no user falls into it.
        Map<Integer, Integer> activeCounts = new ConcurrentHashMap<>();
        Map<Integer, Integer> inactiveCounts = new ConcurrentHashMap<>();
        int[] intervals = {5, 15, 30, 60, 120};
        for (int interval : intervals) {
            activeCounts.put(interval, 0);
            inactiveCounts.put(interval, 0);
        }
        LOGGER.debug("Initialized interval buckets for user activity");

        // A new pool sized to the processor count is created on each call, with one task per
        // active user.
        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        activatedUsersList.forEach(user -> executorService.submit(() -> {
            try {
                String username = user.getName();
                // A null date marks the user as never logged in.
                Date lastLoginDate = CommonUserUtils.getLastLoginDate(username, user.getDirectoryId());
                boolean isNeverLoggedIn = lastLoginDate == null;
                // A never-logged-in user takes the current time, so it counts as active in every
                // interval bucket and inside the window.
                long userTime = isNeverLoggedIn ? System.currentTimeMillis() : lastLoginDate.getTime();

                // With a 30-day window, a login 20 days ago is active and one 40 days ago is
                // inactive.
                boolean isActive = userTime >= lastDay;
                // The set holds exactly the active names, so this is true for every user processed
                // here.
                boolean isLicensed = licensedUsersList.contains(username);

                Arrays.stream(intervals).forEach(interval -> {
                    // Each user lands in exactly one bucket per interval. For example, a login 20
                    // days ago is inactive for 5 and 15 and active for 30, 60 and 120.
                    if (userTime < currentTime - (interval * dayInMillis)) {
                        inactiveCounts.merge(interval, 1, Integer::sum);
                    } else {
                        activeCounts.merge(interval, 1, Integer::sum);
                    }
                });

                // Whole days since the last login, rounded down; 47 hours gives "1".
                String lastLoginBefore = isNeverLoggedIn ? "Never Logged In" : String.valueOf(TimeUnit.MILLISECONDS.toDays(currentTime - userTime));
                String creationTime = commonUserUtils.getUserCreationTime(username, user.getDirectoryId());
                String userInfo = username + ";" + (creationTime != null ? creationTime : "N/A") + ";" + lastLoginBefore;

                activatedUserswithTimestamps.offer(userInfo);
                (isActive ? activeUsersList : inActiveUsersList).offer(userInfo);
                // neverLoggedInUsersList is filled only inside this licensed branch.
                if (isLicensed) {
                    (isActive ? licensedActiveUsersList : licensedInactiveUsersList).offer(userInfo);
                    if (isNeverLoggedIn) neverLoggedInUsersList.offer(userInfo);
                }
                if (isActive) {
                    if (isNeverLoggedIn) neverLoggedInActiveUsersList.offer(userInfo);
                    else loggedInActiveUsersList.offer(userInfo);
                }
            } catch (Exception e) {
                // A failing user is logged and left out of every list. Its interval counts may
                // already have been merged above.
                LOGGER.error("Error processing user: " + user.getName(), e);
            }
        }));

        // Shutdown executor
        executorService.shutdown();
        // Waits up to 60 seconds for all tasks. After that, shutdownNow interrupts the remaining
        // tasks and the counts below reflect only what had been added by then. On interrupt, the
        // thread's interrupt flag is restored.
        try {
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }

        LOGGER.debug("Calculating user status counts and metrics");
        userStatusCounts.put("activeCounts", activeCounts);
        userStatusCounts.put("inactiveCounts", inactiveCounts);

        activatedUsers = String.valueOf(activatedUsersList.size());
        deactivatedUsers = String.valueOf(deactivatedUsersList.size());
        // The total is active plus deactivated, so it matches the full user list only when every
        // active user also appears there.
        totalUsers = String.valueOf(activatedUsersList.size() + deactivatedUsersList.size());
        activeUsers = String.valueOf(activeUsersList.size());
        loggedInActiveUsers = String.valueOf(loggedInActiveUsersList.size());
        neverLoggedInActiveUsers = String.valueOf(neverLoggedInActiveUsersList.size());
        inactiveUsers = String.valueOf(inActiveUsersList.size());
        licensedInactiveUsers = String.valueOf(licensedInactiveUsersList.size());
        licensedActiveUsers = String.valueOf(licensedActiveUsersList.size());
        neverLoggedInUsers = String.valueOf(neverLoggedInUsersList.size());
        licenseTier = String.valueOf(settings.getLicencedUsers());
        usedLicense = String.valueOf(settings.getCrowdUserTier());
        // "UNLIMITED" gives "-1". Otherwise the value is the tier minus used, floored at zero:
        // tier 100 with 37 used gives "63", and 120 used gives "0". Any other non-numeric tier
        // throws NumberFormatException.
        availableLicense = licenseTier.equals("UNLIMITED") ? "-1" : String.valueOf(Math.max(Integer.parseInt(licenseTier) - Integer.parseInt(usedLicense), 0));


        LOGGER.debug("Final Metrics: activatedUsers=" + activatedUsers + ", deactivatedUsers=" + deactivatedUsers +
                ", totalUsers=" + totalUsers + ", activeUsers=" + activeUsers + ", loggedInActiveUsers=" + loggedInActiveUsers +
                ", neverLoggedInActiveUsers=" + neverLoggedInActiveUsers + ", inactiveUsers=" + inactiveUsers +
                ", licensedActive=" + licensedActiveUsers + ", licensedInactive=" + licensedInactiveUsers +
                ", neverLoggedIn=" + neverLoggedInUsers + ", usedLicense=" + usedLicense + ", licenseTier=" + licenseTier +
                ", availableLicense=" + availableLicense);
    }
    /**
     * Copies the current field values into a fresh map. Every list and the bucket map go through
     * serializeToJson, so the template receives strings rather than collections.
     */
    private Map<String, Object> initializeConfig() {
        LOGGER.debug("Initializing template context");

        Map<String, Object> context = new HashMap<>();

        // Core user metrics
        context.put("licensedInactiveUsers", licensedInactiveUsers);
        context.put("activatedUsers", activatedUsers);
        context.put("totalUsers", totalUsers);
        context.put("licensedActiveUsers", licensedActiveUsers);
        context.put("inactiveUsers", inactiveUsers);

        // License-related metrics
        context.put("usedLicense", usedLicense);
        context.put("licenseTier", licenseTier);
        context.put("availableLicense", availableLicense);
        context.put("neverLoggedInUsers", neverLoggedInUsers);

        // Active user metrics
        context.put("activeUsers", activeUsers);
        context.put("loggedInActiveUsers", loggedInActiveUsers);
        context.put("neverLoggedInActiveUsers", neverLoggedInActiveUsers);

        // Other metrics
        context.put("deactivatedUsers", deactivatedUsers);
        context.put("noOfDays", noOfDays);
        context.put("baseUrl", settings.getBaseUrl());

        // User lists as JSON strings
        context.put("activatedUsersList", serializeToJson(activatedUserswithTimestamps));
        context.put("activeUsersList", serializeToJson(activeUsersList));
        context.put("loggedInActiveUsersList", serializeToJson(loggedInActiveUsersList));
        context.put("neverLoggedInActiveUsersList", serializeToJson(neverLoggedInActiveUsersList));
        context.put("inactiveUsersList", serializeToJson(inActiveUsersList));
        context.put("deactivatedUsersList", serializeToJson(deactivatedUsersWithTimestamps));
        context.put("licensedActiveUsersList", serializeToJson(licensedActiveUsersList));
        context.put("licensedInactiveUsersList", serializeToJson(licensedInactiveUsersList));
        context.put("neverLoggedInUsersList", serializeToJson(neverLoggedInUsersList));

        // Complex data structures
        context.put("userStatusCounts", serializeToJson(userStatusCounts));

        // Settings object for template access
        context.put("settings", settings);

        return context;
    }
    /**
     * Maps and collections go to their own builders, and anything else becomes a quoted escaped
     * string. Null gives "null", and any exception during building gives "{}".
     */
    private String serializeToJson(Object data) {
        if (data == null) {
            return "null";
        }

        try {
            if (data instanceof Map) {
                return mapToJson((Map<?, ?>) data);
            } else if (data instanceof Collection) {
                return collectionToJson((Collection<?>) data);
            } else {
                return "\"" + escapeJson(data.toString()) + "\"";
            }
        } catch (Exception e) {
            LOGGER.error("Failed to serialize data to JSON", e);
            return "{}";
        }
    }
    /**
     * Yields a JSON array of strings built from each item's toString, for example
     * ["alice;N/A","bob;N/A;3"]. An empty collection gives [].
     */
    private String collectionToJson(Collection<?> collection) {
        if (collection == null || collection.isEmpty()) {
            return "[]";
        }

        return "[" + collection.stream()
                .map(item -> "\"" + escapeJson(item.toString()) + "\"")
                .collect(Collectors.joining(",")) + "]";
    }

    /**
     * Nested maps recurse, and all other values become quoted strings, so the bucket map
     * serializes like {"activeCounts":{"5":"2",...},...} with the counts as strings.
     */
    private String mapToJson(Map<?, ?> map) {
        if (map == null || map.isEmpty()) {
            return "{}";
        }

        return "{" + map.entrySet().stream()
                .map(entry -> {
                    String key = "\"" + escapeJson(entry.getKey().toString()) + "\"";
                    String value;

                    if (entry.getValue() instanceof Map) {
                        value = mapToJson((Map<?, ?>) entry.getValue());
                    } else {
                        value = "\"" + escapeJson(entry.getValue().toString()) + "\"";
                    }

                    return key + ":" + value;
                })
                .collect(Collectors.joining(",")) + "}";
    }
    /**
     * Backslashes are replaced first so the backslashes added by later replacements are not
     * doubled. Only the characters listed here are escaped.
     */
    private String escapeJson(String input) {
        if (input == null) {
            return "";
        }

        return input.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\b", "\\b")
                .replace("\f", "\\f")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
    // Returns false when the request has been redirected and must not be processed further
    private boolean authenticateAdmin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // There are three outcomes. No user or a non-admin is redirected to the base URL, and an
        // admin with an invalid license goes to the license verification path. Each of these
        // returns false, and only a licensed admin returns true.
        UserProfile user = this.userManager.getRemoteUser();
        String baseURL =settings.getBaseUrl();

        if (user != null) {
            String username = user.getUsername();
            LOGGER.debug("Authenticating user: " + username);

            boolean isAdmin = userManager.isAdmin(user.getUserKey());
            if (!isAdmin) {
                LOGGER.error("You do not have admin access. Contact your administrator.");
                try {
                    response.sendRedirect(baseURL);
                } catch (IOException e) {
                    LOGGER.error("Redirect failed: ", e);
                    // A failed redirect is rethrown unchecked, so the request ends with an error
                    // instead of continuing.
                    throw new RuntimeException(e);
                }
                return false;
            }

            // Validate license
            if (!settings.checkLicenseValidation(response)) {
                // This redirect follows checkLicenseValidation, which was already given the
                // response.
                LOGGER.debug("License invalid. Redirecting to license verification.");
                try {
                    response.sendRedirect(baseURL + "/plugins/servlet/crowd-user-molicense/doverify");
                } catch (IOException e) {
                    LOGGER.error("Redirect failed: ", e);
                    throw new RuntimeException(e);
                }
                return false;
            }
        } else {
            LOGGER.debug("No authenticated user. Redirecting to base URL.");
            try {
                response.sendRedirect(baseURL);
            } catch (IOException e) {
                LOGGER.error("Redirect failed: ", e);
                throw new RuntimeException(e);
            }
            return false;
        }
        return true;
    }

}
