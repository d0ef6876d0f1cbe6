/*
 * Each constant carries one string key, set by the constructor and returned by getKey(), so code
 * that needs the key must call getKey() rather than name(). Most keys are the constant name behind
 * the shared "lanvirio.usermanagement." prefix, but several are not: some are lower-case, some
 * dotted, and one uses a different word. After the constants come static values that are not keys
 * of any constant: a day length in milliseconds that the handler uses for its audit-log cutoff, a
 * page size, default values, and four more keys held as plain strings.
 */
package com.lanvirio.usermanagement.confluence.common;

public enum UserManagementPluginCommonConstants {

    /**
     * The key text is the lookup value, not the constant name. Renaming a constant leaves its key
     * unchanged, but editing a key string gives a different key.
     */
    NUMBER_OF_USER_INACTIVE_DAYS("lanvirio.usermanagement.NUMBER_OF_USER_INACTIVE_DAYS"),
    MAIL_SERVER("lanvirio.usermanagement.MAIL_SERVER"),
    AUTO_DEACTIVATE_NEVER_LOGGEDIN_USERS("lanvirio.usermanagement.AUTO_DEACTIVATE_NEVER_LOGGEDIN_USERS"),
    SEND_MAIL_TO_NEVER_LOGGED_IN_USERS("lanvirio.usermanagement.SEND_MAIL_TO_NEVER_LOGGED_IN_USERS"),
    MAIL_SERVER_FOR_NEVER_LOGGED_IN("lanvirio.usermanagement.MAIL_SERVER_FOR_NEVER_LOGGED_IN"),
    MAIL_PERIOD_FOR_NEVER_LOGGED_IN_USERS("lanvirio.usermanagement.MAIL_PERIOD_FOR_NEVER_LOGGED_IN_USERS"),
    MAIL_SUB_FOR_NEVER_LOGGED_IN_USERS("lanvirio.usermanagement.MAIL_SUB_FOR_NEVER_LOGGED_IN_USERS"),
    MAIL_TEXT_FOR_NEVER_LOGGED_IN_USERS("lanvirio.usermanagement.MAIL_TEXT_FOR_NEVER_LOGGED_IN_USERS"),
    /**
     * This key is lower-case, unlike the name, so a key built from name() would not match it.
     */
    MAIL_SUBJECT_FOR_CREATED_USER("lanvirio.usermanagement.mail_subject_for_created_user"),
    MAIL_TEXT_FOR_CREATED_USER("lanvirio.usermanagement.mail_text_for_created_user"),
    /**
     * This key uses dotted lower-case words instead of the constant name, and so does the next
     * one.
     */
    SEND_MAIL_TO_IMPORT_USERS("lanvirio.usermanagement.send.mail.to.import.users"),
    SEND_PASSWORD_RESET_MAIL("lanvirio.usermanagement.send.password.reset.mail"),

    AUTO_DEACTIVATE_USER("lanvirio.usermanagement.AUTO_DEACTIVATE_USER"),
    AUTO_DELETE_USER("lanvirio.usermanagement.AUTO_DELETE_USER"),
    ENABLE_AUTO_REMOVE_GROUP("lanvirio.usermanagement.ENABLE_AUTO_REMOVE_GROUP"),
    /**
     * The mixed case "Add" is part of both the name and the key and must be matched exactly.
     */
    ENABLE_AUTO_Add_GROUP("lanvirio.usermanagement.ENABLE_AUTO_Add_GROUP"),
    ENABLE_CROWD_READ_ONLY_USER("lanvirio.usermanagement.ENABLE_CROWD_READ_ONLY_USER"),
    PREVIOUS_SCHEDULER_FLAG("lanvirio.usermanagement.PREVIOUS_SCHEDULER_FLAG"),
    EXPORT_USERS_FLAG_EVAL_LICENSE("lanvirio.usermanagement.EXPORT_USERS_FLAG_EVAL_LICENSE"),

