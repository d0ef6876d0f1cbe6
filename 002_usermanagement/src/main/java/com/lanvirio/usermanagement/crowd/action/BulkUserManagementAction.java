/*
 * Serves the plugin's main page in the Crowd console. execute first asks doValidate whether the
 * remote user is an administrator and returns "upm" for anyone else. For an administrator it makes
 * an XSRF token from the request, reads the page parameter, and works out a start offset and page
 * count at 20 users per page. It then fetches users from that offset through CommonUserUtils and
 * applies two plugin settings: debug logging and a one-time popup. The page template reads the
 * results back through the getters.
 */
package com.lanvirio.usermanagement.crowd.action;

import com.atlassian.crowd.console.action.BaseAction;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.common.utils.CommonUserUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
*This action class is called when user opens the main page of UserManagement plugin
 */

public class BulkUserManagementAction extends BaseAction {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(BulkUserManagementAction.class);

	/**
	 * Holds only the users fetched for the requested page, and stays null until execute runs for
	 * an administrator.
	 */
	private List<UserTemplate> userTemplates; // List to hold users
	private int page;
	private int numberOfPages;
	private int numberOfUsers;
	/**
	 * These view fields are filled only in the administrator branch of execute and keep their
	 * defaults otherwise.
	 */
	private Boolean enableDebugLogs;
	private String showPopup;
	private String atlToken;
	private int startIndex;
	private UserManager userManager;
	private DirectoryManager directoryManager;
	private CommonUserUtils commonUserUtils;
	private UserManagementPluginSettings settings;

	public BulkUserManagementAction(
			UserManagementPluginSettings settings,
			UserManager userManager,
			DirectoryManager directoryManager,
			CommonUserUtils commonUserUtils
	) {
		this.userManager = userManager;
		this.directoryManager = directoryManager;
		this.commonUserUtils = commonUserUtils;
		this.settings = settings;
	}

	/**
	 * The result is inverted: false means the remote user is logged in and is an admin, and true
	 * covers anonymous and non-admin users. The user key is checked for null first, so isAdmin is
	 * only called with a logged-in key.
	 */
	public Boolean doValidate() {
		//check if current user is Admin
		if(userManager.getRemoteUserKey()!=null && userManager.isAdmin(userManager.getRemoteUserKey())){
			return false;
		}
		return true;
	}

	// This method is called whenever main page of UM plugin is opened
	public String execute() throws ExecutionException, InterruptedException {
		LOGGER.debug("Bulk user Management Execute() called");
		// The page number has no upper bound, and a non-numeric page parameter makes parseInt
		// throw. The offset is (page - 1) * 20, so page 3 starts at index 40.
		if(!doValidate()) {
			//collect all url parameters
			HttpServletRequest req = getHttpRequest();
			atlToken = new SimpleXsrfTokenGenerator().generateToken(req);

			//find the page number from url if not provided, then keep it one
			if (req.getParameter("page") != null)
				page = Integer.parseInt(req.getParameter("page"));
			else
				page = 1;

			//calculate the startIndex of pagination in crowd + get number of pages
			startIndex = (page - 1) * 20;
			numberOfUsers = commonUserUtils.getTotalSearchResults("");
			// Dividing by 20.0 keeps the remainder, so ceil rounds up. For example, 41 users gives
			// ceil(2.05) = 3 pages, and 0 users gives 0 pages.
			numberOfPages = (int) Math.ceil(numberOfUsers / 20.0); //20 is units per page
			//fetch users asked through parameters
			userTemplates = commonUserUtils.getAllUsers("", false, false, 0L, startIndex);
			LOGGER.debug("Number Of Results:" + numberOfPages);
			enableDebugLogs = settings.getEnableDebugLogs();
			// This only ever raises the package logger to DEBUG. Nothing here sets it back, so the
			// level stays raised after the setting is switched off.
			if(enableDebugLogs) {
				org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("com.lanvirio.usermanagement");
				logger.setLevel(Level.DEBUG);
			}

			// The current value is copied into the field before the stored setting is cleared.
			// That way this render still sees "true" and shows the popup, while later page loads
			// read "false".
			showPopup = settings.getShowPopup();
			if(showPopup.equals("true"))
			{
				settings.setShowPopup("false");
			}
			return "success";
		}
		else
		{
			return "upm";
		}
	}

	// The token that the page's forms send with the Ajax actions that change settings.
	public String getAtlToken() {
		return atlToken;
	}

	public CommonUserUtils getCommonUserUtils() {
		return commonUserUtils;
	}

	public void setCommonUserUtils(CommonUserUtils commonUserUtils) {
		this.commonUserUtils = commonUserUtils;
	}

	public List<UserTemplate> getUserTemplates() {
		return userTemplates;
	}

	public void setUserTemplates(List<UserTemplate> userTemplates) {
		this.userTemplates = userTemplates;
	}

	public DirectoryManager getDirectoryManager() {
		return directoryManager;
	}

	public void setDirectoryManager(DirectoryManager directoryManager) {
		this.directoryManager = directoryManager;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	public int getNumberOfUsers() {
		return numberOfUsers;
	}

	public Boolean getEnableDebugLogs() {
		return enableDebugLogs;
	}

	public void setEnableDebugLogs(Boolean enableDebugLogs) {
		this.enableDebugLogs = enableDebugLogs;
	}

	public void setNumberOfUsers(int numberOfUsers) {
		this.numberOfUsers = numberOfUsers;
	}
	
	public int getStartIndex() {
		return startIndex;
	}
	
	public String getShowPopup() {
		return showPopup;
	}

	public void setShowPopup(String showPopup) {
		this.showPopup = showPopup;
	}
	
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public UserManagementPluginSettings getSettings() {
		return settings;
	}

	public void setSettings(UserManagementPluginSettings settings) {
		this.settings = settings;
	}
}
