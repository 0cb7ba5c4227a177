/*
 * Handles the server's reply to a chat message. On success, the message text is filed under the
 * returned "last_activity" id in the "msgs" SparseArray of the user's entry in userMarkers, found
 * by guid, and the user's marker icon is redrawn. A null reply or a false "succ" shows a
 * send-error toast; only the null case raises retryCount.
 */
package cc.garlaro.garlaro11;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class SendMessageCallback extends AjaxCallback<JSONObject> {
    final MapsActivity2 mapsActivity;

    SendMessageCallback(MapsActivity2 mapsActivity) {
        this.mapsActivity = mapsActivity;
    }

    @Override
    public void callback(final String type, final JSONObject jo, AjaxStatus response) {
        if (jo == null) {
            Log.d("Hello", "send message error,timeout or " + "network error");

            MapsActivity2.ToastHelper.makeToast(
                    mapsActivity,
                    R.string.send_msg_network_error,
                    Toast.LENGTH_SHORT).show();

            mapsActivity.retryCount++;
            return;
        }
        try {
            if (jo.getBoolean("succ")){
                String msg = jo.getString("msg");
                // The id is the SparseArray key, so a reply that repeats an id overwrites the
                // earlier text instead of adding a new one.
                int activityID = jo.getInt("last_activity");

                Log.d("Hello", "send message:" + msg);

                JSONObject userEntry = (JSONObject) mapsActivity.userMarkers.get(mapsActivity.guid);
                // When the user has no entry, the message is not kept locally even though the
                // server accepted it.
                if (userEntry != null) {
                    (( SparseArray )userEntry.get("msgs")).put(activityID, msg);
                    if (mapsActivity.lastLocation != null && mapsActivity.myLocationMarker != null) {
                        mapsActivity.updateUserMarkerIcon(mapsActivity.myLocationMarker);
                        mapsActivity.myLocationMarker.setVisible(true);
                    }
                }
            }
            else  {
                Log.d("Hello", "send message but server error occurred");

                MapsActivity2.ToastHelper.makeToast(
                        mapsActivity,
                        R.string.send_msg_network_error,
                        Toast.LENGTH_SHORT).show();

            }

        } catch (JSONException e) {
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }
    }
}
