// Stand-in for the Facebook SDK's GraphResponse (the SDK is not served here): either a JSON
// object or an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;
    private final FacebookException error;

    GraphResponse(JSONObject json, FacebookException error) {
        this.json = json;
        this.error = error;
    }

    /** Non-null when the request failed. */
    public FacebookException getError() {
        return error;
    }

    /** The answer; null when the request failed. */
    public JSONObject getJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return "{Response: error: " + (error == null ? null : error.getMessage())
                + ", json: " + json + "}";
    }
}
