// Stand-in for the Atlassian host API (atlassian-json): only the members this plug-in calls.
package com.atlassian.json.jsonorg;

public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        super(source);
    }
}
