/*
 * Logs the reply to the request sent after a topic's info window opens and does nothing else; a
 * null reply prints as "null".
 */
package cc.garlaro.garlaro11;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import android.util.Log;

import org.json.JSONObject;

class TouchTopicCallback extends AjaxCallback<JSONObject> {
    final MapsActivity2 mapsActivity;

    TouchTopicCallback(MapsActivity2 mapsActivity) {
        this.mapsActivity = mapsActivity;
    }
    @Override
    public void callback(final String type, final JSONObject jo, AjaxStatus response) {
        Log.d("Hello", "touch topic after open topic's infowin:" + jo);
    }
}
