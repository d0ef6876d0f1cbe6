// Stand-in for the Atlassian host API (atlassian-json): only the members this plug-in calls.
package com.atlassian.json.jsonorg;

public class JSONException extends org.json.JSONException {

    public JSONException(String message) {
        super(message);
    }
}