    AUTO_REACTIVATE_USER("lanvirio.usermanagement.AUTO_REACTIVATE_USER"),
    ADD_GROUP_TO_INACTIVE_USER("lanvirio.usermanagement.ADD_GROUP_TO_INACTIVE_USER"),
    ADD_GROUP_LIST("lanvirio.usermanagement.ADD_GROUP_LIST"),
    REMOVE_GROUP_FROM_INACTIVE_USER("lanvirio.usermanagement.REMOVE_GROUP_FROM_INACTIVE_USER"),
    REMOVE_GROUP_LIST("lanvirio.usermanagement.REMOVE_GROUP_LIST"),
    ADD_GROUPS_TO_ACTIVE_USER("lanvirio.usermanagement.ADD_GROUPS_TO_ACTIVE_USER"),
    GROUP_ASSIGN_TO_ACTIVE_USER("lanvirio.usermanagement.GROUP_ASSIGN_TO_ACTIVE_USER"),
    RULE_BASE_GROUP_MAPPING("lanvirio.usermanagement.RULE_BASE_GROUP_MAPPING"),
    GROUP_CONDITION("lanvirio.usermanagement.GROUP_CONDITION"),
    ADD_GROUP_BASE_ON_RULE("lanvirio.usermanagement.ADD_GROUP_BASE_ON_RULE"),
    NUMBER_OF_DAYS_AFTER_USER_CREATION("lanvirio.usermanagement.NUMBER_OF_DAYS_AFTER_USER_CREATION"),
    CUSTOM_SCHEDULER_TIME_HOUR("lanvirio.usermanagement.CUSTOM_SCHEDULER_TIME_HOUR"),
    CUSTOM_SCHEDULER_TIME_MINUTE("lanvirio.usermanagement.CUSTOM_SCHEDULER_TIME_MINUTE"),
    ONLY_LOGGEDIN_ONCE("lanvirio.usermanagement.ONLY_LOGGEDIN_ONCE"),
    NUMBER_OF_DAYS_CHECK_FOR_ONLY_LOGGEDIN_ONCE("lanvirio.usermanagement.NUMBER_OF_DAYS_CHECK_FOR_ONLY_LOGGEDIN_ONCE"),
    SCHEDULER_DAYS("lanvirio.usermanagement.SCHEDULER_DAYS"),
    PREVIOUS_SCHEDULER_DATE("lanvirio.usermanagement.PREVIOUS_SCHEDULER_DATE"),
    NEXT_SCHEDULER_DATE("lanvirio.usermanagement.NEXT_SCHEDULER_DATE"),
    ENABLE_DIRECTORY_FILTER("lanvirio.usermanagement.ENABLE_DIRECTORY_FILTER"),
    DIRECTORY_FILTER_LIST("lanvirio.usermanagement.DIRECTORY_FILTER_LIST"),
    ENABLE_LICENSE_LIMIT_ALERT("lanvirio.usermanagement.ENABLE_LICENSE_LIMIT_ALERT"),
    /**
     * The name ends in COUNT but the key ends in LICENSE_LIMIT_ALERT_NUMBER. Only getKey() gives
     * the right key here.
     */
    LICENSE_LIMIT_ALERT_COUNT("lanvirio.usermanagement.LICENSE_LIMIT_ALERT_NUMBER"),
    SELECTED_ADMIN_USER_LIST("lanvirio.usermanagement.SELECTED_ADMIN_USER_LIST"),
    MAIL_SERVER_FOR_LICENSE_ALERT("lanvirio.usermanagement.MAIL_SERVER_FOR_LICENSE_ALERT"),
    ENABLE_EXCLUDE_GROUPS("lanvirio.usermanagement.ENABLE_EXCLUDE_GROUPS"),
    /**
     * The lower-case "o" in NOTIFICATIoN is part of the key text as well as the name.
     */
    MAIL_NOTIFICATIoN_CHECK("lanvirio.usermanagement.MAIL_NOTIFICATIoN_CHECK"),
    MAIL_TEXT("lanvirio.usermanagement.MAIL_TEXT"),
    MAIL_SUBJECT_TEXT("lanvirio.usermanagement.MAIL_SUBJECT_TEXT"),
    ASSIGN_TICKET_SETTINGS("lanvirio.usermanagement.ASSIGN_TICKET_SETTINGS"),
    ASSIGN_TICKET_TO_USER("lanvirio.usermanagement.ASSIGN_TICKET_TO_USER"),
    MAIL_PERIOD("lanvirio.usermanagement.MAIL_PERIOD"),
    AUTO_DELETE_AUDIT_LOGS("lanvirio.usermanagement.AUTO_DELETE_AUDIT_LOGS"),
    AUTO_DELETE_AUDIT_LOGS_AFTER_DAYS("lanvirio.usermanagement.AUTO_DELETE_AUDIT_LOGS_AFTER_DAYS"),
    EXCLUDE_GROUPS("lanvirio.usermanagement.EXCLUDE_GROUPS"),
    AUTO_REMOVE_GROUPS("lanvirio.usermanagement.AUTO_REMOVE_GROUPS"),
    AUTO_ADD_GROUPS("lanvirio.usermanagement.AUTO_ADD_GROUPS"),
    USERNAME_SUFFIX("lanvirio.usermanagement.USERNAME_SUFFIX"),
    GROUPS_TO_DELETE("lanvirio.usermanagement.GROUPS_TO_DELETE"),
    AUDIT_LOGS("lanvirio.usermanagement.AUDIT_LOGS"),
    GROUP_MANAGEMENT_SELECTION("lanvirio.usermanagement.GROUP_MANAGEMENT_SELECTION"),
    GROUP_CREATION_SELECTION("lanvirio.usermanagement.GROUP_CREATION_SELECTION"),
    MANUALLY_GROUP_CREATION("lanvirio.usermanagement.MANUALLY_GROUP_CREATION"),
    IS_DEBUGLOGS_ENABLED("lanvirio.usermanagement.IS_DEBUGLOGS_ENABLED"),
    START_DATE_LASTLOGINTIME("lanvirio.usermanagement.START_DATE_LASTLOGINTIME"),
    SORT_BY_LAST_LOGIN_TIME("lanvirio.usermanagement.SORT_BY_LAST_LOGIN_TIME"),
    END_DATE_LASTLOGINTIME("lanvirio.usermanagement.END_DATE_LASTLOGINTIME"),
    USER_DASHBOARD_PERIOD("lanvirio.usermanagement.USER_DASHBOARD_PERIOD"),
    /**
     * Keys of the Crowd pages. Where the Crowd code names a value these keys
     * already hold, its member reads the existing key instead.
     */
    EXCLUDE_USERS("lanvirio.usermanagement.EXCLUDE_USERS"),
    ACTION_ON_USER("lanvirio.usermanagement.ACTION_ON_USER"),
    REFRESH_INTERVAL("lanvirio.usermanagement.REFRESH_INTERVAL"),
    CUSTOM_REFRESH_INTERVAL("lanvirio.usermanagement.CUSTOM_REFRESH_INTERVAL"),
    CUSTOM_REFRESH_INTERVAL_UNIT("lanvirio.usermanagement.CUSTOM_REFRESH_INTERVAL_UNIT"),
    DO_NOT_DEACTIVATE_PERIOD("lanvirio.usermanagement.DO_NOT_DEACTIVATE_PERIOD"),
    ENABLE_REGEX_FOR_GROUPS("lanvirio.usermanagement.ENABLE_REGEX_FOR_GROUPS"),
    REGEX_PATTERN_FOR_GROUPS("lanvirio.usermanagement.REGEX_PATTERN_FOR_GROUPS"),
    LAST_SCHEDULER_RUN_TIME("lanvirio.usermanagement.LAST_SCHEDULER_RUN_TIME"),
    NEXT_SCHEDULED_RUN_TIME("lanvirio.usermanagement.NEXT_SCHEDULED_RUN_TIME"),
    AUDIT_LOG_SCHEDULER_TYPE("lanvirio.usermanagement.AUDIT_LOG_SCHEDULER_TYPE"),
    AUDIT_LOG_LAST_RUN_TIME("lanvirio.usermanagement.AUDIT_LOG_LAST_RUN_TIME"),
    AUDIT_LOG_NEXT_RUN_TIME("lanvirio.usermanagement.AUDIT_LOG_NEXT_RUN_TIME"),
    AUDIT_LOG_ENTRIES_TO_RETAIN("lanvirio.usermanagement.AUDIT_LOG_ENTRIES_TO_RETAIN"),
    USER_ACTIVATED_COUNT("lanvirio.usermanagement.USER_ACTIVATED_COUNT"),
    USER_DEACTIVATED_COUNT("lanvirio.usermanagement.USER_DEACTIVATED_COUNT"),
    USER_DELETED_COUNT("lanvirio.usermanagement.USER_DELETED_COUNT"),
    USER_IMPORTED_COUNT("lanvirio.usermanagement.USER_IMPORTED_COUNT"),
    USERS_ADDED_TO_GROUP_COUNT("lanvirio.usermanagement.USERS_ADDED_TO_GROUP_COUNT"),
    USERS_REMOVED_FROM_GROUP_COUNT("lanvirio.usermanagement.USERS_REMOVED_FROM_GROUP_COUNT"),
    CREATED_GROUPS_COUNT("lanvirio.usermanagement.CREATED_GROUPS_COUNT"),
    DELETED_GROUPS_COUNT("lanvirio.usermanagement.DELETED_GROUPS_COUNT"),
    SHOW_POPUP("lanvirio.usermanagement.SHOW_POPUP"),
    CSV_UPLOAD_STATUS("lanvirio.usermanagement.CSV_UPLOAD_STATUS"),
    /**
     * The Crowd license state. Only read here: nothing in the program writes these keys, so the
     * Crowd license checks refuse.
     */
    LICENSE_TYPE("lanvirio.usermanagement.LICENSE_TYPE"),
    CUSTOMER_REGISTERED("lanvirio.usermanagement.CUSTOMER_REGISTERED"),
    LICENSE_VERIFIED("lanvirio.usermanagement.LICENSE_VERIFIED"),
    LICENSE_EXPIRY_DATE("lanvirio.usermanagement.LICENSE_EXPIRY_DATE"),
    LICENSED_USERS("lanvirio.usermanagement.LICENSED_USERS"),
    /**
     * The semicolon ends the constant list. Everything below belongs to the enum type as a whole.
     */
    CROWD_USER_TIER("lanvirio.usermanagement.CROWD_USER_TIER");


