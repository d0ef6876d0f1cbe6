// Stand-in for the Atlassian host API (atlassian-json): only the members this plug-in calls.
package com.atlassian.json.jsonorg;

import java.util.Collection;

public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    public JSONArray(String source) {
        super(source);
    }

    public JSONArray(Collection<?> collection) {
        super(collection);
    }
}
