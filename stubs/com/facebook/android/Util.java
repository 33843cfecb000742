// Stand-in for the Facebook Android SDK's Util (com.facebook.android, legacy SDK): only parseJson.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * A Graph reply carrying an "error" object becomes a FacebookError.
     */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            JSONObject error = json.getJSONObject("error");
            throw new FacebookError(error.optString("type") + ": " + error.optString("message"));
        }
        return json;
    }
}
