/*
 * Applies a pointer edit locally once the server accepts it, passing the flag true. The placemark
 * element and the marker for the given timestamp take the name and the current input text, and the
 * KML document is saved. Every other outcome ends in the styled "Can't modify remote custom
 * pointer" toast.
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

class UpdatePointerCallback extends AjaxCallback<JSONObject> {
    final MapsActivity2 mapsActivity;
    final Element element;
    final String name;
    final EditText input;
    final int timestamp;

    UpdatePointerCallback(MapsActivity2 mapsActivity, Element element, String name, EditText input, int timestamp) {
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
                    mapsActivity.setPlacemarkInfo(element, name, input.getText().toString(), true);
                    mapsActivity.updateMarkerLabel(timestamp, name, input.getText().toString(), true);
                    if (mapsActivity.appDirectory != null) {
                        ObreDorConverter.writeXmlToFile(mapsActivity.appDirectory.getPath() + File.separator +
                                mapsActivity.getString(R.string.data_dir) + File.separator +
                                mapsActivity.getString(R.string.app_kml), mapsActivity.kmlDocument);
                    }
                    // The early return keeps the success path away from the failure toast at the
                    // end.
                    return;
                }else {
                    String log = "updateCustomPointer server error";
                    Log.d("Hello", log);
                    // A refusal therefore shows two toasts: this one and the generic one after the
                    // if-block.
                    MapsActivity2.ToastHelper.makeStyledToast(mapsActivity, log, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // A reply without "succ" is logged here and still reaches the final toast.
                Log.d("Hello", Objects.requireNonNull(e.getMessage()));
            }
        }
        else  {
            Log.d("Hello", "updateCustomPointer network error");
            // A missing reply counts as a retry.
            mapsActivity.retryCount++;
        }
        MapsActivity2.ToastHelper.makeStyledToast(mapsActivity, "Can't modify remote custom pointer", Toast.LENGTH_LONG).show();
    }
}
