/*
 * Streams an admin-only CSV of group names, optionally with each group's member count. doGet
 * redirects to the group management page when the app license reports zero allowed users. It then
 * requires a system or Confluence administrator and otherwise answers through sendErrorResponse.
 * For admins it prints a header record and one record per group through a CSVPrinter bound to the
 * response writer. A valid evaluation license stops the output after 50 groups.
 */
package com.lanvirio.usermanagement.confluence.servlet;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.lanvirio.usermanagement.confluence.scheduler.UserDeactivaterScheduler;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
@Getter
@Setter
public class MoGroupExport extends HttpServlet {

    private static Logger LOGGER = LoggerFactory.getLogger(MoGroupExport.class);
    private UserAccessor userAccessor;
    private DirectoryManager directoryManager;
    private UserDeactivaterScheduler userDeactivaterScheduler;
    private PermissionManager permissionManager;
    private CrowdService crowdService;
    private ConfluenceUserManagementUtility usermanagementutils;


    /**
     * doGet reads only usermanagementutils, userAccessor and permissionManager among these
     * injected collaborators.
     */
    public MoGroupExport(ConfluenceUserManagementUtility usermanagementutils, UserAccessor userAccessor
            , DirectoryManager directoryManager, UserDeactivaterScheduler userDeactivaterScheduler
            , PermissionManager permissionManager, CrowdService crowdService) {
        this.usermanagementutils = usermanagementutils;
        this.userAccessor = userAccessor;
        this.directoryManager = directoryManager;
        this.userDeactivaterScheduler = userDeactivaterScheduler;
        this.permissionManager = permissionManager;
        this.crowdService = crowdService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("inside MoGroupExport do get ");

        // Zero allowed users means no license; instead of an error body, the browser is sent back
        // to the group management page.
        if (usermanagementutils.getMaxUsers() == 0) {

            LOGGER.debug("No license found for app. Bulk User management plugin will not work unless app license is applied.");
            response.sendRedirect("/admin/plugins/confluence-user-management/bulkgroupmanagement.action");
            return;
        }
        Boolean isEvaluationLicensefound;
        // Both checks must pass for the 50-group cap below to apply; any other license exports
        // every group.
        if (usermanagementutils.isEvaluationLicense() && usermanagementutils.isValidEvaluationLicense()) {
            LOGGER.error("Evaluation license found for app. Operations will be allowed for only 50 users");
            isEvaluationLicensefound = true;
        } else {
            isEvaluationLicensefound = false;
        }
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        Boolean isAdmin = Boolean.FALSE;

        if (confluenceUser != null) {
            isAdmin = (permissionManager.isSystemAdministrator(confluenceUser)
                    || permissionManager.isConfluenceAdministrator(confluenceUser));
        }

        LOGGER.debug("AjaxCallsServlet confluence user = " + (confluenceUser != null ? confluenceUser.getName() : null) + " has admin permission  = " + isAdmin);

        if (isAdmin) {

            // parseBoolean yields true only for "true" in any letter case, so an absent or other
            // value leaves out the UserCount column.
            boolean NoOfUserInGroup = Boolean.parseBoolean(request.getParameter("noOfUsers"));
            String fileName = "./ConfluenceGroupList.csv";
            // The download headers go first: records go straight to the response writer as they
            // are printed, and a long list commits the response before the loop ends.
            response.setContentType("text/csv");
            response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
            CSVPrinter printer = new CSVPrinter(response.getWriter(), CSVFormat.DEFAULT);
            List<String> groups = usermanagementutils.getAllGroups("");
            // Header and data arrays both hold two cells; when counts are off, the second cell
            // stays null, so every record keeps the same width.
            Object[] ExportGroupPrintRecord = new Object[2];
            int count = 0;
            // Counts printed data records for the evaluation cap; the header record is not
            // counted.
            int groupExport = 0;
            if (isEvaluationLicensefound) {
                count = 50;
            }

            int ind = 0;
            ExportGroupPrintRecord[ind++] = "GroupNames";
            if (BooleanUtils.toBoolean(NoOfUserInGroup)) {
                ExportGroupPrintRecord[ind] = "UserCount";
            }
            printer.printRecord(ExportGroupPrintRecord);
            // One array is reused for every group: the name cell is rewritten on each pass, and
            // the count cell only when counting, which stays fixed for the whole request.
            Object[] InformationOfGroup = new Object[2];
            for (String groupname : groups) {
                int index = 0;
                InformationOfGroup[index++] = groupname;
                if (BooleanUtils.toBoolean(NoOfUserInGroup)) {
                    // Looks the group up by name and counts its member names.
                    InformationOfGroup[index] = userAccessor.getMemberNamesAsList(userAccessor.getGroup(groupname)).size();
                }
                groupExport++;
                printer.printRecord(InformationOfGroup);
                // The check comes after printRecord, so with the cap on exactly 50 groups are
                // written; for example, 80 groups give 50 data rows after the header.
                if (isEvaluationLicensefound) {
                    if (groupExport >= 50) {
                        break;
                    }

                }

            }

            LOGGER.debug("Groups exported Successfully");
        } else {
            LOGGER.debug("You do not have administrator privilege to Perform the Operation. ");
            sendErrorResponse("Error_Admin_Privilege", response);
        }

    }

    /**
     * Sets status 500, writes the error key as the body and closes the stream; it runs only before
     * the CSV writer is opened, because the servlet API rejects getOutputStream after getWriter.
     */
    private void sendErrorResponse(String errorMessages, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(500);
        resp.getOutputStream().write(errorMessages.getBytes());
        resp.getOutputStream().close();
    }

}
