package com.lanvirio.usermanagement.servlet;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.AuditLogDetailsUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The MoAuditLogsExport class provides servlet functionality to export audit logs
 * as a CSV file with specified filters.
 * <p>
 * The class fetches the export parameters from the request and filters the audit logs
 * based on the provided criteria (username, IP, action, period, status).
 * It then writes the filtered logs into a CSV file and sends it as a response.
 * </p>
 */
public class MoAuditLogsExport extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoAuditLogsExport.class);
    private UserManager userManager;
    private UserManagementPluginSettings settings;

    /**
     * Constructor for the MoAuditLogsExport class.
     *
     * @param userManager user manager
     * @param pluginSettings user management plugin settings
     */
    public MoAuditLogsExport(UserManager userManager, UserManagementPluginSettings pluginSettings) {
        this.userManager = userManager;
        this.settings = pluginSettings;
    }

    /**
     * Handles GET requests for exporting audit logs.
     *
     * @param request the HTTP servlet request
     * @param response the HTTP servlet response
     * @throws IOException if an I/O error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.info("MoAuditLogsExport called");

        if (doValidate()) {
            String username = request.getParameter("username");
            String ip = request.getParameter("ip");
            String action = request.getParameter("action");
            String period = request.getParameter("period");
            String status = request.getParameter("status");
            List<String> filteredAuditLogsList = new ArrayList<String>();
            try {
                filteredAuditLogsList = settings.getLogsToDisplay(settings.getAuditLogs(), username, ip, action, status, period);
            } catch (Exception e) {
                LOGGER.debug("excption in error " + e);
            }
            Collections.reverse(filteredAuditLogsList);

            LOGGER.debug("auditlog size :" + filteredAuditLogsList.size());
            List<AuditLogDetailsUtils> auditLogsObjects = filteredAuditLogsList.stream().map(s -> AuditLogDetailsUtils.fromJsonString(s)).collect(Collectors.toList());

            int counter = 0;
            int listCounter = 0;

            StringJoiner stringJoiner = new StringJoiner(",");

            stringJoiner.add("Sr.no");
            stringJoiner.add("Username");
            stringJoiner.add("Date");
            stringJoiner.add("IP Address");
            stringJoiner.add("Action");
            stringJoiner.add("Description");
            stringJoiner.add("Status");
            String str = stringJoiner.toString() + "\n";

            for (counter = 0; counter < auditLogsObjects.size(); counter++) {
                listCounter++;
                stringJoiner = new StringJoiner(",");

                stringJoiner.add("" + listCounter);
                stringJoiner.add(auditLogsObjects.get(counter).getUsername());
                stringJoiner.add(auditLogsObjects.get(counter).getDateAndTime());
                stringJoiner.add(auditLogsObjects.get(counter).getIpAddress());
                stringJoiner.add(auditLogsObjects.get(counter).getAction());
                stringJoiner.add(auditLogsObjects.get(counter).getDescription().replace(',', ';'));
                stringJoiner.add(auditLogsObjects.get(counter).getStatus());
                str = str + stringJoiner.toString() + "\n";
            }
            response.setHeader("Content-Disposition", "attachment; filename=\"Crowd_BulkUserManagement_Audit_Logs.csv\"");
            response.setHeader("Cache-Control", "max-age=0");
            response.setHeader("Pragma", "");
            response.setContentType("text/csv");
            response.getOutputStream().write(str.getBytes());
        } else {
            LOGGER.debug("You do not have administrator privilege to Perform the Operation. ");
            sendErrorResponse("Error_Admin_Privilege", response);
        }
    }

    /**
     * Validates whether the current user has administrator privileges.
     *
     * @return Boolean indicating whether the user is an administrator
     */
    public Boolean doValidate() {
        UserProfile user = userManager.getRemoteUser();
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends an error response with a custom error message.
     *
     * @param errorMessages the error message to send
     * @param resp the HTTP servlet response
     * @throws IOException if an I/O error occurs
     */
    private void sendErrorResponse(String errorMessages, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getOutputStream().write(errorMessages.getBytes());
        resp.getOutputStream().close();
    }
}
