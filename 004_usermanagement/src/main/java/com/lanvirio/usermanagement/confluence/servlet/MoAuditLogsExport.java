/*
 * Serves an admin-only download of audit log entries as a CSV file. doGet first rejects the
 * request when the app license reports zero allowed users. It then requires the current user to be
 * a system or Confluence administrator. Both failures go through sendErrorResponse, which answers
 * with status 500 and an error key. For admins, the request's filter parameters select stored
 * entries from the plugin settings, each entry is parsed from JSON, and the rows are joined into
 * one string that becomes the response body.
 */
package com.lanvirio.usermanagement.confluence.servlet;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.google.gson.Gson;
import com.lanvirio.usermanagement.confluence.common.CommonAuditLogDetails;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.scheduler.UserDeactivaterScheduler;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
@Getter
@Setter
public class MoAuditLogsExport extends HttpServlet {

    private static Logger LOGGER = LoggerFactory.getLogger(MoAuditLogsExport.class);

    private UserManagementPluginSettings settings;
    private UserAccessor userAccessor;
    private DirectoryManager directoryManager;
    private UserDeactivaterScheduler userDeactivaterScheduler;
    private PermissionManager permissionManager;
    private CrowdService crowdService;
    private ConfluenceUserManagementUtility confluenceUserManagementUtility;

    /**
     * The container supplies the collaborators through this constructor; doGet and its helper read
     * only the settings, the permission manager and the management utility.
     */
    public MoAuditLogsExport(UserAccessor userAccessor, DirectoryManager directoryManager
            , UserDeactivaterScheduler userDeactivaterScheduler, PermissionManager permissionManager
            , CrowdService crowdService, ConfluenceUserManagementUtility confluenceUserManagementUtility, UserManagementPluginSettings settings) {
        this.userAccessor = userAccessor;
        this.directoryManager = directoryManager;
        this.userDeactivaterScheduler = userDeactivaterScheduler;
        this.permissionManager = permissionManager;
        this.crowdService = crowdService;
        this.confluenceUserManagementUtility = confluenceUserManagementUtility;
        this.settings = settings;
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // A maximum of zero allowed users counts as no license, so the request ends here with the
        // Error_User_License key.
        if (confluenceUserManagementUtility.getMaxUsers() == 0) {

            LOGGER.debug("No license found for app. plugin will not work unless app license is applied.");
            sendErrorResponse("Error_User_License", response);
            return;
        }
        // A valid evaluation license is only logged here; nothing below limits the export for it.
        if (confluenceUserManagementUtility.isEvaluationLicense()) {

            if (confluenceUserManagementUtility.isValidEvaluationLicense()) {
                LOGGER.error("Evaluation license found for app. Operations will be allowed for only 50 users");
            }

        }

        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        // Starts false so that an anonymous request, with no user on the thread, falls through to
        // the privilege error.
        Boolean isAdmin = Boolean.FALSE;

        if (currentUser != null) {
            isAdmin = permissionManager.isSystemAdministrator(currentUser)
                    || permissionManager.isConfluenceAdministrator(currentUser);
        }

        if (isAdmin) {

            // A filter is null when its parameter is absent; getLogsToDisplay decides how null or
            // empty values match.
            String username = request.getParameter("username");
            String ip = request.getParameter("ip");
            String action = request.getParameter("action");
            String period = request.getParameter("period");
            String status = request.getParameter("status");
            int counter;
            List<String> filteredAuditLogsList = new ArrayList<>();
            // A failure while reading or filtering is logged at debug level and leaves the list
            // empty, so the admin still receives a CSV that holds only the header row.
            try {
                filteredAuditLogsList = settings.getLogsToDisplay(settings.getAuditLogs(), username, ip, action, status, period);
            } catch (Exception e) {
                LOGGER.debug("excption in error " + e);
            }
            List<CommonAuditLogDetails> auditLogsObjects = new ArrayList<>();
            Gson gson = new Gson();
            for (counter = 0; counter < filteredAuditLogsList.size(); counter++) {
                // Each stored entry is a JSON string, which Gson maps onto CommonAuditLogDetails
                // by field name.
                auditLogsObjects.add(gson.fromJson(filteredAuditLogsList.get(counter), CommonAuditLogDetails.class));
            }

            String NEW_LINE_SEPARATOR = "\n";
            StringJoiner stringJoiner = new StringJoiner(",");
            stringJoiner.add("Sr.no");
            stringJoiner.add("Username");
            stringJoiner.add("Date");
            stringJoiner.add("IP Address");
            stringJoiner.add("Action");
            stringJoiner.add("Description");
            stringJoiner.add("Status");
            // The header has seven columns, and each data row below adds the same seven fields in
            // the same order.
            String csv = stringJoiner.toString() + NEW_LINE_SEPARATOR;
            int listCounter = 0;
            for (counter = 0; counter < auditLogsObjects.size(); counter++) {
                // Row numbers start at 1 and count exported rows, so three matching entries get
                // Sr.no values 1, 2 and 3.
                listCounter++;
                stringJoiner = new StringJoiner(",");
                stringJoiner.add("" + listCounter);
                stringJoiner.add(auditLogsObjects.get(counter).getUsername());
                stringJoiner.add(auditLogsObjects.get(counter).getDateAndTime());

                stringJoiner.add(auditLogsObjects.get(counter).getIpAddress());
                stringJoiner.add(auditLogsObjects.get(counter).getAction());
                String desc = auditLogsObjects.get(counter).getDescription();

                // Commas in the description become semicolons so that the field cannot split into
                // extra columns; for example, "Added a, b" is written as "Added a; b".
                String finalDescription = desc.replace(',', ';');
                stringJoiner.add(finalDescription);
                stringJoiner.add(auditLogsObjects.get(counter).getStatus());
                // Rows are appended to a single string, so the whole file is built in memory
                // before anything is sent.
                csv += stringJoiner.toString() + NEW_LINE_SEPARATOR;

            }

            response.setHeader("Content-Disposition", "attachment; filename=" + "\"Confluence_BulkUserManagement_Audit_Logs.csv\"");

            // max-age=0 marks any cached copy as stale at once, so a repeated download fetches
            // current rows.
            response.setHeader("Cache-Control", "max-age=0");
            response.setHeader("Pragma", "");
            response.setContentType("text/csv");
            response.getOutputStream().write(csv.getBytes());
        } else {

            LOGGER.debug("You do not have administrator privilege to Perform the Operation. ");
            sendErrorResponse("Error_Admin_Privilege", response);
        }

    }


    /**
     * Sets status 500, writes the error key as the body and closes the stream, so callers must not
     * write output before the call and must return after it.
     */
    private void sendErrorResponse(String errorMessages, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(500);
        resp.getOutputStream().write(errorMessages.getBytes());
        resp.getOutputStream().close();
    }
}
