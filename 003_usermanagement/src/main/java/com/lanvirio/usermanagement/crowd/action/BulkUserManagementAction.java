/*
 * Web action for the Crowd console that, when an admin calls it, loads one page of users for a
 * bulk-management view and computes the page count. execute first checks admin status through
 * doValidate, whose inverted sense means false lets the request through. It then reads the "page"
 * request parameter and derives the offset from a page size of 20, fetching both the total count
 * and that page from CommonUserUtils. Non-admins get the "upm" result instead.
 */
package com.lanvirio.usermanagement.crowd.action;

import com.atlassian.crowd.console.action.BaseAction;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.lanvirio.usermanagement.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.common.utils.CommonUserUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkUserManagementAction extends BaseAction {
	
private static final Logger LOGGER = LoggerFactory.getLogger(BulkUserManagementAction.class);


	private List<UserTemplate> userTemplates;
	private int page;
	private int numberOfPages; 
	private int numberOfUsers;
	private Boolean enableDebugLogs;
	private int startIndex;
	private UserManager userManager;
	private DirectoryManager directoryManager;
	private CommonUserUtils commonUserUtils;
	private UserManagementPluginSettings settings;

	public BulkUserManagementAction(UserManagementPluginSettings settings,
									UserManager userManager, 
									DirectoryManager directoryManager, 
									CommonUserUtils commonUserUtils) {
		this.userManager=userManager;
		this.directoryManager = directoryManager;
		this.commonUserUtils = commonUserUtils;
		this.settings = settings;

	}

	// Returns false when the current user is a logged-in admin, true otherwise
	public Boolean doValidate() {
		UserKey user_key = userManager.getRemoteUserKey();

		if (!(user_key == null) && (userManager.isAdmin(user_key))) {
			return false;
		} else
			return true;
	}
	
	public String execute(){
		
		LOGGER.debug("Bulk user Management Execute() called");
		
		// doValidate returning false means an admin is logged in, so only admins reach the paging
		// logic.
		if(!doValidate()) {
		HttpServletRequest req = this.getHttpRequest();
		if(req.getParameter("page") != null){
			// A non-numeric "page" value makes parseInt throw NumberFormatException.
			page = Integer.parseInt(req.getParameter("page"));
		}
		else{
			page = 1;
		}
		// Converts the 1-based page to a zero-based offset, e.g. page 3 gives (3-1)*20 = 40.
		startIndex = (page-1)*20;
		numberOfUsers = commonUserUtils.getTotalSearchResults("");
		// Dividing by 20.0 keeps the fraction so ceil rounds up, e.g. 45 users give ceil(2.25) = 3
		// pages, and 0 users give 0.
		numberOfPages = (int) Math.ceil(numberOfUsers / 20.0);
		userTemplates = commonUserUtils.getAllUsers("",false,false, 0,startIndex);
		LOGGER.debug("Number Of Results:"+numberOfPages);
		
		enableDebugLogs=settings.getEnableDebugLogs();
		if(enableDebugLogs){
			// Sets the level on the shared package logger, so it lasts beyond this request;
			// nothing here lowers it again when the setting is off.
			org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("com.lanvirio.usermanagement");
			logger.setLevel(Level.DEBUG);
		}
		
		return "success";
		}
		else 
			return "upm";
	}

	public CommonUserUtils getCommonUserUtils() {
		return commonUserUtils;
	}

	public void setCommonUserUtils(CommonUserUtils commonUserUtils) {
		this.commonUserUtils = commonUserUtils;
	}

	/**
	 * The page's users, filled by execute for the view to read.
	 */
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

	/**
	 * Offset of the first user on the current page, as derived in execute.
	 */
	public int getStartIndex() {
		return startIndex;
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
