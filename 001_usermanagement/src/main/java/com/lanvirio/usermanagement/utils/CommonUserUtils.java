/*
 * Manages users and groups across the directories the DirectoryManager returns: it searches and
 * filters users by text, active flag, group membership and last-login date, and it runs the
 * scheduled clean-up that deactivates idle users, strips configured groups and sends warning
 * mails. Search methods collect users per directory and hand them to fetchAllUsers. That method
 * reads each user's lastAuthenticated attribute in parallel and splits the users into logged-in
 * users, newest login first, and never-logged-in users; date and login filters then pick from that
 * split. doActionOnUser is the clean-up entry point and chooses deactivation, group removal or
 * both from a setting. The directory manager and the settings live in static fields set by the
 * constructor, so the static helpers work only after the component has been constructed.
 */
package com.lanvirio.usermanagement.utils;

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
import com.atlassian.crowd.model.user.TimestampedUser;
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
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;

import jakarta.mail.internet.InternetAddress;
import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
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

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommonUserUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(CommonUserUtils.class);
	private TransactionTemplate transactionTemplate;
	/**
	 * Static rather than per instance, so the static helpers getLastLoginDate,
	 * getLastActivationDate, getIndex and the targeted-date filters can reach it; it stays null
	 * until the constructor runs, and another construction would replace it for every caller.
	 */
	private static DirectoryManager directoryManager;
	private static UserManagementPluginSettings settings;
	private CrowdService crowdService;

	private UserManager userManager;
	private MailManager mailManager;
	private UserManagementPluginHandler userManagementPluginHandler;

	@Autowired
	public CommonUserUtils(TransactionTemplate transactionTemplate, DirectoryManager directoryManager, UserManagementPluginSettings settings, CrowdService crowdService, MailManager mailManager, UserManagementPluginHandler userManagementPluginHandler, UserManager userManager) {
		this.transactionTemplate = transactionTemplate;
		// Writes the shared static fields, so these injected services become the ones every static
		// helper uses from now on.
		CommonUserUtils.directoryManager = directoryManager;
		CommonUserUtils.settings = settings;
		this.crowdService = crowdService;
		this.mailManager = mailManager;
		this.userManagementPluginHandler = userManagementPluginHandler;
		this.userManager = userManager;
	}

	/**
	 * Matches the query as a substring of username or email, in one directory when foundDirectory
	 * is true or in every directory found otherwise, and wraps each hit in a UserTemplate. Results
	 * keep directory order with no sorting. Any failure returns an empty list, because the
	 * conversion happens only after all searches have succeeded.
	 */
	public List<UserTemplate> getAllUsers(String searchQuery, Boolean sortByLastLogin, Boolean foundDirectory, long directoryId, int startIndex) {

		List<UserTemplate> userListToReturn = new ArrayList<>();
		List<User> users = new ArrayList<>();
		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery), Restriction.on(UserTermKeys.EMAIL).containing(searchQuery))).startingAt(0).returningAtMost(Integer.MAX_VALUE);

		try {
			// A null foundDirectory fails on unboxing inside the try and also yields an empty
			// list.
			if (foundDirectory) {
				users.addAll(directoryManager.searchUsers(directoryId, query));

			} else {
				List<Directory> directories = directoryManager.findAllDirectories();
				for (Directory directory : directories) {
					directoryId = directory.getId();
					users.addAll(directoryManager.searchUsers(directoryId, query));
				}
			}

			userListToReturn = users.stream().map(UserTemplate::new).collect(Collectors.toList());
		} catch (Exception e) {
			LOGGER.error("An error occurred while fetching all users ", e);

		}
		return userListToReturn;
	}
	/**
	 * Takes one page from detailsList: it starts at startIndex, takes up to groupsPerPage items,
	 * stops early at endIndex (inclusive) or at the list's end, and then sorts that page alone.
	 * For example, 25 items with startIndex 20, groupsPerPage 10 and endIndex 29 give indices 20
	 * to 24, five items. The input list is left in its order; only the new page list is sorted.
	 */
	public List<String> getSelectedDetailsForPagination(List<String> detailsList, Integer groupsPerPage, Integer startIndex, Integer endIndex) {
		List<String> selectedDetailsPagination=new ArrayList<>();

		for (int i = startIndex; i < startIndex + groupsPerPage && i <= endIndex && i < detailsList.size(); i++) {
			selectedDetailsPagination.add(detailsList.get(i));

		}
		Collections.sort(selectedDetailsPagination);
		return selectedDetailsPagination;
	}

	/**
	 * Counts users whose username, first name, display name, last name or email contains the
	 * query, summed over all directories, so a name present in two directories counts twice. A
	 * failure stops the loop and returns the count gathered so far. The group search methods use
	 * this total as the result cap of their own queries.
	 */
	public int getTotalSearchResults(String searchQuery){
		int totalUserCount=0;
		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery), Restriction.on(UserTermKeys.EMAIL).containing(searchQuery))).startingAt(0).returningAtMost(Integer.MAX_VALUE);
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
	 * Same count as the one-argument form, but each user must also match the text and have an
	 * active flag equal to isActive, since allOf wraps the anyOf text match together with the
	 * active restriction.
	 */
	public int getTotalSearchResults(String searchQuery, Boolean isActive){
		int totalUserCount=0;
		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(Combine.allOf(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery), Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)),Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(isActive))).startingAt(0).returningAtMost(Integer.MAX_VALUE);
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
	 * Returns users whose username contains the query, with optional login-based filtering. The
	 * defaults are start date 1970-01-01, an end date equal to today's ISO date and the filter
	 * bothUser. When all defaults hold and the caller is not asking to sort an empty search, users
	 * come back unsorted in directory order. Otherwise fetchAllUsers splits them into logged-in
	 * users, newest login first, and never-logged-in users, and the date range or filter picks
	 * among them.
	 */
	public List<UserTemplate> getAllUsersWithAllUserCase(String searchQuery, Boolean sortByLastLogin, Boolean foundDirectory, long directoryId, String startDate, String endDate, int startIndex, String loginBasedFilter) {
		LOGGER.debug("Retrieve all users with their corresponding user case, applying 'all' user filter.");
		List<SearchRestriction> restrictionList = new ArrayList<>();
		List<List<UserTemplate>> resultList = new ArrayList<>();
		List<UserTemplate> usersWithLogin = new ArrayList<>();
		List<UserTemplate> userListToReturn = new ArrayList<>();
		List<User> users = new ArrayList<>();
		// Only the username is searched here, unlike the other search methods, which also match
		// names or email.
		restrictionList.add(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery));

		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.with(Combine.allOf(restrictionList)).returningAtMost(Integer.MAX_VALUE);

		// Today's date in the JVM default zone; its yyyy-MM-dd string is compared with endDate to
		// detect the default range.
		LocalDate currentDate = LocalDate.now();
		LOGGER.info("current date :" + currentDate);
		try {
			if (foundDirectory) {
				users.addAll(directoryManager.searchUsers(directoryId, query));

			} else {
				List<Directory> directories = directoryManager.findAllDirectories();
				for (Directory directory : directories) {
					users.addAll(directoryManager.searchUsers(directory.getId(), query));
				}
			}

			// Java binds && tighter than ||, so this reads as (sort requested and empty query) or
			// (start date, end date or filter differs from its default). A sort request with a
			// non-empty query and default filters therefore takes the unsorted branch.
			if (BooleanUtils.toBoolean(sortByLastLogin) && searchQuery.isEmpty() || !(startDate.equals("1970-01-01") && endDate.equals(currentDate.toString()) && loginBasedFilter.equals("bothUser"))) {
				resultList = fetchAllUsers(users);

				// Index 0 holds logged-in users sorted by login time, newest first, and index 1
				// holds never-logged-in users; the combined list puts the logged-in ones first.
				userListToReturn.addAll(resultList.get(0));
				userListToReturn.addAll(resultList.get(1));
				usersWithLogin.addAll(resultList.get(0));

				// A non-default date range keeps only logged-in users inside it. Never-logged-in
				// users have no date to compare, so that filter yields an empty list, as do no
				// logged-in users at all.
				if (!startDate.equals("1970-01-01") || !endDate.equals(currentDate.toString())) {
					LOGGER.debug("Retrieving users within the specified date range.");
					if(loginBasedFilter.equals("neverLoggedInUser")){
						return new ArrayList<>();
					}
					return usersWithLogin.size() != 0 ? fetchUsersWithinStartAndLastDate(usersWithLogin, startDate, endDate) : new ArrayList<>();
				}
				// Reached only with the default date range: neverLoggedInUser and loggedInUser
				// each return one half of the split, and any other value returns both halves
				// combined.
				if (loginBasedFilter.equals("neverLoggedInUser")) {
					return resultList.get(1);
				} else if (loginBasedFilter.equals("loggedInUser")) {
					return resultList.get(0);
				} else {
					return userListToReturn;
				}
			} else {
					for (User user : users) {
						userListToReturn.add(new UserTemplate(user));
					}
					return userListToReturn;
			}

		} catch (Exception e) {
			// A null argument ends here with an empty list. A malformed date makes
			// fetchUsersWithinStartAndLastDate throw ParseException after the combined list was
			// filled, and that combined list is returned.
			LOGGER.error("An error occurred while fetching all users ", e);
		}
		return userListToReturn;
	}

	/**
	 * Formats the TimestampedUser creation date in the JVM default time zone, with the zone
	 * abbreviation added by the z pattern. Returns null when the user type carries no timestamps,
	 * when the date is missing or when the lookup fails, so callers must handle null.
	 */
	public String getUserCreationTime(String username, long directoryId) {
		try {
			// Find the user in the directory
			User user = directoryManager.findUserByName(directoryId, username);
			if (!(user instanceof TimestampedUser)) {
				return null;
			}

			// Get the creation date using the TimestampedUser interface method
			Date createdDate = ((TimestampedUser) user).getCreatedDate();
			if (createdDate == null) {
				return null;
			}

			// Format the creation date
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
			return sdf.format(createdDate);
		} catch (Exception e) {
			LOGGER.error("Error getting creation time for user: " + username, e);
			return null;
		}
	}

	/**
	 * Collects users whose active flag is true from each directory, with no result limit. A
	 * failing directory stops the loop, and the users gathered so far are returned.
	 */
	public List<User> getActiveUsers() {
		List<User> users = new ArrayList<>();

		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.with(Combine.allOf(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(""), Restriction.on(UserTermKeys.EMAIL).containing("")), Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(true)))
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
	 * Searches users whose username, display name or last name contains the query and whose active
	 * flag equals isActive. With limit false the result is the plain list from startIndex onward.
	 * With limit true, a default-filter test like the one in getAllUsersWithAllUserCase chooses
	 * between an unsorted list and the login split; here a sort request alone is enough to split.
	 */
	public List<UserTemplate> getAllUsers(String searchQuery, Boolean sortByLastLogin, Boolean foundDirectory, long directoryId, int startIndex, Boolean isActive, Boolean limit, String startDate, String endDate, String loginBasedFilter) {
		LOGGER.debug("getAllUser with case: active/inactive");
		String cacheKey = "foundDirectory" + foundDirectory + "directoryId" + directoryId+"status_is:"+isActive+ searchQuery + "loginBasedFilter" + loginBasedFilter;
		LOGGER.debug("cache Key is: "+cacheKey);

		List<UserTemplate> userListToReturn = new ArrayList<>();
		List<List<UserTemplate>> resultList = new ArrayList<>();
		List<UserTemplate> usersWithLogin = new ArrayList<>();
		List<User> users = new ArrayList<>();

		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.with(Combine.allOf(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery)),Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(isActive)))
				.startingAt(0).
				returningAtMost(Integer.MAX_VALUE);
		LocalDate currentDate = LocalDate.now();

		try {
			if (foundDirectory) {
				users.addAll(directoryManager.searchUsers(directoryId, query));

			} else {
				List<Directory> directories = directoryManager.findAllDirectories();
				for (Directory directory : directories) {
					users.addAll(directoryManager.searchUsers(directory.getId(), query));
				}
			}
			// An unboxed null limit, or a startIndex beyond the result size, throws inside the
			// try; the catch then returns the list built so far, which is empty in both cases.
			if(!limit) {
				for (User user : users.subList(startIndex,users.size())) {
					userListToReturn.add(new UserTemplate(user));
				}
			} else {
				// Any one of a sort request, a start date other than 1970-01-01, an end date other
				// than today or a filter other than bothUser routes to the split.
				if (BooleanUtils.toBoolean(sortByLastLogin) || !startDate.equals("1970-01-01") || !endDate.equals(currentDate.toString()) || !loginBasedFilter.equals("bothUser")) {
					LOGGER.debug("loginBasedFilter is Not both users");
					resultList = fetchAllUsers(users);
					usersWithLogin.addAll(resultList.get(0));
					userListToReturn.addAll(resultList.get(0));
					userListToReturn.addAll(resultList.get(1));
					if (!startDate.equals("1970-01-01") || !endDate.equals(currentDate.toString())) {
						LOGGER.debug("Retrieving users within the specified date range.");
						if (loginBasedFilter.equals("neverLoggedInUser")) {
							return new ArrayList<>();
						}
						return usersWithLogin.size() != 0 ? fetchUsersWithinStartAndLastDate(usersWithLogin, startDate, endDate) : new ArrayList<>();

					}
					// With the default range and the filter bothUser, neither branch returns, so
					// control falls to the end and the combined list, logged-in users first, is
					// returned.
					if (loginBasedFilter.equals("neverLoggedInUser")) {
						return resultList.get(1);
					} else if (loginBasedFilter.equals("loggedInUser")) {
						return resultList.get(0);
					}
				} else {
					for (User user : users) {
						userListToReturn.add(new UserTemplate(user));
					}
					return userListToReturn;
				}
			}

		} catch (Exception e) {
			LOGGER.error("An error occurred while fetching all users ", e);
		}
		LOGGER.debug("user list to return is: "+userListToReturn);
		return userListToReturn;
	}

	/**
	 * Reads the lastAuthenticated attribute, a count of epoch milliseconds stored as text; for
	 * example, 86400000 is one day after the epoch. A missing attribute, an unknown user or a
	 * non-numeric value all yield null, because the parse sits inside the try. fetchAllUsers
	 * treats null as never logged in.
	 */
	public static Date getLastLoginDate(String userName, long directoryId) {

		try {
			UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directoryId, userName);
			String lastLoginTime = userWithAttributes.getValue("lastAuthenticated");

			if (lastLoginTime == null) {
				return null;
			}
			// Convert the string to a long value representing the number of milliseconds since the Unix epoch
			long loginTime = Long.parseLong(lastLoginTime);

			// Create a Date object from the long value
			return new Date(loginTime);

		} catch (Exception e) {
			LOGGER.error("An error occurred while fetching last login time", e);
		}
		return null;
	}
	/**
	 * Writes the template back to its own directory and reports success, so callers record an
	 * audit entry only when the update did not throw.
	 */
	private boolean updateAndLogUserUpdate(UserTemplate user) {
		try {
			directoryManager.updateUser(user.getDirectoryId(), user);
			LOGGER.info("Status updated of user: " + user.getName());
			return true;
		} catch (Exception e) {
			LOGGER.error("Exception while updating user " + user.getName(), e);
		}
		return false;
	}

    /**
     * Rebuilds the full request address: the URL the container reports, plus ? and the query
     * string when one is present. URI.create throws IllegalArgumentException if the result is not
     * a valid URI.
     */
    public URI getUri(HttpServletRequest request) {
		StringBuffer builder = request.getRequestURL();

		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());

		}
		return URI.create(builder.toString());
	}

	/**
	 * Splits users by whether they have a last-login time and returns a two-element list. Index 0
	 * holds users with a login, sorted newest first by sortUsersByLastLogin; index 1 holds users
	 * without one, in the order the worker threads reached them. Each user costs one directory
	 * lookup, so the work is cut into batches of 2000 on a fixed pool sized to the processor
	 * count. The call blocks until all batches finish and then shuts the pool down.
	 */
	public List<List<UserTemplate>> fetchAllUsers(List<User> users) {
		LOGGER.debug("Fetching all users ...");
		List<List<UserTemplate>> resultList = new ArrayList<>();
		// Shared by all batch tasks, which append to it concurrently, hence the synchronized
		// wrapper.
		List<UserTemplate> usersWithoutLastLogin = Collections.synchronizedList(new ArrayList<>());
		// Keys are login times in milliseconds; the concurrent map lets batches merge into it at
		// the same time.
		Map<Long, List<User>> userMapWithLastLogin = new ConcurrentHashMap<>();

		int batchSize = 2000;
		// Rounds up so that a final short batch is included: 4500 users give ceil(2.25) = 3
		// batches covering 0-2000, 2000-4000 and 4000-4500. Zero users give zero batches and two
		// empty lists.
		int numBatches = (int) Math.ceil((double) users.size() / batchSize);
		LOGGER.debug("numbatches: "+numBatches);

		ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		List<CompletableFuture<Void>> batchFutures = new ArrayList<>();

		for (int j = 0; j < numBatches; j++) {
			int start = j * batchSize;
			int end = Math.min((j + 1) * batchSize, users.size());
			// A view on the caller's list, so that list must not change while the tasks run.
			List<User> userSubList = users.subList(start, end);
			CompletableFuture<Void> batchFuture = CompletableFuture.runAsync(() -> {
				Map<Long, List<User>> batchUserMap = new HashMap<>();

				for (User user : userSubList) {
					Date lastLoginDate = getLastLoginDate(user.getName(), user.getDirectoryId());
					if (lastLoginDate == null) {
						usersWithoutLastLogin.add(new UserTemplate(user));
					} else {
						long loginTime = lastLoginDate.getTime();
						batchUserMap.computeIfAbsent(loginTime, time -> new ArrayList<>()).add(user);
					}
				}
				// Each batch fills its own map and merges it once at the end. Users who signed in at
				// the same millisecond share one key, also across batches.
				batchUserMap.forEach((time, sameTime) -> userMapWithLastLogin.computeIfAbsent(time, key -> Collections.synchronizedList(new ArrayList<>())).addAll(sameTime));
			}, executorService);

			batchFutures.add(batchFuture);
		}

		// Blocks until every batch has merged into the shared map; the results below are read only
		// after this point.
		CompletableFuture.allOf(batchFutures.toArray(new CompletableFuture[0])).join();
		executorService.shutdown();
		LOGGER.debug("number of users having last login is:" + userMapWithLastLogin.size());

		resultList.add(userMapWithLastLogin != null ? sortUsersByLastLogin(userMapWithLastLogin) : null);
		resultList.add(usersWithoutLastLogin);
		return resultList;
	}

	/**
	 * Orders the login-time buckets newest first through a reverse-ordered TreeMap and flattens
	 * them. Users sharing a timestamp stay together in the order they were merged. For example,
	 * buckets at times 300, 100 and 200 come out as 300, 200, 100.
	 */
	public List<UserTemplate> sortUsersByLastLogin(Map<Long, List<User>> userListWithLastLogin) {

		TreeMap<Long, List<User>> sortedMap = new TreeMap<>(Collections.reverseOrder());
		sortedMap.putAll(userListWithLastLogin);

		// The capacity is the number of distinct timestamps, which is only a starting size; the
		// list grows when buckets hold several users.
		List<UserTemplate> userListToReturn = new ArrayList<>(sortedMap.size());
		for (List<User> sameTime : sortedMap.values()) {
			for (User user : sameTime) {
				userListToReturn.add(new UserTemplate(user));
			}
		}

		return userListToReturn;
	}

	/**
	 * Runs processUserDeactivation for each user on a pool sized to the processor count. All tasks
	 * share one reference time, so every user is measured against the same moment. It waits up to
	 * ten minutes for the pool to finish. If that time runs out or the wait is interrupted, it
	 * logs the fact and returns while remaining tasks may still be running.
	 */
	public void deactivationProcessForUsers(List<UserTemplate> users, List<String> excludeUsers) {
		LOGGER.debug("Executing the user's deactivation process");
		Date currentDate = new Date();
		ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

		for (UserTemplate user : users) {
			// Exceptions from a task are logged here; submit would otherwise keep them inside a
			// Future that nothing reads.
			executor.submit(() -> {
				try {
					processUserDeactivation(user, currentDate, excludeUsers);
				} catch (Exception e) {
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
	 * Decides whether one user is deactivated. Users who are direct members of
	 * crowd-administrators, named in the exclude list or members of an exclude group are skipped.
	 * A user with no lastAuthenticated time is deactivated if their passwordLastChanged time is
	 * older than the never-logged-in period, or at once if that attribute is missing. A user with
	 * a login is deactivated once it is older than numberOfDays. Each successful update writes an
	 * audit entry carrying this host's address.
	 */
	private void processUserDeactivation(UserTemplate user, Date currentDate, List<String> excludeUsers) {
		try{
			// Re-reads the user by name through findRemoteUserByName; that copy, not the template
			// passed in, is what gets updated.
			User remoteUser = directoryManager.findRemoteUserByName(user.getDirectoryId(),user.getName());
			UserTemplate userTemplate =new UserTemplate(remoteUser);
			String userCreatedTime= null;

			// The local host address goes into the audit entries; if it cannot be resolved, the
			// exception ends processing for this user before any change.
			InetAddress ip = InetAddress.getLocalHost();
			// getLastActivationDate parses outside its try, so a non-numeric lastAuthenticated
			// value throws here, and the outer catch leaves the user unchanged.
			Date lastActive = getLastActivationDate(user.getName(), user.getDirectoryId());


			if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(),user.getName(),"crowd-administrators") || excludeUsers.contains(user.getName()) || isUserInExcludeGroups(user)) {
				LOGGER.debug("Skipping deactivation for user " + user.getName() + ". Reason: Admin user or in exclude user list");
			}
			else if (lastActive == null) {
				try {
					UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(user.getDirectoryId(), user.getName());
					userCreatedTime = userWithAttributes.getValue("passwordLastChanged");
				} catch (Exception e) {
					LOGGER.error("An error occurred while fetching last login time", e);
				}

				if (userCreatedTime != null) {
					Date createdTime = new Date(Long.parseLong(userCreatedTime));
					// Days are turned into milliseconds in long arithmetic: 90 days is
					// 7,776,000,000 ms, beyond the int range. The comparison is strict, so a user
					// exactly at the threshold is kept.
					if (currentDate.getTime() - createdTime.getTime() > settings.getNumberOfDaysForNeverLoggedUsers() * 24L * 60L * 60L * 1000L) {
						// No LastLoginDate found, so the user has never logged in, so deactivate them
						userTemplate.setActive(false);
						if (updateAndLogUserUpdate(userTemplate)) {
							userManagementPluginHandler.storeAuditLogs(userTemplate.getName(), ip.getHostAddress(), "User Deactivated", "User Deactivated Successfully.", "Success");
						}
					}
				} else {
					// No LastLoginDate found, so the user has never logged in, so deactivate them
					userTemplate.setActive(false);
					if (updateAndLogUserUpdate(userTemplate)) {
						userManagementPluginHandler.storeAuditLogs(userTemplate.getName(), ip.getHostAddress(), "User Deactivated", "User Deactivated Successfully.", "Success");
					}
				}
			} else if (currentDate.getTime() - lastActive.getTime() > settings.getNumberOfDays() * 24L * 60L * 60L * 1000L) {
				// Deactivate the user after the configured number of days of inactivity
				userTemplate.setActive(false);
				if (updateAndLogUserUpdate(userTemplate)) {
					userManagementPluginHandler.storeAuditLogs(userTemplate.getName(), ip.getHostAddress(), "User Deactivated", "User Deactivated Successfully.", "Success");
				}
			}
		}
		catch (Exception e){
			// Any failure ends this user's processing and is printed to standard error.
			e.printStackTrace();
		}
	}

	/**
	 * Returns true at the first exclude group the membership check confirms, and false for an
	 * empty exclude list. A lookup error is logged and treated as not excluded, so processing of
	 * that user continues.
	 */
	private static boolean isUserInExcludeGroups(UserTemplate user) {
		List<String> excludeGroupList = settings.getExcludeGroupsList();
		try {
			for(String group : excludeGroupList) {
				if(directoryManager.isUserDirectGroupMember(user.getDirectoryId(),user.getName(), group)) {
					LOGGER.debug("User " + user.getName() + " is a member of the Excluded Group " + group);
					return true;
				}
			}
		} catch (Exception e) {
			LOGGER.error("An error occurred in fetching user groups");
		}
		return false;
	}

    /**
     * Reads the same lastAuthenticated attribute as getLastLoginDate. A lookup failure is logged
     * and gives null, but the parse runs after the try, so a non-numeric value throws
     * NumberFormatException to the caller instead of returning null.
     */
    public static Date getLastActivationDate(String userName, long directoryId) {
		String lastActivatedTime = null;
		try {
			UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directoryId, userName);
			lastActivatedTime = userWithAttributes.getValue("lastAuthenticated");

		} catch (Exception e) {
			LOGGER.error("An error occurred while fetching last login time", e);
		}
		if (lastActivatedTime == null) {
			return null;
		}
		// Convert the string to a long value representing the number of milliseconds since the Unix epoch
		long loginTime = Long.parseLong(lastActivatedTime);

		// Create a Date object from the long value
		return new Date(loginTime);

	}

	/**
	 * Runs one deactivation pass inside a transaction. It loads active users, splits them by login
	 * with fetchAllUsers, handles never-logged-in users first when that setting is on, and then
	 * handles users whose last login is older than numberOfDays. For each group, deactivation runs
	 * before mailing, and deactivationProcessForUsers waits for its pool, so mails normally go out
	 * after the status changes.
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

				// Index 0 is sorted newest login first, which the binary search in the
				// targeted-date filters relies on.
				List<List<UserTemplate>> users = fetchAllUsers(getActiveUsers());
				List<UserTemplate> userWithoutLastLogin = users.get(1);
				List<UserTemplate> userWithLastLogin = users.get(0);

				List<String> excludeUsers = settings.getExcludeUsersList();
				LOGGER.debug("List of users to be excluded: " + excludeUsers);

				// The never-logged-in pass depends on this toggle; users with a login are checked
				// on every run.
				if(settings.getAutoDeactivateNeverLoggedInUser()) {
					deactivationProcessForUsers(userWithoutLastLogin, excludeUsers);
					sendMailBeforeDeactivation(userWithoutLastLogin, excludeUsers);
				}
				List<UserTemplate> usersBeforeTarget = usersLoggedInBeforeTargetedDate(userWithLastLogin);
				// The mail cutoff lies mailPeriod days closer to today than the deactivation
				// cutoff, so with a positive mail period this list also holds users nearing
				// deactivation. Both lists come from the login split taken before any change.
				List<UserTemplate> mailusersBeforeTarget = mailBeforeTargetedDate(userWithLastLogin);

				deactivationProcessForUsers(usersBeforeTarget, excludeUsers);
				sendMailBeforeDeactivation(mailusersBeforeTarget, excludeUsers);
				return null;
			}
		});
	}

	/**
	 * Returns the tail of a newest-first list whose last login is not after now minus
	 * (numberOfDays - mailPeriod) days. With 90 days and a mail period of 7 the cutoff is 83 days
	 * ago, so a user last seen 85 days ago is included and one seen 60 days ago is not. A
	 * non-numeric mail period throws NumberFormatException. The result is a view on the input
	 * list.
	 */
	public static List<UserTemplate> mailBeforeTargetedDate(List<UserTemplate> users) {
		LOGGER.debug("Retrieving users who have logged in prior to the targeted date.");
		Calendar targeted = Calendar.getInstance();
		// The difference is cast to int for Calendar.add, and subtracting it moves the cutoff into
		// the past.
		int days = (int) (settings.getNumberOfDays() - Long.parseLong(settings.getMailPeriod()));
		targeted.add(Calendar.DATE, -days);
		Date targetDate = targeted.getTime();
		LOGGER.debug("targeted date is: " + targetDate);

		int index = getIndex(users, targetDate);
		int size = users.size();

		return users.subList(index, size);
	}

	/**
	 * Sends warning mails on a pool sized to the processor count, only when mail notification is
	 * on. It skips the same admin, excluded-user and excluded-group cases as deactivation. Each
	 * threshold is its period minus mailPeriod days. Users without a login are measured from
	 * passwordLastChanged, or mailed at once if that attribute is missing. The pool is shut down
	 * without waiting, so this method returns while mails may still be sending.
	 */
	public void sendMailBeforeDeactivation(List<UserTemplate> users, List<String> excludeUsers) {
		LOGGER.debug("Executing the user's mail notification process");
		Date currentDate = new Date();
		ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

		for (UserTemplate user : users) {
			executor.submit(() -> {
				try {
					Date lastActive = getLastActivationDate(user.getName(), user.getDirectoryId());
					String userCreatedTime = null;

					if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), "crowd-administrators") || excludeUsers.contains(user.getName()) || isUserInExcludeGroups(user)) {
						LOGGER.debug("Skipping deactivation for user " + user.getName() + ". Reason: Admin user or in exclude user list");
					} else {
						if (settings.getMailNotification()) {
							// Example: 90 days and a mail period of 7 give 83 days, or
							// 7,171,200,000 ms. Anyone idle longer than that is mailed, including
							// users already past the full 90 days.
							long inactiveMillisBeforeMail = (settings.getNumberOfDays() - Long.parseLong(settings.getMailPeriod())) * 24L * 60L * 60L * 1000L;
							long neverLoggedInMillisBeforeMail = (settings.getNumberOfDaysForNeverLoggedUsers() - Long.parseLong(settings.getMailPeriod())) * 24L * 60L * 60L * 1000L;
							if (lastActive == null) {
								try {
									UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(user.getDirectoryId(), user.getName());
									userCreatedTime = userWithAttributes.getValue("passwordLastChanged");
								} catch (Exception e) {
									LOGGER.error("An error occurred while fetching last login time", e);
								}

								if (userCreatedTime != null) {
									Date createdTime = new Date(Long.parseLong(userCreatedTime));
									if (currentDate.getTime() - createdTime.getTime() > neverLoggedInMillisBeforeMail) {
										sendEmailToNeverLoggedUser(user);
									}
								} else {
									// No LastLoginDate found, so the user has never logged in, so notify them
									sendEmailToNeverLoggedUser(user);
								}
							} else if (currentDate.getTime() - lastActive.getTime() > inactiveMillisBeforeMail) {
								// Notify the user ahead of deactivation for inactivity
								sendEmailToUser(user, lastActive.getTime());
							}
						}
					}

				} catch (Exception e) {
					// Failures are logged at debug level only and do not affect the other users.
					LOGGER.debug("getting exception while sending mail to users : " + e);
				}
			});
		}
		executor.shutdown();
	}

	/**
	 * Fills the configured mail body by replacing the $$username$$ placeholder with the display
	 * name, $$last-login-date$$ with the login formatted as MMM dd, yyyy, and $$days$$ with the
	 * inactivity period. It then sends the body as plain text under the configured subject. A
	 * malformed address throws from the InternetAddress constructor before sending; send failures
	 * are caught and logged at debug level.
	 */
	public void sendEmailToUser(User user, long lastActive) throws Exception {
		LOGGER.debug("Calling sendOtpOnEmail.");
		String subject = settings.getSubText();
		DateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy");
		String body = settings.getMailText();
		String days = String.valueOf(settings.getNumberOfDays());

		body = StringUtils.replace(body, "$$username$$", user.getDisplayName());
		body = StringUtils.replace(body, "$$last-login-date$$", sdf1.format(lastActive));
		body = StringUtils.replace(body, "$$days$$", days);

		String emailAddress = user.getEmailAddress();
		InternetAddress emailAddr = new InternetAddress(emailAddress);
		try {
			mailManager.sendPlainTextEmail(emailAddr, subject, body);
		} catch (Exception e) {
			LOGGER.debug("Exception :- " + e);
		}
		LOGGER.debug("Send email successfully");
	}


	/**
	 * Sends a fixed warning text to a never-logged-in user, with $$username$$ set to the display
	 * name and $$days$$ to the never-logged-in period; only the subject comes from settings.
	 * Address errors throw as in sendEmailToUser.
	 */
	public void sendEmailToNeverLoggedUser(User user) throws Exception {
		LOGGER.debug("Calling sendOtpOnEmail.");
		String subject = settings.getSubText();
		String body = "Hello $$username$$,\n" +
				"\n" +
				"We would like to inform you that your account is scheduled for deactivation due to inactivity in the last $$days$$ days. If you have any questions or require further information, please don't hesitate to contact your Administrator." +
				"\n\nThank you.";
		String days = String.valueOf(settings.getNumberOfDaysForNeverLoggedUsers());

		body = StringUtils.replace(body, "$$username$$", user.getDisplayName());
		body = StringUtils.replace(body, "$$days$$", days);

		String emailAddress = user.getEmailAddress();
		InternetAddress emailAddr = new InternetAddress(emailAddress);
		try {
			mailManager.sendPlainTextEmail(emailAddr, subject, body);
		} catch (Exception e) {
			LOGGER.debug("Exception :- " + e);
		}
		LOGGER.debug("Send email successfully");
	}

	/**
	 * Returns the tail of a newest-first login list whose last login is not after now minus
	 * numberOfDays days, using getIndex to find where that tail starts. The result is a view on
	 * the input list, so changes to either show in the other.
	 */
	public static List<UserTemplate> usersLoggedInBeforeTargetedDate(List<UserTemplate> users) {
		LOGGER.debug("Retrieving users who have logged in prior to the targeted date.");
		Calendar targeted = Calendar.getInstance();
		int days = (int) settings.getNumberOfDays();
		targeted.add(Calendar.DATE, -days);
		Date targetDate = targeted.getTime();
		LOGGER.debug("targeted date is: " + targetDate);

		int index = getIndex(users, targetDate);
		int size = users.size();

		return users.subList(index, size);
	}

	/**
	 * Binary search for the first position whose last login is not after targetDate; it assumes
	 * the list runs newest login first and re-reads each probed user's login time from the
	 * directory. Example with logins 5, 40 and 100 days ago and a 90-day cutoff: mid 1 (40 days)
	 * is after the cutoff, so left becomes 2; mid 2 (100 days) is not, so right becomes 1 and the
	 * loop ends with 2. An empty list returns 0.
	 */
	private static int getIndex(List<UserTemplate> users, Date targetDate) {
		int left = 0, right = users.size() - 1;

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
		} catch (NullPointerException e) {
			// A null login date makes after() throw; the search stops and returns the left bound
			// reached so far.
			LOGGER.debug("login date of user is null");
		}
		return left;
	}

	/**
	 * Runs group removal for users with a login, inside a transaction. The groups to strip are the
	 * configured list plus, when regex mode is on with a non-blank pattern, each existing group
	 * name the pattern finds. Members of those groups are split by login, and those whose login is
	 * older than numberOfDays are kept. Each of them is handled on a pool sized to the processor
	 * count that skips admins and excluded users or groups. The method waits for the pool with no
	 * practical time limit.
	 */
	public void removeGroupsFromUser() throws MembershipNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException {
		transactionTemplate.execute(new TransactionCallback() {
			@Override
			public Object doInTransaction() {
				List<User> groupMembers = new ArrayList<>();
				List<String> groupsThatFollowRegex = new ArrayList<>();
				List<String> groupsToRemove = settings.getGroupsToRemoveList();
				boolean enableRegexForGroupsToRemove = settings.getEnableRegexForGroups();
				String regexPatternForExcludeGroups = settings.getRegexPattenForGroups();
				ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

				if(BooleanUtils.toBoolean(enableRegexForGroupsToRemove) && StringUtils.isNotBlank(regexPatternForExcludeGroups)) {
					try {
						List<String> existingGroups = fetchGroups();

						existingGroups.stream()
								.filter(group -> checkExcludeGroupRegex(group, regexPatternForExcludeGroups))
								.forEach(group -> {
									groupsThatFollowRegex.add(group);
									groupsToRemove.add(group);
								});
					} catch (Exception e) {
						// A fetch failure leaves only the configured groups, and the run
						// continues.
						LOGGER.error("Error while fetching all the groups");
					}
				}

				LOGGER.debug("groups to remove are: " + groupsToRemove);

				List<String> excludeUsers = settings.getExcludeUsersList();
				LOGGER.debug("exclude users are: " + excludeUsers);

				// An empty query, empty dates and bothUser make getAllUsersWithGroupsForAll fall
				// back to the start and end dates stored in settings; if those differ from the
				// defaults, its result is already narrowed to logins inside that range.
				groupMembers.addAll(getAllUsersWithGroupsForAll("", false, groupsToRemove, false, 0, "", "", 0, "bothUser"));
				// Only the logged-in half is used here; never-logged-in members are handled by
				// removeGroupsFromNeverLoggedInUser.
				List<UserTemplate> userWithLastLogin = fetchAllUsers(groupMembers).get(0);
				List<UserTemplate> usersBeforeTarget = usersLoggedInBeforeTargetedDate(userWithLastLogin);
				for (UserTemplate user : usersBeforeTarget) {
					executor.execute(() -> {
						String userName = user.getName();
						LOGGER.debug("Removing group for user = " + userName);
						long directoryId = user.getDirectoryId();

						try {
							boolean isAdmin = directoryManager.isUserDirectGroupMember(directoryId, userName, "crowd-administrators");

							if (isAdmin || excludeUsers.contains(userName) || isUserInExcludeGroups(user)) {
								LOGGER.debug("Skipping groups to remove for user " + user.getName() + ". Reason: Admin user/ Excluded User /Excluded Group ");
							} else {
								removeUserFromGroup(directoryId, user, groupsToRemove);
							}
						} catch (Exception e) {
							LOGGER.debug("group does not exist in the directory");
						}
					});
				}
				executor.shutdown();
				try {
					// Long.MAX_VALUE nanoseconds is about 292 years, so this effectively waits
					// until every task is done.
					executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
		});
	}

	/**
	 * Handles group members who never logged in, in two stages: a transaction gathers the
	 * candidates, then a pool sized to the processor count processes each one outside it. The
	 * group list is copied from settings, so regex additions stay local. For each user the group
	 * list and regex matches are rebuilt. Groups are removed when passwordLastChanged is older
	 * than the never-logged-in period, is missing or cannot be parsed, or when a login is now
	 * present and is older than numberOfDays.
	 */
	public void removeGroupsFromNeverLoggedInUser() throws MembershipNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException {
		List<UserTemplate> userWithoutLastLogin = transactionTemplate.execute(new TransactionCallback<List<UserTemplate>>() {
			@Override
			public List<UserTemplate> doInTransaction() {
				List<User> groupMembers = new ArrayList<>();
				List<String> groupsToRemove = new ArrayList<>(settings.getGroupsToRemoveList());
				boolean enableRegexForGroupsToRemove = settings.getEnableRegexForGroups();
				String regexPatternForExcludeGroups = settings.getRegexPattenForGroups();

				if (BooleanUtils.toBoolean(enableRegexForGroupsToRemove) && StringUtils.isNotBlank(regexPatternForExcludeGroups)) {
					try {
						List<String> existingGroups = fetchGroups();
						List<String> newGroupsToRemove = existingGroups.stream()
								.filter(group -> checkExcludeGroupRegex(group, regexPatternForExcludeGroups))
								.collect(Collectors.toList());

						groupsToRemove.addAll(newGroupsToRemove);
					} catch (Exception e) {
						LOGGER.error("Error while fetching all the groups", e);
					}
				}

				LOGGER.debug("Groups to remove: " + groupsToRemove);

				List<String> excludeUsers = settings.getExcludeUsersList();
				LOGGER.debug("Exclude users: " + excludeUsers);

				groupMembers.addAll(getAllUsersWithGroupsForAll("", false, groupsToRemove, false, 0, "", "", 0, "bothUser"));
				return fetchAllUsers(groupMembers).get(1);
			}
		});

		// Returns before creating a pool when there is nothing to do.
		if (userWithoutLastLogin == null || userWithoutLastLogin.isEmpty()) {
			LOGGER.debug("No users found for group removal.");
			return;
		}

		ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		Date currentDate = new Date();
		for (UserTemplate user : userWithoutLastLogin) {
			executor.execute(() -> {
				String userName = user.getName();
				long directoryId = user.getDirectoryId();
				// Each task builds its own copy because the tasks run concurrently; the group
				// fetch is therefore repeated once per user.
				List<String> groupsToRemove = new ArrayList<>(settings.getGroupsToRemoveList());
				boolean enableRegexForGroupsToRemove = settings.getEnableRegexForGroups();
				String regexPatternForExcludeGroups = settings.getRegexPattenForGroups();

				if (BooleanUtils.toBoolean(enableRegexForGroupsToRemove) && StringUtils.isNotBlank(regexPatternForExcludeGroups)) {
					try {
						List<String> existingGroups = fetchGroups();
						List<String> newGroupsToRemove = existingGroups.stream()
								.filter(group -> checkExcludeGroupRegex(group, regexPatternForExcludeGroups))
								.collect(Collectors.toList());
						groupsToRemove.addAll(newGroupsToRemove);
					} catch (Exception e) {
						LOGGER.error("Error while fetching all the groups for user: " + userName, e);
					}
				}

				try {
					boolean isAdmin = directoryManager.isUserDirectGroupMember(directoryId, userName, "crowd-administrators");
					List<String> excludeUsers = settings.getExcludeUsersList();
					if (isAdmin || excludeUsers.contains(userName) || isUserInExcludeGroups(user)) {
						LOGGER.debug("Skipped groups removal for user: " + userName + ". Reason: Admin user / Excluded User / Excluded Group");
						return;
					}

					String userCreatedTime = null;
					// Read afresh rather than taken from the split, so a login recorded after the
					// transaction is judged against numberOfDays.
					Date lastActive = getLastActivationDate(userName, directoryId);

					try {
						UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directoryId, userName);
						userCreatedTime = userWithAttributes.getValue("passwordLastChanged");
					} catch (Exception e) {
						LOGGER.error("An error occurred while fetching last password change time for user " + userName, e);
					}

					boolean shouldRemoveGroups = false;
					if (lastActive == null) {
						if (userCreatedTime != null) {
							try {
								Date createdTime = new Date(Long.parseLong(userCreatedTime));
								if (currentDate.getTime() - createdTime.getTime() > settings.getNumberOfDaysForNeverLoggedUsers() * 24L * 60L * 60L * 1000L) {
									shouldRemoveGroups = true;
								}
							} catch (NumberFormatException e) {
								LOGGER.error("Invalid userCreatedTime format for user: " + userName, e);
								shouldRemoveGroups = true; // fallback for invalid data
							}
						} else {
							shouldRemoveGroups = true; // No creation time means definitely remove groups
						}
					} else if (currentDate.getTime() - lastActive.getTime() > settings.getNumberOfDays() * 24L * 60L * 60L * 1000L) {
						shouldRemoveGroups = true;
					}

					if (shouldRemoveGroups) {
						removeUserFromGroup(directoryId, user, groupsToRemove);
						LOGGER.debug("Groups removed for user: " + userName);
					} else {
						LOGGER.debug("Skipped groups removal for user: " + userName + ". Reason: Recent activity or password change");
					}
				} catch (Exception e) {
					LOGGER.error("Error processing group removal for user: " + userName, e);
				}
			});
		}

		executor.shutdown();
		// Gives running tasks 60 seconds, then interrupts them. If this thread is interrupted
		// while waiting, it also stops the tasks and restores the interrupt flag so callers can
		// see it.
		try {
			if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			LOGGER.error("Executor shutdown interrupted", e);
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Compiles the pattern case-insensitively and uses find, so a match anywhere in the name
	 * counts: the pattern temp matches Temp-Staff. An invalid pattern is logged and treated as no
	 * match. The pattern is compiled again on every call.
	 */
	private boolean checkExcludeGroupRegex(String groupName, String regexPattern) {
		try {
			Pattern pattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(groupName);
			return matcher.find();
		} catch (Exception e) {
			LOGGER.error("Exception while applying regex on exclude group name...", e);
		}
		return false;
	}

	/**
	 * Removes the user from each listed group the membership check confirms, writing an audit
	 * entry per removal, and then deletes every user attribute whose key starts with
	 * autoGroupsAdded. Both steps are skipped when the list is empty. Any directory exception
	 * stops the loop and propagates, and earlier removals stay in place.
	 */
	private void removeUserFromGroup(long directoryId, UserTemplate user, List<String> groupsToRemove) throws UserNotFoundException, DirectoryNotFoundException, OperationFailedException, MembershipNotFoundException, DirectoryPermissionException, ReadOnlyGroupException, GroupNotFoundException, UnknownHostException {
		String userName = user.getName();
		InetAddress ip = InetAddress.getLocalHost();
		UserKey userKey = new UserKey(userName);
		LOGGER.debug("Username =" + userName);

		if (!groupsToRemove.isEmpty()) {
			for (String group : groupsToRemove) {
				LOGGER.debug("Group to remove =" + group);
				// Checking first means only confirmed memberships produce a removal call and an
				// audit entry.
				boolean isGroupPresent = directoryManager.isUserDirectGroupMember(directoryId, userName, group);
				if (isGroupPresent) {
					directoryManager.removeUserFromGroup(directoryId, userName, group);
					userManagementPluginHandler.storeAuditLogs(userName, ip.getHostAddress(), "Removed from Group", "Removed User from Group: " + group, "Success");
					LOGGER.debug("removed user" + userName + "from group: " + group);
				}
			}
			UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directoryId, userName);
			for (String attribute : userWithAttributes.getKeys()) {
				if (attribute.startsWith("autoGroupsAdded")) {
					LOGGER.debug("attribute is: " + attribute + " userName is: " + userName + " directory id: " + directoryId);
					directoryManager.removeUserAttributes(directoryId, userName, attribute);
				}
			}
		}
	}


	/**
	 * Returns users whose username, first name, display name or email matches the query and who
	 * belong to at least one group in groupSearchList, then applies the same date and login
	 * filters as the other search methods. When both dates are empty, the range stored in settings
	 * is used. The search cap is getTotalSearchResults(searchQuery), a total over all directories.
	 */
	public List<UserTemplate> getAllUsersWithGroupsForAll(String searchQuery, Boolean sortByLastLogin, List<String> groupSearchList, Boolean foundDirectory, long directoryId,String startDate, String endDate, int startIndex, String loginBasedFilter) {
		LOGGER.debug("Fetching all users having groups: getAllUsersWithGroupsForAll");
		String cacheKey = "foundDirectory" + foundDirectory + "directoryId" + directoryId +"group"+groupSearchList.hashCode() + searchQuery + "loginBasedFilter" + loginBasedFilter;

		List<UserTemplate> userListHavingGroups = Collections.synchronizedList(new ArrayList<>());
		List<UserTemplate> userListHavingGroupsToReturn = new ArrayList<>();
		List<UserTemplate> userListToReturn = new ArrayList<>();
		List<List<UserTemplate>> resultList = new ArrayList<>();
		int totalUser = getTotalSearchResults(searchQuery);
		List<User> users = new ArrayList<>();
		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).with(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery), Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery), Restriction.on(UserTermKeys.EMAIL).containing(searchQuery))).startingAt(0).returningAtMost(totalUser);

		try {
			if (foundDirectory) {
				users.addAll(directoryManager.searchUsers(directoryId, query));

			} else {
				List<Directory> directories = directoryManager.findAllDirectories();
				for (Directory directory : directories) {
					users.addAll(directoryManager.searchUsers(directory.getId(), query));
				}
			}

			if (StringUtils.isEmpty(startDate) && StringUtils.isEmpty(endDate)) {
				// Settings supply the range only when both dates are empty; a single empty date is
				// kept as it is.
				startDate = settings.getStart_date_lastLoginTime();
				endDate = settings.getEnd_date_lastLoginTime();
			}

			LOGGER.debug("start date: " + startDate + " end date: " + endDate);

			LocalDate currentDate = LocalDate.now();
			// Membership checks run in parallel and append to a synchronized list, so result order
			// varies between calls. The break adds each user once even when they belong to several
			// listed groups. A failed check for one group is logged, and the next group is tried.
			users.parallelStream().forEach(user -> {
				for (String group : groupSearchList) {
					try {
						if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)) {
							userListHavingGroups.add(new UserTemplate(user));
							break;
						}
					} catch (Exception e) {
						LOGGER.error("Getting error while fetching groups:" + e);
					}
				}
			});
			userListHavingGroupsToReturn.addAll(userListHavingGroups);

			// Same routing as in getAllUsers: a sort request, or any non-default date or filter,
			// leads to the login split.
			if (BooleanUtils.toBoolean(sortByLastLogin) || !(startDate.equals("1970-01-01") && endDate.equals(currentDate.toString()) && loginBasedFilter.equals("bothUser"))) {

				List<User> usersWithGroup = new ArrayList<>();
				// A list of UserTemplate is added to a list of User, so UserTemplate is a User
				// type.
				usersWithGroup.addAll(userListHavingGroupsToReturn);

				resultList = fetchAllUsers(usersWithGroup);
				userListToReturn.addAll(resultList.get(0));
				userListToReturn.addAll(resultList.get(1));

				if (!startDate.equals("1970-01-01") || !endDate.equals(currentDate.toString())) {
					LOGGER.debug("Retrieving users within the specified date range.");
					if(loginBasedFilter.equals("neverLoggedInUser")){
						return new ArrayList<>();
					}
					return resultList.get(0) != null ? fetchUsersWithinStartAndLastDate(resultList.get(0), startDate, endDate) : null;
				}

				if (loginBasedFilter.equals("neverLoggedInUser")) {
					return resultList.get(1);
				} else if (loginBasedFilter.equals("loggedInUser")) {
					return resultList.get(0);
				} else {
					return userListToReturn;
				}
			} else {
				return userListHavingGroupsToReturn;
			}
		} catch (Exception e) {
			LOGGER.error("An error occurred while fetching all users ", e);
			return userListToReturn;
		}
	}


	/**
	 * Group-filtered search that also requires the active flag to equal isActive, with the text
	 * matched in username, first name or display name. With limit true it checks membership in
	 * parallel and applies the login split and date filters. With limit false it checks membership
	 * one user at a time from startIndex and returns matches in directory order.
	 */
	public List<UserTemplate> getAllUsersWithGroups(String searchQuery, Boolean sortByLastLogin, List<String> groupSearchList, Boolean foundDirectory, long directoryId, int startIndex, Boolean isActive, Boolean limit, String startDate, String endDate, String loginBasedFilter) {
		LOGGER.debug("Fetching active/inactive users having groups: getAllUsersWithGroups");
		String cacheKey = "foundDirectory" + foundDirectory + "directoryId" + directoryId + "status_is:" + isActive + "group:" + groupSearchList.hashCode() + searchQuery + "loginBasedFilter:" + loginBasedFilter;
		int totalUser = getTotalSearchResults(searchQuery);
		List<UserTemplate> userListToReturn = new ArrayList<>();
		List<UserTemplate> userListHavingGroupsToReturn = new ArrayList<>();
		List<UserTemplate> userListHavingGroups = Collections.synchronizedList(new ArrayList<>());
		List<List<UserTemplate>> resultList = new ArrayList<>();
		List<User> users = new ArrayList<>();

		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.with(Combine.allOf(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery), Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery), Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery)), Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(isActive))).startingAt(0)
				.returningAtMost(totalUser);
		LocalDate currentDate = LocalDate.now();
		LOGGER.info("current date :" + currentDate);
		try {
			if (foundDirectory) {
				users.addAll(directoryManager.searchUsers(directoryId, query));
			} else {
				List<Directory> directories = directoryManager.findAllDirectories();
				for (Directory directory : directories) {
					users.addAll(directoryManager.searchUsers(directory.getId(), query));
				}
			}
			if(limit) {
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


				if (BooleanUtils.toBoolean(sortByLastLogin) || !(startDate.equals("1970-01-01") && endDate.equals(currentDate.toString()) && loginBasedFilter.equals("bothUser"))) {

					List<User> usersWithGroup = new ArrayList<>();
					usersWithGroup.addAll(userListHavingGroupsToReturn);

					resultList = fetchAllUsers(usersWithGroup);
					userListToReturn.addAll(resultList.get(0));
					userListToReturn.addAll(resultList.get(1));

					// Here the default date range is tested first: with it, the filter picks one
					// half of the split or both; otherwise the range filter below applies.
					if (startDate.equals("1970-01-01") && endDate.equals(currentDate.toString())) {
						if (loginBasedFilter.equals("neverLoggedInUser")) {
							return resultList.get(1);
						} else if (loginBasedFilter.equals("loggedInUser")) {
							return resultList.get(0);
						} else {
							return userListToReturn;
						}

					}
					LOGGER.debug("Retrieving users within the specified date range.");
					if (loginBasedFilter.equals("neverLoggedInUser")) {
						return new ArrayList<>();
					}
					return resultList.get(0) != null ? fetchUsersWithinStartAndLastDate(resultList.get(0), startDate, endDate) : null;

				} else
					return userListHavingGroupsToReturn;

			}
			else{
				// A membership lookup error is not caught per group here, so it ends the loop, and
				// the catch returns the matches found so far.
				for (User user : users.subList(startIndex,users.size())) {
					for (String group : groupSearchList) {
						if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)) {
							userListToReturn.add(new UserTemplate(user));
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			LOGGER.error("An error occurred while fetching all users ", e);
		}
		return userListToReturn;
	}

	/**
	 * Keeps users whose last login falls from the start of startDate to the end of endDate; both
	 * dates are parsed as yyyy-MM-dd midnight in the default zone. One day of milliseconds is
	 * added to the end so the whole end day counts, and the bound is inclusive, so a login exactly
	 * at the following midnight also passes. Users without a login are dropped. A malformed date
	 * throws ParseException before any lookup.
	 */
	public List<UserTemplate> fetchUsersWithinStartAndLastDate(List<UserTemplate> users, String startDate, String endDate) throws ParseException {
		LOGGER.debug("Fetching users within the specified date range..");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date start_Date = formatter.parse(startDate);
		Date end_Date = formatter.parse(endDate);

		return users.parallelStream()
				.filter(user -> {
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
	 * Collects the group names of all directories; the HashSet removes names shared between
	 * directories and leaves the order unspecified. Directory errors propagate to the caller.
	 */
	private List<String> fetchGroups() throws DirectoryNotFoundException, OperationFailedException {

		crowdService = ComponentLocator.getComponent(CrowdService.class);

		EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
				.with(Restriction.on(GroupTermKeys.NAME).startingWith(""))
				.returningAtMost(Integer.MAX_VALUE);
		Set<String> uniqueGroupNames = new HashSet<>();
		List<Directory> allDirectories = directoryManager.findAllDirectories();

		for (Directory directory: allDirectories) {
			List<Group> groups = directoryManager.searchGroups(directory.getId(),query);
			for (Group group: groups) {
				uniqueGroupNames.add(group.getName());
			}
		}
		return new ArrayList<>(uniqueGroupNames);
	}

	/**
	 * Entry point for the scheduled clean-up, chosen by the actionOnUser setting:
	 * autoDeactivateUser deactivates, removeGroupsFromUsers strips groups, and
	 * removeGroupsAndAutoDeactivate strips groups before deactivating. The never-logged-in group
	 * pass runs only when its toggle is on. Any other value does nothing, and a null setting
	 * throws NullPointerException.
	 */
	public void doActionOnUser() throws MembershipNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException {
		String actionOnUser = settings.getActionOnUser();

		if(actionOnUser.equals("autoDeactivateUser")) {

			LOGGER.debug("Within the auto-deactivation process for users.");
			deactivateUsers();
			LOGGER.info("User Auto-deactivation completed...");

		} else if(actionOnUser.equals("removeGroupsFromUsers")) {

			LOGGER.debug("Within the process of removing groups from users.");
			removeGroupsFromUser();
			if (settings.getAutoDeactivateNeverLoggedInUser()) {
				LOGGER.debug("Remove Groups From Never-Logged-In Users toggle is enabled. Processing group removal for never-logged-in users. Action selected: " + actionOnUser);
				removeGroupsFromNeverLoggedInUser();
			} else {
				LOGGER.debug("Remove Groups From Never-Logged-In Users toggle is disabled. Skipping group removal for never-logged-in users. Action selected: " + actionOnUser);
			}
			LOGGER.info("Group Removal Process Completed...");

		} else if(actionOnUser.equals("removeGroupsAndAutoDeactivate")) {

			LOGGER.debug("Within the automated process of deactivating users and removing groups.");
			// Each step waits for its own worker pool (the never-logged-in pass for at most 60
			// seconds) before the next starts, so deactivation runs after the group changes
			// already made.
			removeGroupsFromUser();
			if (settings.getAutoDeactivateNeverLoggedInUser()) {
				LOGGER.debug("Remove Groups From Never-Logged-In Users toggle is enabled. Processing deactivation and group removal for never-logged-in users. Action selected: " + actionOnUser);
				removeGroupsFromNeverLoggedInUser();
			} else {
				LOGGER.debug("Remove Groups From Never-Logged-In Users toggle is disabled. Processing deactivation and skipping group removal for never-logged-in users. Action selected: " + actionOnUser);
			}
			deactivateUsers();
			LOGGER.info("Auto-deactivation and Group Removal Process Completed...");
		}
	}


	/**
	 * Lists the groups of every directory without removing duplicates, so a name present in two
	 * directories appears twice. Checked directory errors become RuntimeException and end the
	 * whole listing instead of skipping a directory.
	 */
	public List<Group> getAllGroups() {

		crowdService = ComponentLocator.getComponent(CrowdService.class);
		EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
				.with(Restriction.on(GroupTermKeys.NAME).startingWith(""))
				.returningAtMost(Integer.MAX_VALUE);
		List<Group> finalGroups =new ArrayList<>();
		List<Directory> allDirectories = directoryManager.findAllDirectories();

		for (Directory directory: allDirectories) {
			List<Group> groups = null;
			try {
				groups = directoryManager.searchGroups(directory.getId(),query);
			} catch (DirectoryNotFoundException e) {
				throw new RuntimeException(e);
			} catch (OperationFailedException e) {
				throw new RuntimeException(e);
			}
			finalGroups.addAll(groups);

		}
		return finalGroups;
	}

	/**
	 * True only when a remote user is signed in and the user manager reports that user's key as an
	 * admin; anonymous requests and unknown profiles return false.
	 */
	public Boolean isSystemAdmin() {
		Boolean isAdmin = Boolean.FALSE;
		UserProfile user = userManager.getRemoteUser();
		String CurrentLoggedInUser = user == null ? "" : user.getUsername();
		if (StringUtils.isNotBlank(CurrentLoggedInUser)) {
			UserProfile userProfile = userManager.getUserProfile(CurrentLoggedInUser);
			if (userProfile != null && userManager.isAdmin(userProfile.getUserKey())) {
				return Boolean.TRUE;
			}
		}
		return isAdmin;
	}

	/**
	 * Returns the days until the license expiry date in settings, capped at 30: an expiry 45 days
	 * away gives 30, 12 days away gives 12, and today or earlier gives 0. A blank setting, a value
	 * not in yyyy-MM-dd HH:mm:ss.SSS form, or any other error gives -1, so callers can tell a
	 * missing license from an expired one. Only the date part is compared, in the default zone.
	 */
	public long getRemainingLicenseDays() {
		try {
			// Get license expiry date from settings
			String expiryDateString = settings.getLicenseExpireDate();

			if (StringUtils.isBlank(expiryDateString)) {
				return -1; // No license config available
			}

			// Parse the expiry date string to LocalDate - format: yyyy-MM-dd HH:mm:ss.SSS
			DateTimeFormatter formatter =
					DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

			LocalDate expiryDate;
			try {
				// Parse as LocalDateTime first, then convert to LocalDate
				LocalDateTime expiryDateTime = LocalDateTime.parse(expiryDateString, formatter);
				expiryDate = expiryDateTime.toLocalDate();
			} catch (Exception parseException) {
				LOGGER.error("Invalid license expiry date format: {}. Expected format: yyyy-MM-dd HH:mm:ss.SSS", expiryDateString);
				return -1; // Cannot parse date properly
			}

			// Get current date
			LocalDate currentDate = LocalDate.now();

			// Calculate days between current date and expiry date
			long daysRemaining = ChronoUnit.DAYS.between(currentDate, expiryDate);

			// Return maximum of 30 days, or actual days if less than 30 but positive
			if (daysRemaining > 30) {
				return 30;
			} else if (daysRemaining > 0) {
				return daysRemaining;
			} else {
				return 0; // Already expired
			}

		} catch (Exception e) {
			LOGGER.error("Error calculating remaining license days: ", e);
			return -1; // Error occurred
		}
	}


}
