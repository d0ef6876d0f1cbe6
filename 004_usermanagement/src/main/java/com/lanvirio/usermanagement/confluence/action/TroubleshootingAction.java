/*
 * Backs a Confluence troubleshooting page through the action framework. The constructor copies the
 * plugin's base URL into both `setting` and `contextPath`. Lombok getters and setters expose every
 * field to the view. `execute` only picks between the "invalid" and "success" results, based on
 * the license check.
 */
package com.lanvirio.usermanagement.confluence.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * `isDatacenter` starts false because it is a primitive, and `isOfflineLicensevalid` is false
 * explicitly. The shown code never assigns either afterwards.
 */
public class TroubleshootingAction extends ConfluenceActionSupport {
    private static Logger LOGGER = LoggerFactory.getLogger(TroubleshootingAction.class);
    @Getter
    @Setter
    private UserManagementPluginSettings settings;
    @Getter
    @Setter
    private String setting;
    @Getter
    @Setter
    private ConfluenceUserManagementUtility usermanagementutils;
    @Getter
    @Setter
    private boolean isDatacenter;
    @Getter
    @Setter
    private boolean isOfflineLicensevalid = false;
    @Getter
    @Setter
    private String contextPath;


    /**
     * Both `setting` and `contextPath` are read once here, so a base URL changed later is not seen
     * by an action instance that already exists.
     */
    public TroubleshootingAction(UserManagementPluginSettings settings, ConfluenceUserManagementUtility usermanagementutils) {
        this.settings = settings;
        this.usermanagementutils = usermanagementutils;
        this.setting = settings.getBaseURL();
        this.contextPath = settings.getBaseURL();
    }

    @Override
    public String execute() throws Exception {

        // The license check comes before any other work, so an unlicensed request never reaches
        // the "success" result.
        if (!usermanagementutils.isLicenseValid()) {
            LOGGER.debug("Invalid License ");
            return "invalid";
        }
        return "success";
    }
}
