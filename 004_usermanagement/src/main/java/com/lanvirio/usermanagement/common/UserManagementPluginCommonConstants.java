/*
 * Supplies the settings keys this module reads and writes, as enum constants plus four plain
 * String keys, together with default values and unit constants. The handler in this package uses
 * ONE_DAY_TIME_IN_MILLISECOND to turn a day count into a cutoff time.
 */
package com.lanvirio.usermanagement.common;

/**
 * Each constant carries the full settings key string, with the common "lanvirio.usermanagement."
 * prefix, and getKey returns it unchanged.
 */
public enum UserManagementPluginCommonConstants {

    /**
     * Each key string repeats its constant name after the shared prefix, so renaming a constant
     * without changing its string keeps the stored key the same.
     */
    NUMBER_OF_USER_INACTIVE_DAYS("lanvirio.usermanagement.NUMBER_OF_USER_INACTIVE_DAYS"),
    MAIL_SERVER("lanvirio.usermanagement.MAIL_SERVER"),
    AUTO_DEACTIVATE_NEVER_LOGGEDIN_USERS("lanvirio.usermanagement.AUTO_DEACTIVATE_NEVER_LOGGEDIN_USERS"),
    SEND_MAIL_TO_NEVER_LOGGED_IN_USERS("lanvirio.usermanagement.SEND_MAIL_TO_NEVER_LOGGED_IN_USERS"),
    MAIL_SERVER_FOR_NEVER_LOGGED_IN("lanvirio.usermanagement.MAIL_SERVER_FOR_NEVER_LOGGED_IN"),
    MAIL_PERIOD_FOR_NEVER_LOGGED_IN_USERS("lanvirio.usermanagement.MAIL_PERIOD_FOR_NEVER_LOGGED_IN_USERS"),
    MAIL_SUB_FOR_NEVER_LOGGED_IN_USERS("lanvirio.usermanagement.MAIL_SUB_FOR_NEVER_LOGGED_IN_USERS"),
    MAIL_TEXT_FOR_NEVER_LOGGED_IN_USERS("lanvirio.usermanagement.MAIL_TEXT_FOR_NEVER_LOGGED_IN_USERS"),

    AUTO_DEACTIVATE_USER("lanvirio.usermanagement.AUTO_DEACTIVATE_USER"),
    AUTO_DELETE_USER("lanvirio.usermanagement.AUTO_DELETE_USER"),
    ENABLE_AUTO_REMOVE_GROUP("lanvirio.usermanagement.ENABLE_AUTO_REMOVE_GROUP"),
    PREVIOUS_SCHEDULER_FLAG("lanvirio.usermanagement.PREVIOUS_SCHEDULER_FLAG"),
    EXPORT_USERS_FLAG_EVAL_LICENSE("lanvirio.usermanagement.EXPORT_USERS_FLAG_EVAL_LICENSE"),
    AUTO_REACTIVATE_USER("lanvirio.usermanagement.AUTO_REACTIVATE_USER"),
    ADD_GROUP_TO_INACTIVE_USER("lanvirio.usermanagement.ADD_GROUP_TO_INACTIVE_USER"),
    ADD_GROUP_LIST("lanvirio.usermanagement.ADD_GROUP_LIST"),
    ADD_GROUPS_TO_ACTIVE_USER("lanvirio.usermanagement.ADD_GROUPS_TO_ACTIVE_USER"),
    GROUP_ASSIGN_TO_ACTIVE_USER("lanvirio.usermanagement.GROUP_ASSIGN_TO_ACTIVE_USER"),
    NUMBER_OF_DAYS_AFTER_USER_CREATION("lanvirio.usermanagement.NUMBER_OF_DAYS_AFTER_USER_CREATION"),
    CUSTOM_SCHEDULER_TIME_HOUR("lanvirio.usermanagement.CUSTOM_SCHEDULER_TIME_HOUR"),
    CUSTOM_SCHEDULER_TIME_MINUTE("lanvirio.usermanagement.CUSTOM_SCHEDULER_TIME_MINUTE"),
    ONLY_LOGGEDIN_ONCE("lanvirio.usermanagement.ONLY_LOGGEDIN_ONCE"),
    NUMBER_OF_DAYS_CHECK_FOR_ONLY_LOGGEDIN_ONCE("lanvirio.usermanagement.NUMBER_OF_DAYS_CHECK_FOR_ONLY_LOGGEDIN_ONCE"),
    SCHEDULER_DAYS("lanvirio.usermanagement.SCHEDULER_DAYS"),
    PREVIOUS_SCHEDULER_DATE("lanvirio.usermanagement.PREVIOUS_SCHEDULER_DATE"),
    NEXT_SCHEDULER_DATE("lanvirio.usermanagement.NEXT_SCHEDULER_DATE"),
    ENABLE_EXCLUDE_GROUPS("lanvirio.usermanagement.ENABLE_EXCLUDE_GROUPS"),
    /**
     * The key string copies the constant name with its mixed case exactly, so data stored under
     * this key is found only with that exact spelling.
     */
    MAIL_NOTIFICATIoN_CHECK("lanvirio.usermanagement.MAIL_NOTIFICATIoN_CHECK"),
    MAIL_TEXT("lanvirio.usermanagement.MAIL_TEXT"),
    MAIL_SUBJECT_TEXT("lanvirio.usermanagement.MAIL_SUBJECT_TEXT"),
    MAIL_PERIOD("lanvirio.usermanagement.MAIL_PERIOD"),
    AUTO_DELETE_AUDIT_LOGS("lanvirio.usermanagement.AUTO_DELETE_AUDIT_LOGS"),
    AUTO_DELETE_AUDIT_LOGS_AFTER_DAYS("lanvirio.usermanagement.AUTO_DELETE_AUDIT_LOGS_AFTER_DAYS"),
    EXCLUDE_GROUPS("lanvirio.usermanagement.EXCLUDE_GROUPS"),
    AUTO_REMOVE_GROUPS("lanvirio.usermanagement.AUTO_REMOVE_GROUPS"),
    USERNAME_SUFFIX("lanvirio.usermanagement.USERNAME_SUFFIX"),
    GROUPS_TO_DELETE("lanvirio.usermanagement.GROUPS_TO_DELETE"),
    AUDIT_LOGS("lanvirio.usermanagement.AUDIT_LOGS"),
    GROUP_MANAGEMENT_SELECTION("lanvirio.usermanagement.GROUP_MANAGEMENT_SELECTION"),
    GROUP_CREATION_SELECTION("lanvirio.usermanagement.GROUP_CREATION_SELECTION"),
    MANUALLY_GROUP_CREATION("lanvirio.usermanagement.MANUALLY_GROUP_CREATION"),
    IS_DEBUGLOGS_ENABLED("lanvirio.usermanagement.IS_DEBUGLOGS_ENABLED"),

