/*
 * Handles the server's JSON reply to a nickname change. A null reply counts as a timeout or
 * network failure: it shows a toast and raises the activity's retry counter. When "succ" is true,
 * the nickname is stored on the activity and in private preferences, the user's own marker is
 * redrawn and recentred if a location and marker exist, and the group-member menu item is
 * relabelled. When "succ" is false, only the error toast is shown.
 */
package cc.garlaro.garlaro11;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class NicknameCallback extends AjaxCallback<JSONObject> {
    final MapsActivity2 mapsActivity;

    final String nickname;

    NicknameCallback(MapsActivity2 mapsActivity, String nickname) {
        this.mapsActivity = mapsActivity;
        this.nickname = nickname;
    }

    @Override
    public void callback(final String type, final JSONObject jo, AjaxStatus response) {
        if (jo == null) {
            Log.d("Hello", "change nickname error,timeout or " + "network error");

            MapsActivity2.ToastHelper.makeToast(
                    mapsActivity,
                    R.string.change_nickname_network_error,
                    Toast.LENGTH_SHORT).show();

            // Only the network-failure path increments retryCount; a server-side refusal does not.
            mapsActivity.retryCount++;
            return;
        }
        try {
            if (jo.getBoolean("succ")){
                Log.d("Hello", "change nick name success:" + nickname);

                mapsActivity.userName = nickname;
                SharedPreferences sp = mapsActivity.getSharedPreferences("cc.garlaro.garlaro11.prefs", mapsActivity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("nickname", nickname);
                // apply writes the preference in the background, so the callback is not blocked
                // while the nickname is saved.
                editor.apply();

                if (mapsActivity.lastLocation != null && mapsActivity.myLocationMarker != null) {
                    mapsActivity.updateUserMarkerIcon(mapsActivity.myLocationMarker);
                    // The camera moves to the last known location so the refreshed marker is in
                    // view.
                    if (mapsActivity.googleMap != null && mapsActivity.myLocationMarker != null) {
                        double lat = mapsActivity.lastLocation.getLatitude();
                        double lon = mapsActivity.lastLocation.getLongitude();
                        mapsActivity.googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
                        mapsActivity.myLocationMarker.setVisible(true);
                    }
                }
                // The title becomes the nick_name string followed by the new name in parentheses.
                mapsActivity.optionsMenu.findItem(R.id.groupmember).setTitle(mapsActivity.getString(R.string.nick_name) + "(" + mapsActivity.userName + ")");
            }
            else  {
                Log.d("Hello", "try to change nickname but server error occurred");
                MapsActivity2.ToastHelper.makeToast(
                        mapsActivity,
                        R.string.change_nickname_network_error,
                        Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            // A reply without a boolean "succ" ends up here and is only logged; no toast is shown
            // and the retry counter is unchanged.
            Log.d("Hello", Objects.requireNonNull(e.getMessage()));
        }
    }
}
