/*
 * Serves a bundled CSV template as a file download, choosing the group or user sample by where the
 * request came from. The chosen file is read from the classpath as text, then written straight to
 * the servlet response from the constructor's HttpContext along with attachment and caching
 * headers.
 */
package com.lanvirio.usermanagement.confluence.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.web.context.HttpContext;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates a getter and setter for every field, including the static logger.
 */
@Setter
@Getter
public class DownloadCSVSampleAction extends ConfluenceActionSupport {

    private static Logger LOGGER = LoggerFactory.getLogger(DownloadCSVSampleAction.class);

    private static final String EXAMPLE_CSV_PATH = "/csvtempate/example_csv.csv";
    private static final String EXAMPLE_CSV_PATH_Group_Management="/csvtempate/group_example_csv.csv";

    private HttpContext staticHttpContext;
    private UserManagementPluginSettings settings;
    private boolean isDatacenter;
    private boolean isOfflineLicensevalid = false;

    public DownloadCSVSampleAction(HttpContext staticHttpContext) {
        this.staticHttpContext = staticHttpContext;
    }

    @Override
    public String execute() throws Exception {
        LOGGER.debug("Downloading Sample CSV file.");
        try {
            String exampleCSV;
            // The template choice rests only on this header, matched as a plain substring, so any
            // referring URL containing "group" gets the group template; without the header the
            // user template is sent.
            String refererUrl = getCurrentRequest().getHeader("referer");
            // The group template is served when the request comes from a group page
            if(refererUrl != null && refererUrl.contains("group")){
                // Both paths begin with "/", so getResource resolves them from the classpath root
                // rather than from the package of UserManagementPluginSettings.
                exampleCSV = IOUtils.toString(UserManagementPluginSettings.class.getResource(EXAMPLE_CSV_PATH_Group_Management),"UTF-8");
                staticHttpContext.getResponse().setHeader("Content-Disposition", "attachment; filename=\"group_example_csv.csv\"");
            }
            else{
                exampleCSV = IOUtils.toString(UserManagementPluginSettings.class.getResource(EXAMPLE_CSV_PATH),"UTF-8");
                staticHttpContext.getResponse().setHeader("Content-Disposition", "attachment; filename=\"example_csv.csv\"");
            }
            // Setting max-age to zero makes clients revalidate rather than reuse a stored copy of
            // the download.
            staticHttpContext.getResponse().setHeader("Cache-Control", "max-age=0");
            staticHttpContext.getResponse().setHeader("Pragma", "");
            staticHttpContext.getResponse().setContentType("application/octet-stream");
            staticHttpContext.getResponse().getOutputStream().write(exampleCSV.getBytes());
        } catch (Exception e) {
            LOGGER.error("An error occurred while downloading the csv file.", e);
            // Any failure in reading or writing returns INPUT, though some headers may already
            // have been set on the response.
            return INPUT;
        }
        // A null result tells the action framework that the response was written directly, so no
        // view is rendered.
        return null;
    }
}