    /**
     * The start and end keys come as a pair and bound a last-login-time range; the sort key sits
     * between them.
     */
    START_DATE_LASTLOGINTIME("lanvirio.usermanagement.START_DATE_LASTLOGINTIME"),
    SORT_BY_LAST_LOGIN_TIME("lanvirio.usermanagement.SORT_BY_LAST_LOGIN_TIME"),
    END_DATE_LASTLOGINTIME("lanvirio.usermanagement.END_DATE_LASTLOGINTIME");


    /**
     * Set only by the constructor and returned by getKey; no other code here changes it.
     */
    private String key;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; for example, 7 days × 86,400,000 = 604,800,000
     * ms.
     */
    public static final long ONE_DAY_TIME_IN_MILLISECOND = 86400000;
    /**
     * Page size for user lists, held as a boxed Integer.
     */
    public static final Integer MO_NUMBER_OF_USER_PER_PAGE = 20;
    /**
     * The default day count is kept as the text "30", not as a number, so callers must parse it
     * before doing arithmetic.
     */
    public static final String DEAFULT_NUMBER_OF_DAYS = "30";
    public static final String DEFAULT_GROUP_SELECTION = "groupCreationAction";
    public static final String DEFAULT_GROUP_CREATION_SELECTION = "manuallyAdding";
    /**
     * A day count that matches the units expected by the handler's autoDeleteAuditLogs.
     */
    public static final Integer AUTO_CLEAR_LOG_TIME = 7;

    /**
     * These keys use the same prefix but are plain Strings, not enum constants, so they have no
     * getKey; the ACTIVE and INACTIVE constants map to key text that reads ACTIVATE and
     * INACTIVATE.
     */
    public static final String OFFLINE_LICENSE_KEY = "lanvirio.usermanagement.OFFLINE_LICENSE_KEY";
    public static final String MO_UM_ACTIVE_USERS_LIST = "lanvirio.usermanagement.ACTIVATE_USERS_LIST";
    public static final String MO_UM_INACTIVE_USERS_LIST = "lanvirio.usermanagement.INACTIVATE_USERS_LIST";
    public static final String MO_UM_USER_MIGRATED = "lanvirio.usermanagement.USER_MIGRATED";

    UserManagementPluginCommonConstants(String keyprop) {
        this.key=keyprop;
    }

    public String getKey() {
        return key;
    }
}
