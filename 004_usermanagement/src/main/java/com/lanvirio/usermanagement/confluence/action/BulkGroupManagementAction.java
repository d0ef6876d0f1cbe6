/*
 * Runs a Confluence admin page that lists user groups page by page with a search filter and
 * imports new groups from an uploaded CSV file into the internal directory. execute checks the
 * license and sets the license flags. It then calls doValidate, which reads paging and search
 * values from the request, asks the utility for the matching groups, slices out the current page
 * and, if an upload was submitted, creates the groups from the file. Last, initialization copies
 * stored plugin settings into fields for the view. The view and getNumberOfPagesList read the
 * fields that doValidate fills, so doValidate must run first.
 */
package com.lanvirio.usermanagement.confluence.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.xwork.FileUploadUtils;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginCommonConstants;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.scheduler.UserDeactivaterScheduler;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkGroupManagementAction extends ConfluenceActionSupport {

    private static Logger LOGGER = LoggerFactory.getLogger(BulkGroupManagementAction.class);
    /**
     * Filled from the constructor's userManagementUtility argument; the paging and license code
     * calls the separate lowercase field instead.
     */
    @Setter
    @Getter
    private ConfluenceUserManagementUtility UserManagementUtility;

    @Setter
    @Getter
    private UserManagementPluginHandler userManagementPluginHandler;

    @Setter
    @Getter
    private UserManagementPluginSettings settings;

    @Setter
    @Getter
    private CrowdService crowdService;

    @Setter
    @Getter
    private UserAccessor userAccessor;

    @Getter
    @Setter
    private String groupsToCreate;

    @Getter
    @Setter
    private Boolean userManagementGroupsSubmitted;

    @Getter
    @Setter
    private Boolean maxUsersLicense;


    @Getter
    @Setter
    private Boolean userManagementGroupsDeletionSubmitted;

    @Getter
    @Setter
    private Boolean usermanagementGroupsUploadSubmitted;

    @Getter
    @Setter
    private String groupManagementSelectedAction;

    @Getter
    @Setter
    private String creationSelection;

    @Getter
    @Setter
    private String groupsToDelete;

    @Getter
    @Setter
    private ArrayList<String> groupsToDeleteList;

    @Getter
    @Setter
    private ArrayList<String> groupToAddCsv;

    /**
     * Becomes true only when handleUploadedCSVFile returns without throwing.
     */
    @Getter
    @Setter
    private Boolean uploadgroupSuccessfull = Boolean.FALSE;

    // Using for pagination.
    @Getter
    @Setter
    private ArrayList<String> groupList;

    @Getter
    @Setter
    private ArrayList<String> currentPageGroupsList;

    @Getter
    @Setter
    private String groupSearchKeyword;

    /**
     * One-based page number, derived in doValidate from endIndex divided by groupPerPage.
     */
    @Getter
    @Setter
    private Integer selectedPage;

    /**
     * Offsets into groupList that bound the current page; endIndex is passed on as an inclusive
     * upper limit.
     */
    @Getter
    @Setter
    private Integer startIndex;

    @Getter
    @Setter
    private Integer endIndex;

    @Getter
    @Setter
    private Integer numberOfPages;

    @Getter
    @Setter
    private Integer numberOfRecordsPerPage;

    @Getter
    @Setter
    private Integer groupPerPage;

    @Setter
    @Getter
    private List<String> numberOfPagesList;

    @Getter
    @Setter
    private Boolean evaluationLicense;

    @Setter
    @Getter
    private String atl_token;

    @Setter
    @Getter
    private boolean isDatacenter;

    @Setter
    @Getter
    private boolean isOfflineLicensevalid = false;


    @Setter
    @Getter
    private UserDeactivaterScheduler userDeactivaterScheduler;

    /**
     * Filled from the constructor's confluenceUserManagement argument; execute and doValidate use
     * this field for license checks, group lookup and paging.
     */
    private ConfluenceUserManagementUtility userManagementUtility;

    @Getter
    @Setter
    private DirectoryManager directoryManager;

    @Getter
    @Setter
    private String contextPath;

    public BulkGroupManagementAction(UserAccessor userAccessor, ConfluenceUserManagementUtility userManagementUtility, UserManagementPluginHandler userManagementPluginHandler, UserManagementPluginSettings settings, UserDeactivaterScheduler userDeactivaterScheduler, ConfluenceUserManagementUtility confluenceUserManagement, CrowdService crowdService, DirectoryManager directoryManager) {
        this.userAccessor = userAccessor;
        this.UserManagementUtility = userManagementUtility;
        this.userManagementPluginHandler = userManagementPluginHandler;
        this.settings = settings;
        this.userDeactivaterScheduler = userDeactivaterScheduler;
        this.userManagementUtility = confluenceUserManagement;
        this.crowdService=crowdService;
        this.directoryManager=directoryManager;
    }

    /**
     * Raw request parameters override values already bound to the fields, and the paging state is
     * rebuilt on every call. A non-numeric page size or index throws NumberFormatException out of
     * this method.
     */
    public Boolean doValidate() throws ParseException {
        LOGGER.debug("Settings Action doValidate");
        Boolean isError = Boolean.FALSE;

        HttpServletRequest request = getCurrentRequest();
        String startIndexOfPage;
        String endIndexOfPage;
        // Defaults the flag when no value was bound, so it is never null here.
        if (usermanagementGroupsUploadSubmitted == null) {
            usermanagementGroupsUploadSubmitted = Boolean.FALSE;
        }

        if (request.getParameter("userManagementGroupsDeletionSubmitted") != null) {
            userManagementGroupsDeletionSubmitted = Boolean.valueOf(request.getParameter("userManagementGroupsDeletionSubmitted"));
        }
        if (request.getParameter("groupPerPage") != null) {
            groupPerPage = Integer.valueOf(request.getParameter("groupPerPage"));
        }
        if (request.getParameter("groupSearchKeyword") != null) {
            groupSearchKeyword = request.getParameter("groupSearchKeyword");
        }

        // After a deletion, blank indexes send the view back to page one with the posted keyword.
        // Otherwise the indexes and keyword come from the URL parameters, and the keyword from
        // that parameter replaces any earlier one, even when it is absent.
        if (BooleanUtils.toBoolean(userManagementGroupsDeletionSubmitted)) {
            startIndexOfPage = "";
            endIndexOfPage = "";
        } else {
            startIndexOfPage = request.getParameter("startIndex");
            endIndexOfPage = request.getParameter("endIndex");
            groupSearchKeyword = request.getParameter("groupSearchKeywordUrl");
        }

        // Page size is taken first from groupPerPage, then from groupPerPageurl, then from the
        // plugin default.
        if (groupPerPage == null) {
            if (request.getParameter("groupPerPageurl") == null) {
                groupPerPage = UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE;
            } else {
                groupPerPage = Integer.parseInt(request.getParameter("groupPerPageurl"));
            }
        }
        numberOfRecordsPerPage = groupPerPage;
        // Blank or missing keywords become "", which matches every group; other keywords are
        // sanitized and trimmed.
        if (StringUtils.isBlank(groupSearchKeyword)) {
            groupSearchKeyword = "";
        } else {
            groupSearchKeyword = UserManagementPluginSettings.sanitizeText(groupSearchKeyword).trim();
        }

        // With both indexes blank, a page size of 10 gives page 1 and the range 0 to 10. With
        // startIndex 20 and endIndex 30 the page is 30 / 10 = 3. If only one index is blank,
        // parseInt throws.
        if (StringUtils.isBlank(startIndexOfPage) && StringUtils.isBlank(endIndexOfPage)) {
            selectedPage = 1;
            startIndex = 0;
            endIndex = numberOfRecordsPerPage;
        } else {
            startIndex = Integer.parseInt(startIndexOfPage);
            endIndex = Integer.parseInt(endIndexOfPage);
            selectedPage = endIndex / groupPerPage;
        }
        // The casts need the utility to return ArrayList instances; any other List type raises
        // ClassCastException.
        groupList = (ArrayList<String>) userManagementUtility.getAllGroups(groupSearchKeyword);
        currentPageGroupsList = (ArrayList<String>) userManagementUtility.getSelectedDetailsForPagination(groupList, groupPerPage, startIndex, endIndex);
        // Rounds the page count up: 25 groups at 10 per page gives 2, then 25 > 20 raises it to 3.
        // No groups gives 0 pages, and a page size of 0 throws ArithmeticException.
        numberOfPages = groupList.size() / groupPerPage;
        if (groupList.size() > numberOfPages * groupPerPage) {
            numberOfPages++;
        }

        // handleUploadedCSVFile reports a file it cannot read and throws, so uploadgroupSuccessfull
        // stays false then; a group that cannot be created is only logged.
        if (request.getParameter("usermanagementGroupsUploadSubmitted") != null) {
            // The request value replaces the defaulted flag, so the upload only runs when the form
            // sends "true".
            usermanagementGroupsUploadSubmitted = Boolean.valueOf(request.getParameter("usermanagementGroupsUploadSubmitted"));
            if (usermanagementGroupsUploadSubmitted) {
                try {
                    handleUploadedCSVFile();
                    uploadgroupSuccessfull = Boolean.TRUE;
                } catch (Exception ignored) {
                }
            }
        }

        if (isError) {
            initialization();
            return isError;
        }
        return isError;
    }



    public String execute() throws Exception {
        LOGGER.debug("initiating Bulk Group Management Action's doExecute");

        // A new token is made for each request and exposed as atl_token for the page's forms.
        XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
        this.atl_token = tokenGenerator.generateToken(getCurrentRequest());

        // An invalid license returns "invalid" before any paging or settings are loaded.
        if (!userManagementUtility.isLicenseValid()) {
            LOGGER.debug("Invalid License ");
            return "invalid";
        } else {
            // maxUsersLicense is true when the reported limit is 0. evaluationLicense is only
            // assigned when it is false, so otherwise it stays unset.
            maxUsersLicense = userManagementUtility.getMaxUsers() == 0;
            if (!maxUsersLicense) {
                if (userManagementUtility.isEvaluationLicense() && userManagementUtility.isValidEvaluationLicense()) {
                    evaluationLicense = Boolean.TRUE;
                } else {
                    evaluationLicense = Boolean.FALSE;
                }
            }
            // The returned flag is ignored; initialization always runs after it.
            doValidate();

            initialization();
            return "success";
        }
    }



    /**
     * Copies the saved selections, group lists and base URL from the settings. The cast needs
     * getGroupsToDelete to return an ArrayList.
     */
    public void initialization() throws ParseException {
        groupManagementSelectedAction = settings.getUserManagementSelectedAction();
        creationSelection = settings.getCreationSelection();
        groupsToCreate = settings.getGroupsToCreate();
        groupsToDeleteList = (ArrayList<String>) settings.getGroupsToDelete();
        contextPath= settings.getBaseURL();
    }


    /**
     * Fetches every group from Crowd, since an empty prefix matches any name and the result size
     * is unlimited. It then keeps names that contain the trimmed keyword in any case, for example
     * "dev" matches "Confluence-Developers". A null keyword throws on trim.
     */
    public List<String> getAllGroups(String searchKeyword) {
        EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .with(Restriction.on(GroupTermKeys.NAME).startingWith(""))
                .returningAtMost(EntityQuery.ALL_RESULTS);

        List<String> existingGroups = new ArrayList<String>();
        Iterable<Group> groups = crowdService.search(query);
        for (Group groupObject : groups) {
            // The stored names are trimmed, but the match is tested on the untrimmed name.
            if (StringUtils.containsIgnoreCase(groupObject.getName(),searchKeyword.trim())) {
                existingGroups.add(groupObject.getName().trim());
            }
        }
        return existingGroups;
    }

    /**
     * Each index is limited by three bounds. For start 10, 10 per page, end 20 and 25 entries, i
     * runs from 10 to 19, giving 10 entries, because the per-page bound stops first.
     */
    public List<String> getSelectedDetailsForPagination(List<String> detailsList, Integer groupsPerPage, Integer startIndex, Integer endIndex){
        List<String> selectedDetailsPagination = new ArrayList<String>();

        for(int i=startIndex; i<startIndex+groupsPerPage && i<=endIndex && i<detailsList.size(); i++){
            selectedDetailsPagination.add(detailsList.get(i));
        }

        // Only the current page is sorted, so each page is in order while the split into pages
        // follows the source list's order.
        Collections.sort(selectedDetailsPagination);

        return selectedDetailsPagination;
    }

    /**
     * Reads group names from the first column of the uploaded CSV and creates each name that is
     * new in the internal directory, logging an audit entry for each one created.
     */
    private void handleUploadedCSVFile() throws Exception{
        LOGGER.debug("handleUploadedCSVFile for groups called");
        // Reset on every call so that names from an earlier upload are not created again.
        groupToAddCsv = new ArrayList<>();
        try
        {
            FileUploadUtils.UploadedFile file = FileUploadUtils.getSingleUploadedFile();
            if(file.getFile() == null){
                LOGGER.error("Uploaded Group CSV file is null");
                // Reports the problem and returns normally, so the caller still treats the upload
                // as successful.
                addActionError("File is Empty");
            }
            else {
                File csvFile = file.getFile();
                LOGGER.debug("Uploaded group CSV : " + csvFile.toString());
                List<String[]> rows;
                // The reader is closed before any group is created; readAll holds every row in
                // memory.
                try (CSVReader csvReader = new CSVReader(new FileReader(csvFile))) {
                    rows = csvReader.readAll();
                }
                LOGGER.debug("Uploaded CSV group file size = "+rows.size());
                if(rows != null){
                    LOGGER.debug("CSV Group file is not null starting thread");
                    // First row is the header, so reading starts at the second row
                    for(int i=1;i<rows.size();i++){
                        String groupName = rows.get(i)[0];
                        // Empty cells are skipped here; cells holding only spaces get through and
                        // are dropped by the trim check below.
                        if(groupName.isEmpty())
                        {
                            LOGGER.error(" groups is empty");
                        }else {
                            groupToAddCsv.add(groupName);
                        }
                    }
                    try {
                        // The audit entry records the signed-in user and the server's own host
                        // address.
                        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
                        InetAddress ip = InetAddress.getLocalHost();
                        // With no internal directory no group is created, yet the success message
                        // below is still added.
                        Directory internalDir = userManagementUtility.getInternalDirectory();
                        if (internalDir != null) {
                            for (String groupsName : groupToAddCsv) {
                                if (!groupsName.trim().isEmpty()) {
                                    // The lookup uses the trimmed name, so a name repeated in the
                                    // CSV is created once and then logged as existing.
                                    if (crowdService.getGroup(groupsName.trim()) == null) {
                                        LOGGER.debug("Creating new Group with name : " + groupsName);
                                        GroupTemplate groupTemplate = new GroupTemplate(groupsName.trim(), internalDir.getId());
                                        // A failure on one group is logged and the loop carries on
                                        // with the rest.
                                        try {
                                            directoryManager.addGroup(internalDir.getId(), groupTemplate);
                                            userManagementPluginHandler.storeAuditLogs(confluenceUser.getName(),
                                                    ip.getHostAddress(),
                                                    "Group Created",
                                                    "Created group by uploading csv file :" + groupsName,
                                                    "Successful Logs");

                                        } catch (final Exception e) {
                                            LOGGER.error("Unable to add group '" + groupTemplate.getName() + "' in directory '"
                                                    + internalDir.getName() + "'. Cause: " + e);
                                        }
                                    } else {
                                        LOGGER.error("Group with name: " + groupsName.trim() + " already exists.");
                                    }
                                }
                            }
                        } else {
                            LOGGER.error("Internal directory not found. Unable to add the groups.");
                        }
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage());
                    }
                    LOGGER.debug("Groups Imported Successfully");
                    // The success message goes through addActionError, with an argument array that
                    // starts with "success".
                    addActionError("Groups Imported Successfully ", new Object[]{"success",true, null});
                }
            }
        }
        catch (Exception e){
            LOGGER.error("error while uploading file "+e);
            addActionError("Error while importing groups: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Struts 2 only binds request parameters to setters that carry this annotation.
     */
    @StrutsParameter
    public void setGroupPerPage(Integer groupPerPage) {
        this.groupPerPage = groupPerPage;
    }

    /**
     * Rebuilds the page labels "1" to numberOfPages on each call, or an empty list for 0 pages. A
     * null numberOfPages throws on unboxing, so doValidate must run first.
     */
    @StrutsParameter
    public List<String> getNumberOfPagesList() {
        numberOfPagesList = new ArrayList<String>();
        for (int i = 1; i <= numberOfPages; i++) {
            numberOfPagesList.add("" + i);
        }
        return numberOfPagesList;
    }
}
