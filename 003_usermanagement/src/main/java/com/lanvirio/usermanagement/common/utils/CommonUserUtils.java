/*
 * Searches, filters, sorts and counts users across Crowd directories for a paginated user
 * management view, and deactivates inactive users. Each user listing method builds a query that
 * matches the search text against username, first, last or display name and email. It runs that
 * query against one directory or every directory, and can then filter by a last-login date range
 * read from the lastAuthenticated attribute and by direct membership in listed groups. It can also
 * order users through sortUsersByLastLogin, with never-logged-in users after the rest.
 * deactivateUsers reuses the active-user listing inside a transaction and applies the exclusion
 * and inactivity rules from settings. The user listing and counting methods catch failures, log
 * them and return what they have built so far, which is often an empty list or a partial count.
 */
package com.lanvirio.usermanagement.common.utils;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.lanvirio.usermanagement.common.UserManagementPluginCommonConstants;
import com.lanvirio.usermanagement.common.UserManagementPluginSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-call state beyond the injected services, so each call rebuilds its query and its
 * lists from scratch.
 */
public class CommonUserUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(CommonUserUtils.class);

	private UserManager userManager;
	/**
	 * Used only by deactivateUsers, whose whole pass runs inside one callback.
	 */
	private TransactionTemplate transactionTemplate;
	/**
	 * Source of every user search, attribute lookup, group membership check and user update in
	 * this class.
	 */
	private DirectoryManager directoryManager;
	/**
	 * Supplies the fallback login date range and the deactivation rules: day count,
	 * never-logged-in flag, and excluded users and groups.
	 */
	private UserManagementPluginSettings settings;
	/**
	 * Used only by getAllGroups.
	 */
	private CrowdService crowdService;

	public CommonUserUtils(UserManager userManager, TransactionTemplate transactionTemplate,
			DirectoryManager directoryManager, UserManagementPluginSettings settings, CrowdService crowdService) {
		this.userManager = userManager;
		this.transactionTemplate = transactionTemplate;
		this.directoryManager = directoryManager;
		this.settings = settings;
		this.crowdService = crowdService;
	}

	/*
	 * Get all users for paginated list if sortByLastlogin, it returns List in
	 * sorted order of their lastLogin date
	 * 
	 * @return List<UserTemplate>
	 */
	public List<UserTemplate> getAllUsers(String searchQuery, Boolean sortByLastLogin, Boolean foundDirectory,
			long directoryId, int startIndex) {

		LOGGER.debug("Fetching users with searchQuery=" + searchQuery + " :from Index=" + startIndex);
		List<UserTemplate> userListToReturn = new ArrayList<>();
		List<User> users = new ArrayList<>();

		// The query starts at 0 with no practical cap, so paging happens in memory. In this
		// overload startIndex plays no part beyond the log line.
		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.with(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
						Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
						Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
						Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery),
						Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)))
				.startingAt(0).returningAtMost(Integer.MAX_VALUE);

		LOGGER.debug("Search user Query=" + query);
		try {
			// Unboxing a null foundDirectory or sortByLastLogin throws inside the try, so the
			// method then returns an empty list.
			if (foundDirectory) {
				users.addAll(directoryManager.searchUsers(directoryId, query));
			} else {
				List<Directory> directories = directoryManager.findAllDirectories();
				// A name present in several directories comes back once per directory.
				for (Directory directory : directories) {
					LOGGER.debug("Directory=" + directory.getName());
					users.addAll(directoryManager.searchUsers(directory.getId(), query));
				}
			}
			List<User> sortedUserList = new ArrayList<>();
			List<User> usersWithoutLastLogin = new ArrayList<>();
			Map<Long, User> userMapWithLastLogin = new HashMap<>();
			Set<Map.Entry<Long, User>> userUnsortedSet;
			List<Map.Entry<Long, User>> userSortList;
			if (sortByLastLogin) {
				for (User user : users) {
					// A failed attribute read throws IllegalStateException, which leaves this loop
					// through the outer catch. Nothing has been added to userListToReturn yet, so
					// the result is empty.
					if (getLastLoginDate(user.getName(), user.getDirectoryId()) == null) {
						usersWithoutLastLogin.add(user);
					} else {
						userMapWithLastLogin.put(getLastLoginDate(user.getName(), user.getDirectoryId()).getTime(),
								user);
					}
				}
				userUnsortedSet = userMapWithLastLogin.entrySet();
				userSortList = new ArrayList<Map.Entry<Long, User>>(userUnsortedSet);
				// Sorting the keys ascending and then reversing puts the latest login first:
				// logins at 300, 100 and 200 ms end up as 300, 200, 100.
				Collections.sort(userSortList, Comparator.comparing(e -> e.getKey()));
				for (Map.Entry<Long, User> entry : userSortList) {
					sortedUserList.add(entry.getValue());
				}
				Collections.reverse(sortedUserList);
				// Never-logged-in users follow in the order the directories returned them.
				sortedUserList.addAll(usersWithoutLastLogin);
				for (User user : sortedUserList) {
					userListToReturn.add(new UserTemplate(user));
				}
			} else {
				for (User user : users) {
					userListToReturn.add(new UserTemplate(user));
				}
			}
		} catch (Exception e) {
			LOGGER.error("An error occurred while fetching all users ", e);
		}
		return userListToReturn;
	}

	/*
	 * getting displayed list for pagination
	 */
	public List<String> getSelectedDetailsForPagination(List<String> detailsList, Integer groupsPerPage,
			Integer startIndex, Integer endIndex) {
		List<String> selectedDetailsPagination = new ArrayList<>();
		// Three bounds apply at once: the page size, the inclusive endIndex and the list length.
		// With 25 entries, startIndex 20, groupsPerPage 10 and endIndex 29, entries 20 to 24 are
		// returned. Null Integer arguments throw when unboxed.
		for (int i = startIndex; i < startIndex + groupsPerPage && i <= endIndex && i < detailsList.size(); i++) {
			selectedDetailsPagination.add(detailsList.get(i));
		}
		// Sorting runs after slicing, so only the page itself is alphabetical; which entries land
		// on which page follows the order of detailsList.
		Collections.sort(selectedDetailsPagination);
		return selectedDetailsPagination;
	}

	/*
	 * condition: user filter is ALL Get all users for paginated list with a group
	 * list within a last login date range
	 * 
	 * @return List<UserTemplate>
	 */
	public List<UserTemplate> getAllUsersWithGroupsForAll(String searchQuery, Boolean sortByLastLogin,
			List<String> groupSearchList, Boolean foundDirectory, long directoryId, String startDate, String endDate,
			int startIndex) {
		LOGGER.debug("inside getAllUsersWithGroupsForAll with userFilter ALL");
		LOGGER.debug("Fetching users with searchQuery=" + searchQuery + " :from Index=" + startIndex);
		List<UserTemplate> userListToReturn = new ArrayList<>();
		List<User> userListToReturnNotNull = new ArrayList<>();
		List<User> users = new ArrayList<>();

		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.with(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
						Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
						Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
						Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery),
						Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)))
				.startingAt(0).returningAtMost(Integer.MAX_VALUE);

		LOGGER.debug("Search user Query=" + query);
		try {
			if (foundDirectory) {
				users.addAll(directoryManager.searchUsers(directoryId, query));
			} else {
				List<Directory> directories = directoryManager.findAllDirectories();
				for (Directory directory : directories) {
					LOGGER.debug("Directory=" + directory.getName());
					users.addAll(directoryManager.searchUsers(directory.getId(), query));
				}
			}
			// Only when both dates are blank, which includes whitespace-only text, are the saved
			// settings used. If one date is blank and the other filled, parse throws and the
			// method returns an empty list.
			if (StringUtils.isBlank(startDate) && StringUtils.isBlank(endDate)) {
				startDate = settings.getStart_date_lastLoginTime();
				endDate = settings.getEnd_date_lastLoginTime();
			}
			LOGGER.debug("start date: " + startDate + " end date: " + endDate);
			List<User> usersWithoutLastLogin = new ArrayList<>();
			Map<Long, User> userMapWithLastLogin = new HashMap<>();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			// Each date parses to midnight at the start of that day in the default time zone; text
			// that is not yyyy-MM-dd throws ParseException into the outer catch.
			Date start_Date = formatter.parse(startDate);
			Date end_Date = formatter.parse(endDate);
			// Users with no login skip the date range and are always kept, while users whose login
			// falls outside the range are dropped.
			for (User user : users) {
				Date lastLoginDate = getLastLoginDate(user.getName(), user.getDirectoryId());
				if (lastLoginDate == null) {
					usersWithoutLastLogin.add(user);
				} else {
					try {
						// Compares epoch milliseconds, with both ends inclusive. The upper bound
						// is the end date's midnight plus ONE_DAY_TIME_IN_MILLISECOND.
						if (lastLoginDate.getTime() >= start_Date.getTime()
								&& lastLoginDate.getTime() <= (end_Date.getTime() + UserManagementPluginCommonConstants.ONE_DAY_TIME_IN_MILLISECOND)) {
							userListToReturnNotNull.add(user);
							userMapWithLastLogin.put(getLastLoginDate(user.getName(), user.getDirectoryId()).getTime(),
									user);
						}
					} catch (Exception e) {
						LOGGER.error("Error in Login Date" + e.getMessage());
					}
				}
			}
			List<UserTemplate> userSortedList = new ArrayList<UserTemplate>();
			// Membership is checked after sorting, so the filtered result keeps the latest login
			// first and never-logged-in users last. An empty groupSearchList yields no users on
			// either path.
			if (sortByLastLogin) {
				userSortedList = sortUsersByLastLogin(userMapWithLastLogin, usersWithoutLastLogin);
				for (UserTemplate user : userSortedList) {
					// A user who is a direct member of several listed groups is added once, at the
					// first matching group.
					for (String group : groupSearchList) {
						if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)) {
							userListToReturn.add(user);
							break;
						}
					}
				}
			} else {
				// Without sorting, in-range users come first in search order and never-logged-in
				// users after them. Each user is kept only as a direct member of some listed
				// group.
				for (User user : userListToReturnNotNull) {
					for (String group : groupSearchList) {
						if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)) {
							userListToReturn.add(new UserTemplate(user));
							break;
						}
					}
				}
				for (User user : usersWithoutLastLogin) {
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

	/*
	 * condition: user filter is All Get total results for pagination
	 * 
	 * @return int
	 */
	public int getTotalSearchResults(String searchQuery) {
		int totalUserCount = 0;

		// Always searches every directory, whereas the listing methods can be limited to one; the
		// total is the sum of each directory's result size.
		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.with(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
						Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
						Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
						Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery),
						Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)))
				.startingAt(0).returningAtMost(Integer.MAX_VALUE);

		try {
			List<Directory> directories = directoryManager.findAllDirectories();
			for (Directory directory : directories) {
				LOGGER.debug("Directory=" + directory.getName());
				totalUserCount += directoryManager.searchUsers(directory.getId(), query).size();
			}
		} catch (Exception e) {
			// A failure partway returns the sum of the directories already counted.
			LOGGER.error("An error occurred while getting total user count=", e);
		}
		return totalUserCount;
	}

	/*
	 * Get the number of users that are direct members of the given group in the
	 * given directory
	 * 
	 * @return int
	 */
	public int getUserInGroupCount(String groupName, long directoryId) {
		int totalUserCount = 0;
		// The whitespace dates make getAllUsersWithGroupsForAll fall back to the settings' login
		// range. The count therefore covers group members whose last login lies in that range,
		// plus members who never logged in.
		List<UserTemplate> usersInGroup = getAllUsersWithGroupsForAll("", false,
				new ArrayList<String>(Arrays.asList(groupName)), true, directoryId, " ", " ", 0);

		try {
			totalUserCount = usersInGroup.size();
		} catch (Exception e) {
			LOGGER.error("An error occurred while getting total user count=", e);
		}
		return totalUserCount;
	}

	/*
	 * get time of last user login
	 * 
	 * @return date
	 */
	public Date getLastLoginDate(String userName, long directoryId) {
		String lastLoginTime = null;
		try {
			UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directoryId,
					userName);
			// The attribute holds epoch milliseconds as text; for example "1000" becomes a Date
			// one second after the epoch.
			lastLoginTime = userWithAttributes.getValue("lastAuthenticated");
		} catch (Exception e) {
			LOGGER.error("An error occurred while fetching last login time", e);
			throw new IllegalStateException("Last login time of " + userName + " could not be read", e);
		}
		// A missing attribute yields null, and callers treat null as never logged in. A failed
		// lookup throws instead, so that it is never taken for no login.
		if (lastLoginTime == null) {
			return null;
		}
		// parseLong runs outside the try, so a non-numeric value reaches the caller as
		// NumberFormatException rather than IllegalStateException.
		return new Date(Long.parseLong(lastLoginTime));
	}

	/*
	 * Deactivates active users who have not logged in for more than the configured
	 * number of days, skipping admins and excluded users or groups
	 */
	public void deactivateUsers() {
		// The callback catches its own exceptions and returns null, so a failure never propagates
		// out of execute.
		transactionTemplate.execute(new TransactionCallback() {
			@Override
			public Object doInTransaction() {
				try {
					LOGGER.debug("Deactivating users:" + directoryManager);
					Date currentDate = new Date();
					// Selects active users from all directories with an empty search text, no date
					// limit and offset 0, so the whole active set is checked.
					List<UserTemplate> users = getAllUsers("", false, false, 0, 0, true, false, "", "");
					List<String> excludeUsers = settings.getExcludeUsersList();
					LOGGER.debug("Active users=" + users.size());
					Date loginDate;
					for (UserTemplate user : users) {
						// The login date is read before the exclusion checks. A failed lookup for
						// any user, excluded or not, therefore ends the pass through the catch
						// below, and users already updated keep their change.
						loginDate = getLastLoginDate(user.getName(), user.getDirectoryId());
						// Direct members of crowd-administrators, names in the exclude list
						// (exact, case-sensitive match) and members of an excluded group are never
						// deactivated.
						if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(),
								"crowd-administrators") || excludeUsers.contains(user.getName())
								|| isUserInExcludeGroups(user)) {
							LOGGER.debug(
									"Skipping deactivation for user " + user.getName() + ". Reason: Admin user or in exclude user list");
							continue;
						}
						// A user with no login is deactivated only when the never-logged-in
						// setting is on; otherwise that user stays active, because the next branch
						// needs a date.
						if (settings.getAutoDeactivateNeverLoggedInUser() && loginDate == null) {
							LOGGER.debug("Deactivating user=" + user.getName());
							user.setActive(false);
							directoryManager.updateUser(user.getDirectoryId(), user);
						} else if (loginDate != null && currentDate.getTime() - loginDate.getTime() > settings
								.getNumberOfDays() * 3600L * 1000L * 24L) {
							// Reached when the idle time strictly exceeds numberOfDays times
							// 86,400,000 ms, computed in long arithmetic. With 90 days the limit
							// is 7,776,000,000 ms, so a login exactly that long ago is kept.
							LOGGER.debug("Deactivating user=" + user.getName());
							// The UserTemplate with active set to false is written back to the
							// user's own directory by updateUser.
							user.setActive(false);
							directoryManager.updateUser(user.getDirectoryId(), user);
						}
					}
				} catch (Exception e) {
					LOGGER.error("In catch:An error occurred while deactivating user", e);
					e.printStackTrace();
				}
				return null;
			}
		});
	}

	private boolean isUserInExcludeGroups(UserTemplate user) {
		// Returns true at the first excluded group the user directly belongs to, and false for an
		// empty list.
		List<String> excludeGroupList = settings.getExcludeGroupsList();
		try {
			// A null list also counts as excluded, because the loop's exception lands in the catch
			// below.
			for (String group : excludeGroupList) {
				if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)) {
					LOGGER.debug("User " + user.getName() + " is a member of the Excluded Group " + group);
					return true;
				}
			}
		} catch (Exception e) {
			LOGGER.debug("An error occurred in fetching user groups");
			// A failed check keeps the user out of deactivation.
			return true;
		}
		return false;
	}

	/*
	 * getting all group list
	 * 
	 * @return List<String>
	 */
	public List<String> getAllGroups(String groupSearchKeyword) {
		// startingWith("") puts no limit on names and ALL_RESULTS lifts the size cap, so every
		// group is fetched and filtering happens in memory.
		EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
				.with(Restriction.on(GroupTermKeys.NAME).startingWith("")).returningAtMost(EntityQuery.ALL_RESULTS);
		List<String> existingGroups = new ArrayList<>();
		Iterable<Group> groups = crowdService.search(query);
		Iterator<Group> iterator = groups.iterator();
		while (iterator.hasNext()) {
			Group groupObject = iterator.next();
			// Matching ignores case and trims the keyword, so " Dev " matches "developers". An
			// empty keyword keeps every group, and a null one throws from trim without being
			// caught.
			if (StringUtils.containsIgnoreCase(groupObject.getName(), groupSearchKeyword.trim())) {
				// The stored name is trimmed as well, and groups keep the order returned by the
				// search.
				existingGroups.add(groupObject.getName().trim());
			}
		}
		return existingGroups;
	}

	/*
	 * Get total results for pagination condition: active or inactive users
	 */
	public int getTotalSearchResults(String searchQuery, Boolean isActive) {
		int totalUserCount = 0;

		// Same text match as the listing methods, combined by allOf with an exact match on the
		// active flag, so only users in the requested state are counted, across every directory.
		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.with(Combine.allOf(
						Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
								Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
								Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
								Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery),
								Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)),
						Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(isActive)))
				.startingAt(0).returningAtMost(Integer.MAX_VALUE);

		try {

			List<Directory> directories = directoryManager.findAllDirectories();
			for (Directory directory : directories) {
				LOGGER.debug("Directory=" + directory.getName());
				totalUserCount += directoryManager.searchUsers(directory.getId(), query).size();
			}
		} catch (Exception e) {
			LOGGER.error("An error occurred while getting total user count=", e);
		}
		return totalUserCount;
	}

	/*
	 * Get all users for paginated list within a last login date range
	 * condition: user filter is All
	 * 
	 * @return List<UserTemplate>
	 */
	public List<UserTemplate> getAllUsersWithAllUserCase(String searchQuery, Boolean sortByLastLogin,
			Boolean foundDirectory, long directoryId, String startDate, String endDate, int startIndex) {
		// Unlike getAllUsersWithGroupsForAll, blank dates are not replaced from settings. Both
		// must be valid yyyy-MM-dd text, or parse throws and an empty list is returned.
		LOGGER.debug("inside getAllUsersWithUserCase with userfilter all");
		LOGGER.debug("Fetching users with searchQuery=" + searchQuery + " :from Index=" + startIndex);
		List<UserTemplate> userListToReturn = new ArrayList<>();
		List<User> userListToReturnNotNull = new ArrayList<>();
		List<User> users = new ArrayList<>();

		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.with(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
						Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
						Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
						Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery),
						Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)))
				.startingAt(0).returningAtMost(Integer.MAX_VALUE);
		LOGGER.debug("Search user Query=" + query);
		try {

			if (foundDirectory) {
				users.addAll(directoryManager.searchUsers(directoryId, query));
			} else {
				List<Directory> directories = directoryManager.findAllDirectories();
				for (Directory directory : directories) {
					users.addAll(directoryManager.searchUsers(directory.getId(), query));
				}
			}

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date start_Date = formatter.parse(startDate);
			Date end_Date = formatter.parse(endDate);
			List<User> usersWithoutLastLogin = new ArrayList<>();
			Map<Long, User> userMapWithLastLogin = new HashMap<>();
			for (User user : users) {
				Date lastLoginDate = getLastLoginDate(user.getName(), user.getDirectoryId());
				if (lastLoginDate == null) {
					usersWithoutLastLogin.add(user);
				} else {
					try {
						if ((lastLoginDate.getTime() >= start_Date.getTime())
								&& (lastLoginDate.getTime() <= end_Date.getTime() + UserManagementPluginCommonConstants.ONE_DAY_TIME_IN_MILLISECOND)) {
							userListToReturnNotNull.add(user);
							userMapWithLastLogin.put(getLastLoginDate(user.getName(), user.getDirectoryId()).getTime(),
									user);
						}
					} catch (Exception e) {
						LOGGER.error("Error in Login Date" + e.getMessage());
					}
				}
			}
			// sortByLastLogin=true, then the array is sorted in descending order according
			// to their value(last login date)
			if (BooleanUtils.toBoolean(sortByLastLogin)) {
				// The sorted result is built from the map, so it holds the in-range users ordered
				// by login plus every never-logged-in user.
				userListToReturn = sortUsersByLastLogin(userMapWithLastLogin, usersWithoutLastLogin);
				return userListToReturn;
			}
			// Without sorting, in-range users come in search order, followed by never-logged-in
			// users.
			for (User user : userListToReturnNotNull) {
				userListToReturn.add(new UserTemplate(user));
			}
			for (User user : usersWithoutLastLogin) {
				userListToReturn.add(new UserTemplate(user));
			}
		} catch (Exception e) {
			LOGGER.error("An error occurred while fetching all users ", e);
		}
		return userListToReturn;
	}

	/*
	 * sort users by last login time
	 * 
	 * @return List<UserTemplate>
	 */
	public List<UserTemplate> sortUsersByLastLogin(Map<Long, User> userListWithLastLogin,
			List<User> usersWithoutLastLogin) {
		List<UserTemplate> userListToReturn = new ArrayList<>();
		// Entries come from a map keyed by login time in epoch milliseconds, so the input holds at
		// most one user per time value.
		List<Map.Entry<Long, User>> sortedList = new ArrayList<Map.Entry<Long, User>>(userListWithLastLogin.entrySet());
		Collections.sort(sortedList, Comparator.comparing(e -> e.getKey()));
		for (Map.Entry<Long, User> entry : sortedList) {
			userListToReturn.add(new UserTemplate(entry.getValue()));
		}
		// Reversing the ascending order puts the latest login first. Users without a login are
		// appended afterwards, in list order, so they are never reversed.
		Collections.reverse(userListToReturn);
		for (User user : usersWithoutLastLogin) {
			userListToReturn.add(new UserTemplate(user));
		}
		return userListToReturn;
	}

	/*
	 * Get all users for paginated list with a date limit(limit parameter)
	 * conditions: user filter is active or inactive
	 * 
	 * @return List<UserTemplate>
	 */
	public List<UserTemplate> getAllUsers(String searchQuery, Boolean sortByLastLogin, Boolean foundDirectory,
			long directoryId, int startIndex, Boolean isActive, Boolean limit, String startDate, String endDate) {
		LOGGER.debug("inside getAllUser with case: active/inactive");
		LOGGER.debug("Fetching users with searchQuery=" + searchQuery + " :from Index=" + startIndex);
		List<UserTemplate> userListToReturn = new ArrayList<>();
		List<UserTemplate> userListToReturnNotNull = new ArrayList<>();
		List<User> users = new ArrayList<>();

		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.with(Combine.allOf(
						Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
								Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
								Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
								Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery),
								Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)),
						Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(isActive)))
				.startingAt(0).returningAtMost(Integer.MAX_VALUE);

		LOGGER.debug("Search user Query=" + query);
		try {
			if (foundDirectory) {
				users.addAll(directoryManager.searchUsers(directoryId, query));
			} else {
				List<Directory> directories = directoryManager.findAllDirectories();
				for (Directory directory : directories) {
					LOGGER.debug("Directory = " + directory.getName());
					users.addAll(directoryManager.searchUsers(directory.getId(), query));
				}
			}
			List<User> usersWithoutLastLogin = new ArrayList<>();
			Map<Long, User> userMapWithLastLogin = new HashMap<>();
			// With limit true, startIndex is ignored and both dates must parse. With limit false,
			// no date filter or sort is applied even if sortByLastLogin is true.
			if (limit) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				Date start_Date = formatter.parse(startDate);
				Date end_Date = formatter.parse(endDate);

				for (User user : users) {
					Date lastLoginDate = getLastLoginDate(user.getName(), user.getDirectoryId());
					if (lastLoginDate == null) {
						usersWithoutLastLogin.add(user);
					} else {
						try {

							if ((lastLoginDate.getTime() >= start_Date.getTime())
									&& (lastLoginDate.getTime() <= end_Date.getTime() + UserManagementPluginCommonConstants.ONE_DAY_TIME_IN_MILLISECOND)) {
								userListToReturnNotNull.add(new UserTemplate(user));
								userMapWithLastLogin
										.put(getLastLoginDate(user.getName(), user.getDirectoryId()).getTime(), user);
							}
						} catch (Exception e) {
							LOGGER.error("Error in Login Date" + e.getMessage());
						}
					}
				}

				if (BooleanUtils.toBoolean(sortByLastLogin)) {
					userListToReturn = sortUsersByLastLogin(userMapWithLastLogin, usersWithoutLastLogin);
					return userListToReturn;
				}

				for (User user : userListToReturnNotNull) {
					userListToReturn.add(new UserTemplate(user));
				}
				for (User user : usersWithoutLastLogin) {
					userListToReturn.add(new UserTemplate(user));
				}
			} else {
				// subList needs 0 <= startIndex <= users.size(). With 10 users and startIndex 12
				// it throws, the catch logs it and the list comes back empty.
				for (User user : users.subList(startIndex, users.size())) {
					userListToReturn.add(new UserTemplate(user));
				}
			}
		} catch (Exception e) {
			LOGGER.error("An error occurred while fetching all users ", e);
		}
		return userListToReturn;
	}

	/*
	 * Get all users for paginated list with a group list with date limit(limit
	 * parameter) condition: user filter is active or inactive
	 * 
	 * @return List<UserTemplate>
	 */
	public List<UserTemplate> getAllUsersWithGroups(String searchQuery, Boolean sortByLastLogin,
			List<String> groupSearchList, Boolean foundDirectory, long directoryId, int startIndex, Boolean isActive,
			Boolean limit, String startDate, String endDate) {
		LOGGER.debug("inside getAllUsersWithGroups with active/inactive case");
		LOGGER.debug("Fetching users with searchQuery=" + searchQuery + " :from Index=" + startIndex);
		List<UserTemplate> userListToReturn = new ArrayList<>();
		List<UserTemplate> userListToReturnNotNull = new ArrayList<>();
		List<User> users = new ArrayList<>();

		// Same active-flag query as the active/inactive getAllUsers, with a direct-membership
		// check against groupSearchList added on every path.
		EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
				.with(Combine.allOf(
						Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
								Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
								Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
								Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery),
								Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)),
						Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(isActive)))
				.startingAt(0).returningAtMost(Integer.MAX_VALUE);

		try {
			if (foundDirectory) {
				users.addAll(directoryManager.searchUsers(directoryId, query));
			} else {
				List<Directory> directories = directoryManager.findAllDirectories();
				for (Directory directory : directories) {
					users.addAll(directoryManager.searchUsers(directory.getId(), query));
				}
			}
			if (limit) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				Date start_Date = formatter.parse(startDate);
				Date end_Date = formatter.parse(endDate);
				List<User> usersWithoutLastLogin = new ArrayList<>();
				Map<Long, User> userMapWithLastLogin = new HashMap<>();
				for (User user : users) {
					Date lastLoginDate = getLastLoginDate(user.getName(), user.getDirectoryId());
					if (lastLoginDate == null) {
						usersWithoutLastLogin.add(user);
					} else {
						try {

							if ((lastLoginDate.getTime() >= start_Date.getTime())
									&& (lastLoginDate.getTime() <= end_Date.getTime() + UserManagementPluginCommonConstants.ONE_DAY_TIME_IN_MILLISECOND)) {
								userListToReturnNotNull.add(new UserTemplate(user));
								userMapWithLastLogin
										.put(getLastLoginDate(user.getName(), user.getDirectoryId()).getTime(), user);
							}
						} catch (Exception e) {
							LOGGER.error("Error in Login Date" + e.getMessage());
						}
					}
				}
				List<UserTemplate> userSortedList = new ArrayList<UserTemplate>();
				if (BooleanUtils.toBoolean(sortByLastLogin)) {
					userSortedList = sortUsersByLastLogin(userMapWithLastLogin, usersWithoutLastLogin);
					// The early return keeps the sorted order: latest login first, then
					// never-logged-in users, each kept only if they belong to a listed group.
					for (UserTemplate user : userSortedList) {
						for (String group : groupSearchList) {
							if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(),
									group)) {
								userListToReturn.add(user);
								break;
							}
						}
					}
					return userListToReturn;
				}

				for (User user : userListToReturnNotNull) {
					for (String group : groupSearchList) {
						if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)) {
							userListToReturn.add(new UserTemplate(user));
							break;
						}
					}
				}
				for (User user : usersWithoutLastLogin) {
					for (String group : groupSearchList) {
						if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)) {
							userListToReturn.add(new UserTemplate(user));
							break;
						}
					}
				}
			} else {
				// The offset is applied before the group check, so it counts all matching users,
				// not only group members. With startIndex 5, the first five search results are
				// dropped whether or not they belong to a listed group.
				for (User user : users.subList(startIndex, users.size())) {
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
}
