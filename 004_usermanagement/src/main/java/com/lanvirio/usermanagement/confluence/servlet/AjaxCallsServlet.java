/*
 * Serves admin-only AJAX GET requests for a Confluence user-management app, picking the work from
 * the "action" request parameter. doGet runs its gates in a fixed order: the app license must
 * allow more than zero users, the caller must be a system or Confluence administrator, and any
 * action outside READ_ONLY_ACTIONS must carry a valid XSRF token. Only then does it dispatch to a
 * handler. Handlers activate, deactivate or delete users, change group memberships, create or
 * delete groups in the internal directory, list groups or directories, update plugin settings,
 * clear audit logs, or stream the Confluence log file. Handlers answer through the utility's
 * sendSuccessFullResponse and sendErrorResponse and record changes with storeAuditLogs.
 */
package com.lanvirio.usermanagement.confluence.servlet;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates getters and setters for the instance fields; it skips the static logger. All
 * collaborators come in through the constructor.
 */
@ConfluenceComponent
@Getter
@Setter
public class AjaxCallsServlet extends HttpServlet {

	private static Logger LOGGER = LoggerFactory.getLogger(AjaxCallsServlet.class);

	// The actions that only read; every other action changes users, groups or settings and needs the page's XSRF token.
	private static final List<String> READ_ONLY_ACTIONS = Arrays.asList("CheckEvalLicense", "fetchGroups", "fetchDirectory", "downloadJiraLogs");

	private UserAccessor userAccessor;

	private LoginManager loginManager;

	private ConfluenceUserManagementUtility userManagementUtility;

	private UserManagementPluginSettings settings;

	/**
	 * Used for lookups by name, membership checks and group searches across directories; writes go
	 * through directoryManager, which needs an explicit directory id.
	 */
	private CrowdService crowdService;

	private UserManagementPluginHandler userManagementPluginHandler;

	private PermissionManager permissionManager;

	private BootstrapManager bootstrapManager;

	/**
	 * Performs the actual add, remove and update calls, always against a given directory id:
	 * either the internal directory or the directory the user belongs to.
	 */
	private DirectoryManager directoryManager;

	public AjaxCallsServlet(UserAccessor userAccessor, LoginManager loginManager, UserManagementPluginSettings settings, ConfluenceUserManagementUtility confluenceUserManagement,
							CrowdService crowdService, UserManagementPluginHandler userManagementPluginHandler, PermissionManager permissionManager, BootstrapManager bootstrapManager, DirectoryManager directoryManager) {
		this.userAccessor = userAccessor;
		this.loginManager = loginManager;
		this.settings = settings;
		this.userManagementUtility = confluenceUserManagement;
		this.userManagementPluginHandler = userManagementPluginHandler;
		this.crowdService = crowdService;
		this.permissionManager = permissionManager;
		this.bootstrapManager = bootstrapManager;
		this.directoryManager = directoryManager;


	}

