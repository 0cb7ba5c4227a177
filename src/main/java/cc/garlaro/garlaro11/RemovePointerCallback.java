/*
 * Applies a pointer edit locally once the server accepts it. The placemark element and the marker
 * for the given timestamp get the name and the text in the input field, both with the flag false,
 * and the KML document is saved. Every other outcome ends in a styled "Can't modify" toast.
 */
package cc.garlaro.garlaro11;

import app.obredor.ObreDorConverter;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

class RemovePointerCallback extends AjaxCallback<JSONObject> {
    final MapsActivity2 mapsActivity;
    final Element element;
    final String name;
    final EditText input;
    final int timestamp;

    RemovePointerCallback(MapsActivity2 mapsActivity, Element element, String name, EditText input, int timestamp) {
        this.mapsActivity = mapsActivity;
        this.element = element;
        this.name = name;
        this.input = input;
        this.timestamp = timestamp;
    }

    @Override
    public void callback(final String type, final JSONObject jo, AjaxStatus response) {
        if (jo != null) {
            try {
                if (jo.getBoolean("succ")) {
                    // Reads the input field when the reply arrives, so anything typed after the
                    // request was sent is what gets stored.
                    mapsActivity.setPlacemarkInfo(element, name, input.getText().toString(), false);
                    mapsActivity.updateMarkerLabel(timestamp, name, input.getText().toString(), false);
                    if (mapsActivity.appDirectory != null) {
                        ObreDorConverter.writeXmlToFile(mapsActivity.appDirectory.getPath() + File.separator +
                                mapsActivity.getString(R.string.data_dir) + File.separator +
                                mapsActivity.getString(R.string.app_kml), mapsActivity.kmlDocument);
                    }
                    // Returning here keeps a success from reaching the failure toast below.
                    return;
                }else {
                    Log.d("Hello", "removeCustomPointer error:" + jo.getString("msg"));
                }
            } catch (JSONException e) {
                Log.d("Hello", Objects.requireNonNull(e.getMessage()));
            }
        }
        else  {
            Log.d("Hello", "removeCustomPointer network error");
            // A null reply means no response arrived; it raises the retry counter and falls
            // through to the toast.
            mapsActivity.retryCount++;
        }

        MapsActivity2.ToastHelper.makeStyledToast(mapsActivity, "Can't modify remote custom pointer", Toast.LENGTH_LONG).show();
    }
}
