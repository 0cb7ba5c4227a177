package cc.garlaro.garlaro11;

import http.LoginCallback;
import http.LoginResponse;

import android.util.Log;

import org.json.JSONObject;

/**
 * Handles the reply after a topic is touched. It only logs the JSON, which may be null.
 */
class TouchTopicCallback extends LoginCallback {
    final MapsActivity2 mapsActivity;

    TouchTopicCallback(MapsActivity2 mapsActivity) {
        this.mapsActivity = mapsActivity;
    }
    @Override
    public void onResponse(final String type, Object bo, LoginResponse response) {
        // A null bo passes the cast. Any other type that is not a JSONObject throws
        // ClassCastException.
        final JSONObject jo = (JSONObject) bo;
        this.handleResponse(type, jo, response);
    }

    public void handleResponse(final String type, final JSONObject jo, LoginResponse response) {
        Log.d("Hello", "touch topic after open topic's infowin:" + jo);
    }
}
