/*
 * Holds one audit log entry as six string fields and converts it to and from a flat JSON object,
 * either singly or in lists. Parsing one entry fills any missing key with an empty string and
 * turns any failure into an unchecked exception. Serializing one entry returns null on failure
 * instead. The list methods build on these: parsing skips entries that fail, and serializing drops
 * the null results.
 */
package com.lanvirio.usermanagement.utils;

import com.atlassian.json.jsonorg.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Getter
@Setter
public class AuditLogDetailsUtils {

    /**
     * One logger is shared by all instances and by the static methods.
     */
    private static Log LOGGER = LogFactory.getLog(AuditLogDetailsUtils.class);
    private String username = "";
    private String dateAndTime = "";
    private String action = "";
    private String description = "";
    private String ipAddress = "";
    /**
     * Lombok derives getStatus and setStatus from this capitalized name, and both JSON directions
     * use the matching "Status" key.
     */
    private String Status = "";

    public static AuditLogDetailsUtils fromJsonString(String auditLogJson) {
        try {
            JSONObject obj = new JSONObject(auditLogJson);

            AuditLogDetailsUtils log = new AuditLogDetailsUtils();

            // optString with an empty default means an absent key yields an empty string rather
            // than an error.
            log.setUsername(obj.optString("username", ""));
            log.setDateAndTime(obj.optString("dateAndTime", ""));
            log.setAction(obj.optString("action", ""));
            log.setDescription(obj.optString("description", ""));
            log.setIpAddress(obj.optString("ipAddress", ""));
            log.setStatus(obj.optString("Status", ""));

            return log;
        } catch (Exception e) {
            // The whole input text goes into the log before the exception is wrapped for the
            // caller.
            LOGGER.error("Error parsing audit log JSON: " + auditLogJson, e);
            throw new RuntimeException("Failed to parse audit log JSON", e);
        }
    }

    public String toJsonString() {
        try {
            JSONObject obj = new JSONObject();

            obj.put("username", username);
            obj.put("dateAndTime", dateAndTime);
            obj.put("action", action);
            obj.put("description", description);
            obj.put("ipAddress", ipAddress);
            obj.put("Status", Status);

            return obj.toString();
        } catch (Exception e) {
            LOGGER.error("Error converting log to JSON: " + this, e);
            // The null return is what toJsonStringList filters out.
            return null;
        }
    }

    public static List<AuditLogDetailsUtils> fromJsonStringList(List<String> jsonStringList) {
        List<AuditLogDetailsUtils> resultList = new ArrayList<>();

        // An index loop lets the error message report the position; failed entries are skipped, so
        // output indices can drift from input indices.
        for (int i = 0; i < jsonStringList.size(); i++) {
            try {
                AuditLogDetailsUtils log = fromJsonString(jsonStringList.get(i));
                resultList.add(log);
            } catch (Exception e) {
                LOGGER.error("Error parsing JSON log entry at index " + i, e);
                // Continue processing other logs
            }
        }
        return resultList;
    }

    public static List<String> toJsonStringList(List<AuditLogDetailsUtils> logsList){
        // Entries that fail to serialize are dropped, so the result can be shorter than the input.
        return logsList.stream().map(AuditLogDetailsUtils::toJsonString).filter(Objects::nonNull).collect(Collectors.toList());
    }

}