	/**
	 * Every action, including the ones that change data, arrives as a GET. The checks run before
	 * the switch, so an unlicensed or non-admin caller never reaches any handler.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String action = req.getParameter("action");
		LOGGER.debug("inside Ajax Call Servlet ");
		// The license check comes first, before the caller is identified, so with zero licensed
		// users every request gets 403 "Error_User_License", even from an admin.
		if (userManagementUtility.getMaxUsers() == 0) {
			LOGGER.debug("No license found for app. Bulk Delete Users will not work unless app license is applied.");
			userManagementUtility.sendErrorResponse("Error_User_License", HttpServletResponse.SC_FORBIDDEN, resp);
			return;
		}

		// The thread-local user is null for an anonymous request; isAdmin then stays false and the
		// request ends in the 401 branch.
		ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
		Boolean isAdmin = Boolean.FALSE;
		if (confluenceUser != null) {
			isAdmin = permissionManager.isSystemAdministrator(confluenceUser) || permissionManager.isConfluenceAdministrator(confluenceUser);
		}
		LOGGER.debug("AjaxCallsServlet confluence user = " + (confluenceUser != null ? confluenceUser.getName() : null) + " has admin permission  = "
				+ isAdmin);
		if (confluenceUser != null && isAdmin) {
			// The token is read from the "atl_token" parameter and validated against the request.
			// The read-only actions skip this check so the page can query without a token.
			if (!READ_ONLY_ACTIONS.contains(action) && !new SimpleXsrfTokenGenerator().validateToken(req, req.getParameter("atl_token"))) {
				LOGGER.error("Invalid XSRF token for action " + action);
				userManagementUtility.sendErrorResponse("Error_XSRF_Token", HttpServletResponse.SC_FORBIDDEN, resp);
				return;
			}
			// Each matched case returns on its own, so control falls past the switch only for an
			// unknown action string.
			switch (action) {
				// An evaluation license that is still valid gives 403 "Error_User_eval_License".
				// An invalid one gives 403 "Evaluation_license_Expired". Otherwise the case
				// returns without writing a body.
				case "CheckEvalLicense":
					if (userManagementUtility.isEvaluationLicense() && userManagementUtility.isValidEvaluationLicense()) {
						LOGGER.error("Evaluation license found for app. Operations will be allowed for only 50 users");
						userManagementUtility.sendErrorResponse("Error_User_eval_License", HttpServletResponse.SC_FORBIDDEN, resp);
						return;
					}
					if (!userManagementUtility.isValidEvaluationLicense()) {
						LOGGER.error("Evaluation license Expired.");
						userManagementUtility.sendErrorResponse("Evaluation_license_Expired", HttpServletResponse.SC_FORBIDDEN, resp);
						return;
					}
					return;
				case "BulkDeleteSelectedUser":
					deleteSelectedUsers(req, resp);
					return;
				case "BulkActivateSelectedUser":
					activateSelectedUsers(req, resp);
					return;
				case "BulkDeactivateSelectedUser":
					deactivateSelectedUsers(req, resp);
					return;
				case "fetchGroups":
					fetchGroups(req, resp);
					return;
				case "fetchDirectory":
					fetchDirectories(req, resp);
					return;
				// "groupsToRemove" is split on commas without trimming each part, so "a, b" yields
				// "a" and " b". The list is copied into an ArrayList so the utility gets a mutable
				// list rather than the fixed-size Arrays.asList view. The utility receives the
				// response and writes the outcome itself.
				case "removeUserFromGroups": {
					String username = req.getParameter("username").trim();
					String GroupsList = req.getParameter("groupsToRemove").trim();

					List<String> groupsToRemove = new ArrayList<>(Arrays.asList(GroupsList.split(",")));


					userManagementUtility.removeGroupFromExternalDirectoryUser(username, false, groupsToRemove, resp, userManagementUtility.getCurrentIpAddress(req));
					return;
				}
				case "assignGroupsToUser":
					assignGroupsToUser(req, resp);
					return;
				case "ChangeGroupManagementSelectedAction":
					changeGroupManagementSelectedAction(req, resp);
					return;
				case "ChangeGroupManagementCreationSelectedAction":
					ChangeGroupManagementCreationSelectedAction(req, resp);
					return;
				case "BulkCreationGroup":
					BulkCreationGroup(req, resp);
					return;
				case "BulkDeletionGroup":
					BulkDeletionGroup(req, resp);
					return;
				case "clearAuditLogs":
					clearAuditLogs(req, resp);
					return;
				case "downloadJiraLogs":
					downloadConfluenceLogs(req, resp);
					return;
				case "changeSortLastLoginButton":
					changeSortLastLoginButton(req, resp);
					return;
			}
			// Reached only when no case matched, for example action "foo", which gets 405 with a
			// plain message.
			resp.setContentType("application/json");
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,"The requested method is not allowed. Choose valid Method");
		} else {
			LOGGER.debug("You do not have administrator privilege to perform the Operation. ");
			userManagementUtility.sendErrorResponse("Error_Admin_Privilege", HttpServletResponse.SC_UNAUTHORIZED, resp);
		}
	}

	/**
	 * Looks for a direct subfolder named exactly "logs" in the local home, then for a file named
	 * exactly "atlassian-confluence.log" inside it. The file is copied byte for byte to the
	 * response as a plain-text attachment.
	 */
	private void downloadConfluenceLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			File confluenceHomeFolder = bootstrapManager.getLocalHome();
			File confluenceLogFolder = null;
			File confluenceLogFile = null;
			for (File f :confluenceHomeFolder.listFiles() ){
				if(f.isDirectory() && StringUtils.equals(f.getName(), "logs")){
					confluenceLogFolder = f;
					break;
				}
			}
			for (File f: confluenceLogFolder.listFiles()){
				if (f.isFile() && StringUtils.equals(f.getName(),"atlassian-confluence.log")){
					confluenceLogFile = f;
					break;
				}
			}
			// Headers are set only after both lookups succeed, just before the stream is written,
			// since they must go out before any body bytes.
			resp.setHeader("Content-Disposition", "attachment; filename=\"atlassian-confluence.log\"");
			resp.setHeader("Cache-Control", "max-age=0");
			resp.setHeader("Pragma", "");
			resp.setContentType("text/plain");
			FileUtils.copyFile(confluenceLogFile, resp.getOutputStream());

		}catch (Exception e){

		}

	}
	/**
	 * BooleanUtils.toBoolean maps "true", "on", "yes", "y" and "t" (any case) to true and
	 * everything else, including a missing parameter, to false. No response body is written.
	 */
	private void changeSortLastLoginButton(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {


			String selectedAction = req.getParameter("selectedAction");

			settings.setSortByLastLogin(BooleanUtils.toBoolean(selectedAction));

		} catch (Exception e) {
			LOGGER.error("Error while updating Sort By Last Login "+e.getMessage());

		}
	}

	/**
	 * Replaces the stored audit log list with an empty one rather than removing entries one by
	 * one. No response body is written.
	 */
	private void clearAuditLogs(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			settings.setAuditLogs(new ArrayList<>());
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Each name from the converted "groupsToDelete" list is handled on its own. A failure on one
	 * group is logged and the loop moves on to the next. Removal always targets the internal
	 * directory, looked up again on each pass.
	 */
	private void BulkDeletionGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {


		try {
			String groupsToDelete = request.getParameter("groupsToDelete");
			ArrayList<String> groupToDeleteList = settings.convertSelect2StringToList(groupsToDelete);

			ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
			String ip = userManagementUtility.getCurrentIpAddress(request);


			for (String groupsName : groupToDeleteList) {
				// The match is exact and case-sensitive. The protected group gets an "Error Logs"
				// audit entry and a 405 response, and the loop continues with the remaining names.
				if (groupsName.equals("confluence-administrators")) {
					LOGGER.debug("Cant Delete Group with administrator access : ");
					userManagementPluginHandler.storeAuditLogs(confluenceUser.getName(), ip, "Group Deleted", " Can not delete group with administrator access :" + groupsName, "Error Logs");

					userManagementUtility.sendErrorResponse("Error_User_Is_Admin", 405, response);
					continue;


				}
				Directory internalDir = userManagementUtility.getInternalDirectory();
				if (internalDir != null) {
					LOGGER.debug("Deleting Group :" + groupsName);
					try {
						directoryManager.removeGroup(internalDir.getId(), groupsName);
						userManagementPluginHandler.storeAuditLogs(confluenceUser.getName(), ip, "Group Deleted", "Deleting group :" + groupsName, "Successful Logs");
					} catch (Exception e) {
						LOGGER.error("Failed to delete group: " + groupsName + ", due to: " + e);
					}

				} else {
					LOGGER.error("Internal directory not found. Unable to remove the groups.");
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}


	}

	/**
	 * "groupsToAdd" is split on ";", and StringUtils.split drops empty tokens. For "dev; qa;;ops"
	 * with "dev" already present, the tokens are "dev", " qa" and "ops". The existence check trims
	 * each name, so the reply is groupsAlreadyExist "dev," and groupsCreated " qa,ops,", because
	 * the untrimmed token is appended there. The new groups themselves are created under the
	 * trimmed names.
	 */
	private void BulkCreationGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {

		try {
			String groupsToAdd = request.getParameter("groupsToAdd");

			String[] groupNames = org.apache.commons.lang3.StringUtils.split(groupsToAdd.trim(), ";");

			String groupsAlreadyExist = "";
			StringBuilder groupsCreated = new StringBuilder("");
			ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
			String ip = userManagementUtility.getCurrentIpAddress(request);
			Directory internalDir = userManagementUtility.getInternalDirectory();


			// When there is no internal directory, nothing is created and both lists stay empty,
			// yet the success response below is still sent.
			if (internalDir != null) {
				for (String groupsName : groupNames) {
					if (!groupsName.trim().isEmpty()) {

						// getGroup searches every directory, so a same-named group in an external
						// directory also counts as existing and is reported under the name Crowd
						// stores.
						if (crowdService.getGroup(groupsName.trim()) == null) {

							LOGGER.debug("Creating new Group with name : " + groupsName);
							GroupTemplate groupTemplate = new GroupTemplate(groupsName.trim(), internalDir.getId());
							try {
								directoryManager.addGroup(internalDir.getId(), groupTemplate);
								groupsCreated.append(groupsName).append(",");
								userManagementPluginHandler.storeAuditLogs(confluenceUser.getName(), ip, "Group Created", "Creating group :" + groupsName, "Successful Logs");
							} catch (Exception e) {
								LOGGER.error("Unable to add group '" + groupTemplate.getName() + "' in directory '" + internalDir.getName() + "'. Cause: " + e);
							}
						} else {
							groupsAlreadyExist = groupsAlreadyExist + crowdService.getGroup(groupsName.trim()).getName() + ",";

						}
					}
				}
			}
			JSONObject data = new JSONObject();
			data.put("groupsAlreadyExist", groupsAlreadyExist);
			data.put("groupsCreated", groupsCreated);
			userManagementUtility.sendSuccessFullResponse(data.toString(), response);


		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Stores the raw "CreationSelectedAction" string, null if the parameter is absent, and answers
	 * "Success". Any exception gives a 500 "Error".
	 */
	private void ChangeGroupManagementCreationSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {


			String CreationSelectedAction = request.getParameter("CreationSelectedAction");

			settings.setCreationSelection(CreationSelectedAction);
			userManagementUtility.sendSuccessFullResponse("Success", response);


		} catch (Exception e) {
			e.printStackTrace();
			userManagementUtility.sendErrorResponse("Error", 500, response);

		}
	}

	/**
	 * Same pattern as the creation setting, but for "selectedAction": the raw value is stored and
	 * the reply is "Success", or 500 "Error" on any exception.
	 */
	private void changeGroupManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String selectedAction = request.getParameter("selectedAction");

			settings.setUserManagementSelectedAction(selectedAction);
			userManagementUtility.sendSuccessFullResponse("Success", response);
		} catch (Exception e) {
			e.printStackTrace();
			userManagementUtility.sendErrorResponse("Error", 500, response);

		}


	}

	/**
	 * A blank "groupsToAdd" skips the call entirely. On success no response body is written here,
	 * since AddUserInGroup does not receive the response. A missing parameter throws on trim and
	 * ends in 500 "Error".
	 */
	private void assignGroupsToUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String username = request.getParameter("username").trim();
			String GroupsList = request.getParameter("groupsToAdd").trim();
			String ip = userManagementUtility.getCurrentIpAddress(request);

			if (!GroupsList.isEmpty()) {
				AddUserInGroup(GroupsList, username, ip);
			}
			LOGGER.debug("Added User in Groups Successfully : " + username);

		} catch (Exception e) {
			e.printStackTrace();
			userManagementUtility.sendErrorResponse("Error", 500, response);

		}
	}

	/**
	 * Returns at most 10 matching group names as {"results":[{"id":name,"text":name}, ...]}, with
	 * the name serving as both id and label. JSON or IO errors are only logged.
	 */
	private void fetchGroups(HttpServletRequest req, HttpServletResponse resp) {
		try {
			String search =  StringUtils.trim(req.getParameter("search"));

			List<String> groups = retrieveGroups(search, 10);
			JSONObject data = new JSONObject();
			JSONArray resultArray = new JSONArray();

			for (String groupName : groups) {
				Map<String, Object> groupResultsMap = new HashMap<>();
				groupResultsMap.put("id", groupName);
				groupResultsMap.put("text", groupName);

				resultArray.put(groupResultsMap);
			}

			data.put("results", resultArray);

			userManagementUtility.sendSuccessFullResponse(data.toString(), resp);

		} catch (JSONException | IOException e) {
			LOGGER.error("An error occurred while fetching groups ", e);
		}
	}

	/**
	 * Filters by case-insensitive name prefix; for example "conf" keeps "Confluence Internal
	 * Directory". An empty search returns every directory. The output uses the same
	 * results/id/text shape as fetchGroups, with the directory name as the id.
	 */
	public void fetchDirectories(HttpServletRequest req, HttpServletResponse resp) {
		try {
			String search = StringUtils.trim(req.getParameter("search"));
			List<Directory> directories = directoryManager.findAllDirectories();
			List<Directory> filterDirectories = new ArrayList<>();

			if (!search.isEmpty()) {
				for (Directory directory : directories) {
					if (StringUtils.startsWithIgnoreCase(directory.getName(), search)) {
						filterDirectories.add(directory);
					}
				}
			} else {
				filterDirectories = directories;
			}

			JSONObject data = new JSONObject();
			JSONArray resultArray = new JSONArray();

			for (Directory directory : filterDirectories) {
				Map<String, Object> directoryResultsMap = new HashMap<>();
				directoryResultsMap.put("id", directory.getName());
				directoryResultsMap.put("text", directory.getName());

				resultArray.put(directoryResultsMap);
			}

			data.put("results", resultArray);
			userManagementUtility.sendSuccessFullResponse(data.toString(), resp);
		} catch (JSONException | IOException e) {
			LOGGER.error("An error occurred while fetching groups ", e);
		}
	}

	/**
	 * "*" is turned into an empty prefix so it acts as a wildcard for the search. The query asks
	 * Crowd for at most maxResults groups whose names start with the prefix, and the names are
	 * trimmed before they are returned.
	 */
	public List<String> retrieveGroups(String groupSearchKeyword, int maxResults) {

		String startWith = groupSearchKeyword;
		if(StringUtils.equalsIgnoreCase(groupSearchKeyword, "*")){
			startWith = "";
		}

		EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).with(Restriction.on(GroupTermKeys.NAME).startingWith(startWith)).returningAtMost(maxResults);

		List<String> existingGroups = new ArrayList<>();
		Iterable<Group> groups = crowdService.search(query);
		for (Group groupObject: groups) {
			LOGGER.debug("groups from Confluence Server = " + groupObject.getName());
			existingGroups.add(groupObject.getName().trim());

		}
		return existingGroups;
	}

	/**
	 * The user is found by name across directories and refused with 405 if they belong to
	 * "confluence-administrators". Otherwise they are removed from their own directory, and the
	 * audit entry is recorded under the deleted user's name. A successful delete writes no
	 * response body.
	 */
	private void deleteSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {

		try {
			String username = request.getParameter("username").trim();
			User user = crowdService.getUser(username);
			boolean isUserInGroup = crowdService.isUserMemberOfGroup(user,crowdService.getGroup("confluence-administrators"));

			if (!isUserInGroup) {
				try {
					directoryManager.removeUser(user.getDirectoryId(), user.getName());
					LOGGER.debug(" Remove User Successfully :- " + username);
					userManagementPluginHandler.storeAuditLogs(username, userManagementUtility.getCurrentIpAddress(request), "User Deleted",
							"User Deleted Manualy", "Successful Logs");
				} catch (Exception e) {
					LOGGER.debug("Unable to delete user" + ": " + username + " due to: " + e);
					userManagementUtility.sendErrorResponse("Error", 500, response);
				}
			} else {
				LOGGER.debug("Cant delete Admin User : " + username);
				userManagementUtility.sendErrorResponse("Error_User_Is_Admin", 405, response);
			}

		} catch (Exception e) {
			e.printStackTrace();
			userManagementUtility.sendErrorResponse("Error", 500, response);

		}
	}

	/**
	 * The user is copied into a UserTemplate so the active flag can be changed and written back to
	 * the user's own directory. An already-active user skips the update. Groups from "groupsToAdd"
	 * are added afterwards whether or not activation happened, and an activation failure writes
	 * 500 but still goes on to add the groups.
	 */
	private void activateSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String username = request.getParameter("username").trim();
			String GroupsList = request.getParameter("groupsToAdd").trim();
			String ip = userManagementUtility.getCurrentIpAddress(request);
			User user = crowdService.getUser(username);
			UserTemplate userTemplate = new UserTemplate(user);
			if (!userTemplate.isActive()) {
				userTemplate.setActive(true);
				try {
					directoryManager.updateUser(user.getDirectoryId(), userTemplate);
					LOGGER.debug("Activated User Successfully  = " + username);
					userManagementPluginHandler.storeAuditLogs(username, userManagementUtility.getCurrentIpAddress(request), "User Activated",
							"User Activated Manualy", "Successful Logs");
				} catch (Exception e) {
					LOGGER.error("Unable to Activate User" + ": " + userTemplate.getName() + " due to: " + e);
					userManagementUtility.sendErrorResponse("Error", 500, response);
				}

			}

			if (!GroupsList.isEmpty()) {
				AddUserInGroup(GroupsList, username, ip);
			}

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.debug("Error in Activating user = " + e.toString());
			userManagementUtility.sendErrorResponse("Error", 500, response);
		}
	}

	/**
	 * Splits the comma list into a mutable list, untrimmed as in the other handlers, and lets the
	 * utility add the user to each group, passing the IP for the audit trail.
	 */
	public void AddUserInGroup(String GroupsList, String username, String ip) {
		List<String> groupsToAdd = new ArrayList<>(Arrays.asList(GroupsList.split(",")));

		userManagementUtility.addGroupFromExternalDirectoryUser(username, groupsToAdd, ip);
	}

	/**
	 * Unlike delete, the admin check here uses PermissionManager permissions, not group
	 * membership. Groups are removed first, so a user who is already inactive still loses the
	 * listed groups before the 400 "Error_User_Is_Inactive" reply.
	 */
	private void deactivateSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			LOGGER.debug("inside deactivateSelectedUser : ");
			String username = request.getParameter("username").trim();
			String GroupsList = request.getParameter("groupsToRemove").trim();
			ConfluenceUser currentUser = userAccessor.getUserByName(username);
			boolean isAdmin = permissionManager.isSystemAdministrator(currentUser) || permissionManager.isConfluenceAdministrator(currentUser);
			if (!isAdmin) {
				if (!GroupsList.isEmpty()) {

					List<String> groupsToRemove = new ArrayList<>(Arrays.asList(GroupsList.split(",")));


					userManagementUtility.removeGroupFromExternalDirectoryUser(username, false, groupsToRemove, response, userManagementUtility.getCurrentIpAddress(request));
				}
				User user = crowdService.getUser(username);
				UserTemplate userTemplate = new UserTemplate(user);
				// Only an active user is switched to inactive and written back to their own
				// directory. A successful deactivation is audited and writes no response body.
				if (userTemplate.isActive()) {
					LOGGER.debug("Deactivated User Successfully  = " + username);
					userTemplate.setActive(false);
					try {
						directoryManager.updateUser(user.getDirectoryId(), userTemplate);
						userManagementPluginHandler.storeAuditLogs(username, userManagementUtility.getCurrentIpAddress(request), "User Deactivated",
								"User Deactivated Manualy", "Successful Logs");
					} catch (Exception e) {
						LOGGER.error("Unable to Deactivate User" + ": " + userTemplate.getName() + " due to: " + e);
						userManagementUtility.sendErrorResponse("Error", 500, response);
					}
				} else {
					LOGGER.debug("User is already inactive : " + username);
					userManagementUtility.sendErrorResponse("Error_User_Is_Inactive", 400, response);
				}
			} else {
				LOGGER.debug("Cant Deactivate Admin User : " + username);
				userManagementUtility.sendErrorResponse("Error_User_Is_Admin", 405, response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			userManagementUtility.sendErrorResponse("Error", 500, response);
		}
	}

}
