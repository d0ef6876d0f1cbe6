package com.lanvirio.usermanagement.confluence.common;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One audit-log entry. The settings keep each entry as the Gson JSON of this class, so the field
 * names are the JSON keys and must stay the ones the Crowd AuditLogDetailsUtils reads, "Status"
 * capitalised included.
 */
@Getter
@Setter
@ToString
public class CommonAuditLogDetails {

    private String username;
    private String dateAndTime;
    private String action;
    private String description;
    private String ipAddress;
    private String Status;

}
