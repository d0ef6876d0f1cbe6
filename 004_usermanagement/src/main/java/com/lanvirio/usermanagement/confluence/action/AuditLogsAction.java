/*
 * Struts action behind an audit log page. On each request it may first save the auto-delete choice
 * and schedule or unschedule the clean-up task. It then takes search keywords, filters and page
 * bounds either from bound form fields or from URL parameters and asks the settings object for the
 * stored log entries that match. One page of those JSON strings is decoded with Gson into
 * CommonAuditLogDetails for the view, the page count is derived, and auto-delete and license
 * values are reloaded for display. getNumberOfPagesList relies on execute having set numberOfPages
 * first.
 */
package com.lanvirio.usermanagement.confluence.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.google.gson.Gson;
import com.lanvirio.usermanagement.confluence.common.CommonAuditLogDetails;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginCommonConstants;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginHandler;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.confluence.scheduler.AuditLogScheduler;
import com.lanvirio.usermanagement.confluence.utility.OfflineLicenseSettings;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class AuditLogsAction extends ConfluenceActionSupport {

    private static Log LOGGER = LogFactory.getLog(AuditLogsAction.class);
    private UserManagementPluginSettings settings;
    private UserManagementPluginHandler pluginHandler;
    private OfflineLicenseSettings licenseSettings;
    /**
     * Holds the entry decoded last in execute's page loop, so after a request it is the final
     * entry of the shown page, or stays unset when the page is empty.
     */
    CommonAuditLogDetails backToObject;
    /**
     * True when the search form itself was submitted; execute then ignores the URL parameters and
     * restarts at the first page.
     */
    private Boolean auditLogsUserDetailsSubmitted;
    // Audit Logs Check
    private AuditLogScheduler auditLogScheduler;
    /**
     * Username and IP keywords are never null after execute's first steps, because blank values
     * become "" and are then trimmed.
     */
    private String auditLogUsernameSearchKeyword;
    private String auditLogIpSearchKeyword;
    /**
     * The three filters fall back to "All Days", "All Actions" and "All Status" when blank, and
     * are passed to the settings filter in that form.
     */
    private String filterUsersByPeriod;
    private String filterUsersByAction;
    private String filterByStatus;
    /**
     * Raw stored entries, one JSON string each, as returned by the settings object.
     */
    private List< String > auditLogs;
    private List< CommonAuditLogDetails > listOfAuditLogsObjects = new ArrayList<>();
    /**
     * Decoded entries for the current page only; execute appends to it, relying on each request
     * getting a fresh action instance.
     */
    private List< CommonAuditLogDetails > auditLogsToDisplay = new ArrayList<>();
    private List< String > auditLogsAfterAllFilters = new ArrayList<>();
    private Boolean autoDeleteAuditLogs;
    /**
     * Guard for the auto-delete block: without it a plain page load would overwrite the stored
     * auto-delete flag.
     */
    private Boolean autoDeleteAuditLogsDetailsSubmitted;
    /**
     * Kept as text because it comes from a form field; it is parsed on submit and refilled from
     * the stored number at the end of execute.
     */
    private String autoDeleteLogsAfterDays;
    private List< String > numberOfPagesList;
    private Integer numberOfRecordsPerPage;
    private List< String > currentPageUsersList;
    private boolean isDatacenter;
    private boolean isOfflineLicensevalid = false;

    // Pagination
    private Integer selectedPage;
    /**
     * startIndex and endIndex are 1-based inclusive record positions; numberOfPages is the
     * rounded-up page count of the filtered list.
     */
    private Integer startIndex;
    private Integer endIndex;
    private Integer numberOfPages;


    /**
     * settings supplies the stored logs, the filtering and the auto-delete values;
     * auditLogScheduler runs or stops the clean-up task; licenseSettings feeds the two license
     * flags.
     */
    public AuditLogsAction( UserManagementPluginSettings settings, UserManagementPluginHandler pluginHandler,
            AuditLogScheduler auditLogScheduler, OfflineLicenseSettings licenseSettings ) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.auditLogScheduler = auditLogScheduler;
        this.licenseSettings = licenseSettings;

    }


    /**
     * Steps run in a fixed order: save settings, settle keywords and filters, work out page
     * bounds, filter, slice, decode, count pages, reload display values. It always returns
     * "success".
     */
    @Override
    public String execute() throws Exception {
        LOGGER.debug( "AuditLogsAction doExecute called" );

        HttpServletRequest request = getCurrentRequest();

        String startIndexAsString = "";
        String endIndexAsString = "";

        // BooleanUtils.toBoolean treats a null flag as false, so only an explicit submit of the
        // auto-delete form reaches this block.
        if ( BooleanUtils.toBoolean( this.autoDeleteAuditLogsDetailsSubmitted ) ) {
            // The flag is stored before the branch, so both the enable and disable paths persist
            // the user's choice.
            this.settings.setAutoDeleteAuditLogs( BooleanUtils.toBoolean( this.autoDeleteAuditLogs ) );

            if ( BooleanUtils.toBoolean( this.autoDeleteAuditLogs ) ) {
                // A days value that does not parse as an integer keeps the stored days, so the
                // enabled flag stored above always comes with a schedule.
                int days = NumberUtils.toInt( this.autoDeleteLogsAfterDays, this.settings.getAutoDeleteLogsAfterDays() );
                this.settings.setAutoDeleteLogsAfterDays( days );
                LOGGER.debug( "Scheduling Task" );
                // The scheduler is told after the new day count is stored, so the task is
                // scheduled with the updated days.
                auditLogScheduler.schedule(true);
            } else {
                this.settings.setAutoDeleteAuditLogs( false );
                LOGGER.debug( "Un-scheduling Task" );
                auditLogScheduler.unschedule(true);
            }
        }

        // Replacing blank with "" keeps the trim calls further down from meeting null.
        if ( StringUtils.isBlank( this.auditLogUsernameSearchKeyword ) ) {
            this.auditLogUsernameSearchKeyword = "";
        }

        if ( StringUtils.isBlank( this.auditLogIpSearchKeyword ) ) {
            this.auditLogIpSearchKeyword = "";
        }

        // A form submit leaves both index strings blank, which sends the page calculation below to
        // the first page.
        if ( BooleanUtils.toBoolean( this.auditLogsUserDetailsSubmitted ) ) {

            startIndexAsString = "";
            endIndexAsString = "";

        } else {

            // Pagination links carry the search state in these URL parameters; each one only
            // replaces the bound value when it is not blank.
            String usernameSearchKeyword = request.getParameter( "logsUsernameSearchKeywordUrl" );
            String ipSearchKeyword = request.getParameter( "logsIpSearchKeywordUrl" );
            String actionSearchFilter = request.getParameter( "actionSearchFilter" );
            String periodSearchFilter = request.getParameter( "periodSearchFilter" );
            String statusSearchFilter = request.getParameter( "statusSearchFilter" );

            if ( StringUtils.isNotBlank( usernameSearchKeyword ) ) {
                this.auditLogUsernameSearchKeyword = usernameSearchKeyword.trim();
            }

            if ( StringUtils.isNotBlank( ipSearchKeyword ) ) {
                this.auditLogIpSearchKeyword = ipSearchKeyword.trim();
            }

            if ( StringUtils.isNotBlank( actionSearchFilter ) ) {
                filterUsersByAction = actionSearchFilter.trim();
            }

            if ( StringUtils.isNotBlank( periodSearchFilter ) ) {
                filterUsersByPeriod = periodSearchFilter.trim();
            }

            if ( StringUtils.isNotBlank( statusSearchFilter ) ) {
                filterByStatus = statusSearchFilter.trim();
            }

            // Raw strings; blank or missing values are handled by the blank check in the page
            // calculation.
            startIndexAsString = request.getParameter( "startIndex" );

            endIndexAsString = request.getParameter( "endIndex" );
        }

        // Form-bound keywords reach here untrimmed, so they are trimmed again for both paths.
        this.auditLogUsernameSearchKeyword = this.auditLogUsernameSearchKeyword.trim();
        this.auditLogIpSearchKeyword = this.auditLogIpSearchKeyword.trim();

        this.numberOfRecordsPerPage = UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE;

        // With both bounds blank the first page is chosen: startIndex 1 and endIndex equal to the
        // page size.
        if ( StringUtils.isBlank( startIndexAsString ) && StringUtils.isBlank( endIndexAsString ) ) {
            this.selectedPage = 1;
            this.startIndex = 1;
            this.endIndex = this.numberOfRecordsPerPage;

        } else {
            // The bounds from the link are parsed as integers and the page number derived from
            // endIndex; with a page size of 10, startIndex 11 and endIndex 20 give selectedPage 2.
            this.startIndex = Integer.parseInt( startIndexAsString );
            this.endIndex = Integer.parseInt( endIndexAsString );
            this.selectedPage = this.endIndex / UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE;
        }

        // Defaults are applied after the URL step so a missing parameter and a blank form field
        // end the same way.
        if ( StringUtils.isBlank( this.filterUsersByAction ) ) {
            this.filterUsersByAction = "All Actions";
        }

        if ( StringUtils.isBlank( this.filterUsersByPeriod ) ) {
            this.filterUsersByPeriod = "All Days";
        }

        if(StringUtils.isBlank(this.filterByStatus)) {
        	this.filterByStatus="All Status";
        }

        // The full stored list is read on every request; filtering happens afterwards, not in
        // storage.
        this.auditLogs = this.settings.getAuditLogs();

        LOGGER.debug( "auditLogs = " + auditLogs );
        LOGGER.info("auditLogUsernameSearchKeyword =  " + auditLogUsernameSearchKeyword);
        LOGGER.info("auditLogIpSearchKeyword =  " + auditLogIpSearchKeyword);
        LOGGER.info("filterUsersByAction=  " + filterUsersByAction);
        LOGGER.info("filterUsersByPeriod =  " + filterUsersByPeriod);
        LOGGER.info("filterByStatus= " + filterByStatus);

        // Arguments go in the order keyword, IP, action, status, period, which differs from the
        // order the fields are declared.
        auditLogsAfterAllFilters = this.settings.getLogsToDisplay( auditLogs, auditLogUsernameSearchKeyword, auditLogIpSearchKeyword,
                filterUsersByAction, filterByStatus, filterUsersByPeriod );

        // The 1-based bounds are shifted to 0-based list positions; startIndex 11 and endIndex 20
        // select list items 10 to 19.
        this.currentPageUsersList = getSelectedDetailsForPaginationForLogs( auditLogsAfterAllFilters, this.startIndex - 1,
                this.endIndex - 1 );

        Gson gson = new Gson();

        // Each string on the page is parsed with Gson into a CommonAuditLogDetails and appended in
        // list order.
        for ( int counter = 0; counter < currentPageUsersList.size(); counter++ ) {
            backToObject = gson.fromJson( currentPageUsersList.get( counter ), CommonAuditLogDetails.class );
            auditLogsToDisplay.add( backToObject );
        }

        LOGGER.debug( "auditLogsAfterAllFilters = " + auditLogsAfterAllFilters );
        LOGGER.debug( "current auditLog list = " + currentPageUsersList );
        LOGGER.debug( "auditLogsToDisplay = " + auditLogsToDisplay );

        // Integer division plus one extra page for a remainder rounds up: 25 entries at 10 per
        // page give 2, then 25 > 20 adds one for 3; exactly 20 gives 2; an empty list gives 0.
        this.numberOfPages = auditLogsAfterAllFilters.size() / UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE;

        if ( auditLogsAfterAllFilters.size() > ( this.numberOfPages * UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE ) ) {
            this.numberOfPages++;
        }

        LOGGER.debug( "number of pages = " + numberOfPages );

        // Runs last, so the view shows the auto-delete values just saved above rather than the
        // submitted strings.
        this.initializeAuditLogs();

        return "success";

    }


    /**
     * Copies items from startIndex to endIndex inclusive, both 0-based, stopping early at the end
     * of the list.
     */
    public List< String > getSelectedDetailsForPaginationForLogs( List< String > detailsList, Integer startIndex, Integer endIndex ) {
        List< String > selectedDetailsPagination = new ArrayList< String >();

        // A range that starts past the list end yields an empty list, which makes the display loop
        // in execute add nothing.
        for ( int counter = startIndex; counter <= endIndex && counter < detailsList.size(); counter++ ) {
            selectedDetailsPagination.add( detailsList.get( counter ) );
        }

        LOGGER.debug( "Selected Details : " + selectedDetailsPagination );

        return selectedDetailsPagination;

    }


    /**
     * Reads back the stored auto-delete flag and day count, turning the count into text for the
     * form field, and refreshes both license flags from licenseSettings.
     */
    private void initializeAuditLogs() {
        this.autoDeleteAuditLogs = this.settings.getAutoDeleteAuditLogs();
        this.autoDeleteLogsAfterDays = this.settings.getAutoDeleteLogsAfterDays().toString();
        this.isOfflineLicensevalid = this.licenseSettings.isOfflineLicenseValid();
        this.isDatacenter = this.licenseSettings.isDatacenter();

    }


    @StrutsParameter
    public boolean getIsOfflineLicensevalid() {
        return isOfflineLicensevalid;
    }


    public void setIsOfflineLicensevalid( boolean isOfflineLicensevalid ) {
        this.isOfflineLicensevalid = isOfflineLicensevalid;
    }


    @StrutsParameter
    public boolean getIsDatacenter() {
        return isDatacenter;
    }


    public void setIsDatacenter( boolean datacenter ) {
        isDatacenter = datacenter;
    }


    /**
     * Set from the search form; see the branch in execute that it selects.
     */
    @StrutsParameter
    public Boolean getAuditLogsUserDetailsSubmitted() {
        return auditLogsUserDetailsSubmitted;
    }


    @StrutsParameter
    public void setAuditLogsUserDetailsSubmitted( Boolean auditLogsUserDetailsSubmitted ) {
        this.auditLogsUserDetailsSubmitted = auditLogsUserDetailsSubmitted;
    }


    @StrutsParameter
    public Boolean getAutoDeleteAuditLogs() {
        return autoDeleteAuditLogs;
    }


    /**
     * Bound from the auto-delete form, then replaced with the stored value at the end of execute.
     */
    @StrutsParameter
    public void setAutoDeleteAuditLogs( Boolean autoDeleteAuditLogs ) {
        this.autoDeleteAuditLogs = autoDeleteAuditLogs;
    }


    @StrutsParameter
    public Boolean getAutoDeleteAuditLogsDetailsSubmitted() {
        return autoDeleteAuditLogsDetailsSubmitted;
    }


    @StrutsParameter
    public void setAutoDeleteAuditLogsDetailsSubmitted( Boolean autoDeleteAuditLogsDetailsSubmitted ) {
        this.autoDeleteAuditLogsDetailsSubmitted = autoDeleteAuditLogsDetailsSubmitted;
    }


    @StrutsParameter
    public String getAutoDeleteLogsAfterDays() {
        return autoDeleteLogsAfterDays;
    }


    /**
     * Any text is accepted here; execute parses it and falls back to the stored days when it is
     * not an integer.
     */
    @StrutsParameter
    public void setAutoDeleteLogsAfterDays( String autoDeleteLogsAfterDays ) {
        this.autoDeleteLogsAfterDays = autoDeleteLogsAfterDays;
    }


    @StrutsParameter
    public List< String > getAuditLogs() {
        return auditLogs;
    }


    @StrutsParameter
    public void setAuditLogs( List< String > auditLogs ) {
        this.auditLogs = auditLogs;
    }


    @StrutsParameter
    public String getAuditLogUsernameSearchKeyword() {
        return auditLogUsernameSearchKeyword;
    }


    @StrutsParameter
    public void setAuditLogUsernameSearchKeyword( String auditLogUsernameSearchKeyword ) {
        this.auditLogUsernameSearchKeyword = auditLogUsernameSearchKeyword;
    }


    @StrutsParameter
    public String getAuditLogIpSearchKeyword() {
        return auditLogIpSearchKeyword;
    }


    @StrutsParameter
    public void setAuditLogIpSearchKeyword( String auditLogIpSearchKeyword ) {
        this.auditLogIpSearchKeyword = auditLogIpSearchKeyword;
    }


    @StrutsParameter
    public String getFilterUsersByPeriod() {
        return filterUsersByPeriod;
    }


    @StrutsParameter
    public void setFilterUsersByPeriod( String filterUsersByPeriod ) {
        this.filterUsersByPeriod = filterUsersByPeriod;
    }


    @StrutsParameter
    public String getFilterUsersByAction() {
        return filterUsersByAction;
    }


    @StrutsParameter
    public void setFilterUsersByAction( String filterUsersByAction ) {
        this.filterUsersByAction = filterUsersByAction;
    }


    @StrutsParameter
    public String getFilterByStatus() {
        return filterByStatus;
    }


    @StrutsParameter
    public void setFilterByStatus( String filterByStatus ) {
        this.filterByStatus = filterByStatus;
    }


    @StrutsParameter
    public List< String > getAuditLogsAfterAllFilters() {
        return auditLogsAfterAllFilters;
    }


    @StrutsParameter
    public void setAuditLogsAfterAllFilters( List< String > auditLogsAfterAllFilters ) {
        this.auditLogsAfterAllFilters = auditLogsAfterAllFilters;
    }


    @StrutsParameter
    public Integer getStartIndex() {
        return startIndex;
    }


    /**
     * Bound values are overwritten in execute, which takes the bounds from the URL parameters or
     * from the first-page defaults.
     */
    @StrutsParameter
    public void setStartIndex( Integer startIndex ) {
        this.startIndex = startIndex;
    }


    @StrutsParameter
    public Integer getEndIndex() {
        return endIndex;
    }


    @StrutsParameter
    public void setEndIndex( Integer endIndex ) {
        this.endIndex = endIndex;
    }


    @StrutsParameter
    public Integer getSelectedPage() {
        return selectedPage;
    }


    @StrutsParameter
    public void setSelectedPage( Integer selectedPage ) {
        this.selectedPage = selectedPage;
    }


    @StrutsParameter
    public Integer getNumberOfPages() {
        return numberOfPages;
    }


    @StrutsParameter
    public void setNumberOfPages( Integer numberOfPages ) {
        this.numberOfPages = numberOfPages;
    }


    @StrutsParameter
    public List< String > getNumberOfPagesList() {
        // Rebuilt on each call as the strings "1" to numberOfPages, so 3 pages give "1", "2", "3"
        // and 0 pages give an empty list.
        numberOfPagesList = new ArrayList<>();
        for ( int i = 1; i <= numberOfPages; i++ ) {
            numberOfPagesList.add( "" + i );
        }
        return numberOfPagesList;
    }


    @StrutsParameter
    public void setNumberOfPagesList( List< String > numberOfPagesList ) {
        this.numberOfPagesList = numberOfPagesList;
    }


    @StrutsParameter
    public List< String > getCurrentPageUsersList() {
        return currentPageUsersList;
    }


    @StrutsParameter
    public void setCurrentPageUsersList( List< String > currentPageUsersList ) {
        this.currentPageUsersList = currentPageUsersList;
    }


    @StrutsParameter
    public Integer getNumberOfRecordsPerPage() {
        return numberOfRecordsPerPage;
    }


    @StrutsParameter
    public void setNumberOfRecordsPerPage( Integer numberOfRecordsPerPage ) {
        this.numberOfRecordsPerPage = numberOfRecordsPerPage;
    }


    public UserManagementPluginSettings getSettings() {
        return settings;
    }


    public void setSettings( UserManagementPluginSettings settings ) {
        this.settings = settings;
    }


    public UserManagementPluginHandler getPluginHandler() {
        return pluginHandler;
    }


    public void setPluginHandler( UserManagementPluginHandler pluginHandler ) {
        this.pluginHandler = pluginHandler;
    }


    @StrutsParameter
    public CommonAuditLogDetails getBackToObject() {
        return backToObject;
    }


    @StrutsParameter
    public void setBackToObject( CommonAuditLogDetails backToObject ) {
        this.backToObject = backToObject;
    }


    @StrutsParameter
    public List< CommonAuditLogDetails > getListOfAuditLogsObjects() {
        return listOfAuditLogsObjects;
    }


    @StrutsParameter
    public void setListOfAuditLogsObjects( List< CommonAuditLogDetails > listOfAuditLogsObjects ) {
        this.listOfAuditLogsObjects = listOfAuditLogsObjects;
    }


    @StrutsParameter
    public List< CommonAuditLogDetails > getAuditLogsToDisplay() {
        return auditLogsToDisplay;
    }


    @StrutsParameter
    public void setAuditLogsToDisplay( List< CommonAuditLogDetails > auditLogsToDisplay ) {
        this.auditLogsToDisplay = auditLogsToDisplay;
    }
}
