// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

public enum OperationType {
    CREATE_USER,
    CREATE_GROUP,
    DELETE_USER,
    DELETE_GROUP,
    UPDATE_USER,
    UPDATE_GROUP,
    UPDATE_USER_ATTRIBUTE
}