    /**
     * Assigned once by the constructor and never changed in the shown code, because no setter
     * exists.
     */
    private String key;

    /**
     * Enum constructors are implicitly private, so the constants above are the only instances.
     */
    UserManagementPluginCommonConstants(String key) {
        this.key = key;
    }

    /**
     * Returns the full prefixed key, e.g. "lanvirio.usermanagement.MAIL_PERIOD" for MAIL_PERIOD.
     */
    public String getKey() {
        return this.key;
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000. The cast makes the product long from the start. The
     * handler multiplies this value by a day count in long arithmetic, where 30 days gives
     * 2,592,000,000, above the int maximum.
     */
    public final static long ONE_DAY_TIME_IN_MILLISECOND = (long)24 * 60 * 60 * 1000;
    /**
     * A boxed Integer, so code comparing it with another Integer must use equals rather than ==.
     */
    public final static Integer MO_NUMBER_OF_USER_PER_PAGE = 20;
    /**
     * The default day count is held as the String "30", not as a number, so callers must parse it.
     */
    public static final String DEAFULT_NUMBER_OF_DAYS = "30";
    /**
     * Default values as plain strings. Code comparing against them must use the exact text,
     * including case.
     */
    public static final String DEFAULT_GROUP_SELECTION = "groupCreationAction";
    public static final String DEFAULT_GROUP_CREATION_SELECTION = "manuallyAdding";
    /**
     * A boxed Integer with the value 7. The shown code does not say what unit it counts.
     */
    public static final Integer AUTO_CLEAR_LOG_TIME = 7;
    /**
     * These four keys are plain String constants, not enum members, so getKey() does not cover
     * them. They share the same prefix.
     */
    public final static String OFFLINE_LICENSE_KEY = "lanvirio.usermanagement.OFFLINE_LICENSE_KEY";
    /**
     * The key reads ACTIVATE_USERS_LIST while the constant says ACTIVE, and the next key reads
     * INACTIVATE for INACTIVE.
     */
    public final static String MO_UM_ACTIVE_USERS_LIST = "lanvirio.usermanagement.ACTIVATE_USERS_LIST";
    public final static String MO_UM_INACTIVE_USERS_LIST = "lanvirio.usermanagement.INACTIVATE_USERS_LIST";
    public final static String MO_UM_USER_MIGRATED = "lanvirio.usermanagement.USER_MIGRATED";

}
