/*
 * Runs the Confluence admin page for offline licensing: a site administrator uploads a license
 * file, the key is validated and saved, and the stored license's details are exposed to the page.
 * execute first enforces websudo and sends data center installs to the bulk user management page.
 * It then checks for the ADMINISTER permission and, if a file was submitted, reads it through
 * handleUpload, validates it with licenseSettings and saves it through settings. Afterwards it
 * fills the display fields from the stored license and calls initialize to refresh the flags. Each
 * return gives INPUT, so the same form is rendered with whatever messages and fields were set.
 */
package com.lanvirio.usermanagement.confluence.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.xwork.FileUploadUtils;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.utility.ConfluenceUserManagementUtility;
import com.lanvirio.usermanagement.confluence.utility.OfflineLicenseSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class OfflineLicensingAction extends ConfluenceActionSupport {

    private static Log LOGGER = LogFactory.getLog(OfflineLicensingAction.class);

    private UserManagementPluginHandler pluginHandler;

    private OfflineLicenseSettings licenseSettings;

    private String platform;

    private UserManagementPluginSettings settings;

    private File licenseFile;

    /**
     * Set to true only when a submitted key is missing or fails validation; the page reads it
     * through isError.
     */
    private boolean error = false;

    private boolean isOfflineLicensevalid = false;

    private boolean isDatacenter;

    /**
     * "Fetching" is what the page shows until execute replaces it; execute assigns expiryDate,
     * serverId and userTier, while domainName changes only through its setter.
     */
    private String expiryDate = "Fetching";

    private String serverId = "Fetching";

    private String domainName = "Fetching";

    private String userTier = "Fetching";

    /**
     * Boxed flag bound from the request; BooleanUtils.toBoolean treats null as false, so a plain
     * page load skips the upload branch.
     */
    private Boolean licenseFileSubmitted;

    /**
     * True when the utility reports a maximum user count of exactly 0; computed before the admin
     * check, so it is set for every caller.
     */
    private Boolean maxUsersLicense;

    private ConfluenceUserManagementUtility userManagementUtility;

    public OfflineLicensingAction(UserManagementPluginSettings settings,
                           UserManagementPluginHandler pluginHandler, OfflineLicenseSettings licenseSettings, ConfluenceUserManagementUtility userManagementUtility) {
        this.pluginHandler = pluginHandler;
        this.settings = settings;
        this.licenseSettings = licenseSettings;
        this.userManagementUtility = userManagementUtility;
    }

    @Override
    public String execute() throws Exception {
        LOGGER.debug("OfflineLicensingAction called");
        final HttpServletRequest request = getCurrentRequest();
        final HttpServletResponse response = ServletContextThreadLocal.getResponse();
        // Runs before any license work so that websudo is enforced even for the data center
        // redirect.
        pluginHandler.enforceWebsudoProtection(request, response);

        if (licenseSettings.isDatacenter()) {
            // The redirect is committed on the response, yet INPUT is still returned to the action
            // framework.
            response.sendRedirect("/plugins/servlet/usermanagement/bulkusermanagementaction");
            return INPUT;
        }

        ConfluenceUser confluenceUser = null;
        confluenceUser = AuthenticatedUserThreadLocal.get();
        // Starts as false so an anonymous request, where no user is bound to the thread, takes the
        // non-admin branch.
        Boolean isAdmin = Boolean.FALSE;
        if (confluenceUser != null) {
            isAdmin = permissionManager.hasPermission(confluenceUser, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
        }

        this.maxUsersLicense = (userManagementUtility.getMaxUsers() == 0);
        LOGGER.debug("BooleanUtils.toBoolean(this.licenseFileSubmitted : " + BooleanUtils.toBoolean(this.licenseFileSubmitted));
        if(isAdmin) {
            if(BooleanUtils.toBoolean(this.licenseFileSubmitted)){
                String licenseKey = handleUpload();
                // A null key, meaning no uploaded file or a read failure, goes straight to the
                // error branch without validation; the one-argument check validates the candidate
                // key before it is saved.
                if (licenseKey != null && licenseSettings.isOfflineLicenseValid(licenseKey)) {
                    settings.setOfflineLicenseKey(licenseKey);
                    LOGGER.debug("Uploaded License is valid and license applied");
                    addActionMessage(getText("user-management.license.success"), "success",true, null);
                    this.isOfflineLicensevalid = true;
                } else {
                    addActionError("Invalid/Expired License");
                    LOGGER.debug("Invalid License file uploaded");
                    this.isOfflineLicensevalid = false;
                    this.error = true;
                }
            }

            // Checks the stored license after any save, so a key applied in this request shows its
            // details at once; after a failed upload, the earlier stored license is still shown if
            // valid.
            if (licenseSettings.isOfflineLicenseValid()) {
                userTier = Integer.toString(licenseSettings.getLicensedUserTier());
                if (licenseSettings.getLicenseDetails() != null) {
                    // Details are read by position: index 0 is the server id and index 1 the
                    // expiry date, each cast to String.
                    this.serverId = (String) licenseSettings.getLicenseDetails().get(0);
                    this.expiryDate = (String) licenseSettings.getLicenseDetails().get(1);
                }
            }
            // Overwrites isOfflineLicensevalid with the stored license's validity, so the page
            // flag reflects the saved state rather than the last upload; the upload outcome is
            // carried by error and the action messages.
            this.initialize();
        } else {
            LOGGER.debug("Not an administrator, returning");
            return INPUT;
        }
        return INPUT;

    }

    /**
     * Copies license validity and the data center flag from licenseSettings into the fields the
     * page reads.
     */
    public void initialize() {

        this.isOfflineLicensevalid = licenseSettings.isOfflineLicenseValid();
        this.isDatacenter = licenseSettings.isDatacenter();
        LOGGER.debug(" is data center =  " + this.isDatacenter);
    }

    /**
     * Returns the full text of the single uploaded file, or null when no file was sent or anything
     * throws; exceptions are logged and not rethrown.
     */
    private String handleUpload() throws IOException
    {
        //Retrieve the uploaded file and read its contents
        try {
            FileUploadUtils.UploadedFile file=  FileUploadUtils.getSingleUploadedFile();
            // No file part in the request gives null, which execute treats as an invalid license.
            if (file == null) return null;
            this.licenseFile = file.getFile();
            // IOUtils.toString without a charset reads the bytes in the platform default encoding.
            String licenseKey = IOUtils.toString( new FileInputStream( this.licenseFile ) );
            LOGGER.debug("License Key read, length : " + licenseKey.length());
            return licenseKey;
        } catch (Exception e) {
            LOGGER.error("Error occurred := ", e);
            return null;
        }
    }

    @StrutsParameter
    public String getPlatform() {
        return this.platform;
    }

    @StrutsParameter
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @StrutsParameter
    public UserManagementPluginSettings getuserManagementPluginSettings() {
        return this.settings;
    }

    @StrutsParameter
    public void setuserManagementPluginSettings(UserManagementPluginSettings settings) {
        this.settings = settings;
    }

    @StrutsParameter
    public UserManagementPluginHandler getuserManagementPluginHandler() {
        return this.pluginHandler;
    }

    @StrutsParameter
    public void setuserManagementPluginHandler(UserManagementPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    @StrutsParameter
    public Boolean getLicenseFileSubmitted() {
        return licenseFileSubmitted;
    }

    @StrutsParameter
    public void setLicenseFileSubmitted(Boolean licenseFileSubmitted) {
        this.licenseFileSubmitted = licenseFileSubmitted;
    }
    @StrutsParameter
    public ConfluenceUserManagementUtility getUserManagementUtility() {
        return userManagementUtility;
    }

    @StrutsParameter
    public void setUserManagementUtility(ConfluenceUserManagementUtility userManagementUtility) {
    }

    @StrutsParameter
    public Boolean getMaxUsersLicense() {
        return maxUsersLicense;
    }

    @StrutsParameter
    public void setMaxUsersLicense(Boolean maxUsersLicense) {
        this.maxUsersLicense = maxUsersLicense;
    }

    @StrutsParameter
    public File getLicenseFile() {
        return licenseFile;
    }

    @StrutsParameter
    public void setLicenseFile(File licenseFile) {
        this.licenseFile = licenseFile;
    }

    /**
     * The get-prefixed name makes the template property isOfflineLicensevalid, matching the field
     * name.
     */
    @StrutsParameter
    public boolean getIsOfflineLicensevalid() {
        return isOfflineLicensevalid;
    }

    @StrutsParameter
    public void setIsOfflineLicensevalid(boolean isOfflineLicensevalid) {
    }

    @StrutsParameter
    public boolean getIsDatacenter() {
        return isDatacenter;
    }

    @StrutsParameter
    public void setIsDatacenter(boolean datacenter) {
        isDatacenter = datacenter;
    }

    @StrutsParameter
    public String getExpiryDate() {
        return expiryDate;
    }

    @StrutsParameter
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    @StrutsParameter
    public String getServerId() {
        return serverId;
    }

    @StrutsParameter
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    @StrutsParameter
    public String getDomainName() {
        return domainName;
    }

    @StrutsParameter
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    @StrutsParameter
    public String getUserTier() {
        return userTier;
    }

    @StrutsParameter
    public void setUserTier(String userTier) {
        this.userTier = userTier;
    }

    @StrutsParameter
    public boolean isError() {
        return error;
    }

    @StrutsParameter
    public void setError(boolean error) {
        this.error = error;
    }
}
