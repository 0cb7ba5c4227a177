/*
 * Handles the server's reply to removing a custom pointer. It then removes the pointer's KML node
 * from the activity's in-memory document and saves that document to disk.
 */
package cc.garlaro.garlaro11;

import app.obredor.ObreDorConverter;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import android.util.Log;

import java.io.File;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

class RemoveNodeCallback extends AjaxCallback<JSONObject> {
    final MapsActivity2 mapsActivity;
    final Node node;

    RemoveNodeCallback(MapsActivity2 mapsActivity, Node node) {
        this.mapsActivity = mapsActivity;
        this.node = node;
    }

    @Override
    public void callback(final String type, final JSONObject jo, AjaxStatus response) {
        if (jo != null) {
            try {
                // A false "succ" is only logged; the local node below is still removed, as for any
                // reply that parses.
                if(!jo.getBoolean("succ")) {
                    Log.d("Hello", "removeCustomPointer error:" + jo.getString("msg"));
                }
                if (node != null) {
                    mapsActivity.kmlDocument.getDocumentElement().removeChild(node);
                    if (mapsActivity.appDirectory != null) {
                        // Saves to appDirectory/data_dir/app_kml; the save is skipped when no app
                        // directory is set, so the removal then exists only in memory.
                        ObreDorConverter.writeXmlToFile(mapsActivity.appDirectory.getPath() + File.separator +
                                mapsActivity.getString(R.string.data_dir) + File.separator +
                                mapsActivity.getString(R.string.app_kml), mapsActivity.kmlDocument);
                    }
                }
            } catch (JSONException e) {
                Log.d("Hello", Objects.requireNonNull(e.getMessage()));
            }
        }
        else  {
            Log.d("Hello", "removeCustomPointer network error");
            // A null reply leaves the node in place and counts a retry.
            mapsActivity.retryCount++;
        }
    }
}
