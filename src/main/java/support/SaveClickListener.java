/*
 * Holds the custom-pointer dialog's views and values, captured when the listener is made. On each
 * click it forwards them, with the clicked view, to MapsActivity2.onPointerDialogSave. txtTitle
 * and txtDesc are EditText references, so their contents at click time are what the save receives.
 * txtLat, txtLon, timestamp, length, angle and anchorAtStart are fixed at construction.
 */
package support;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.Marker;

import org.w3c.dom.Element;

import cc.garlaro.garlaro11.MapsActivity2;

/**
 * Save button of the custom-pointer dialog: hands the dialog's views and values to the screen.
 */
public class SaveClickListener implements View.OnClickListener {
    private final MapsActivity2 activity;
    private final View view;
    private final AlertDialog alertDialog;
    private final Marker marker;
    private final EditText txtTitle;
    private final String defaultTitle;
    private final boolean isPublic;
    private final String txtLat;
    private final String txtLon;
    private final int timestamp;
    private final EditText txtDesc;
    private final Element placemark;
    private final float length;
    private final float angle;
    private final boolean anchorAtStart;

    /**
     * Here view comes before alertDialog, the reverse of PointEditListener's constructor.
     */
    public SaveClickListener(MapsActivity2 activity, View view, AlertDialog alertDialog, Marker marker, EditText txtTitle, String defaultTitle, boolean isPublic, String txtLat, String txtLon, int timestamp, EditText txtDesc, Element placemark, float length, float angle, boolean anchorAtStart) {
        this.activity = activity;
        this.view = view;
        this.alertDialog = alertDialog;
        this.marker = marker;
        this.txtTitle = txtTitle;
        this.defaultTitle = defaultTitle;
        this.isPublic = isPublic;
        this.txtLat = txtLat;
        this.txtLon = txtLon;
        this.timestamp = timestamp;
        this.txtDesc = txtDesc;
        this.placemark = placemark;
        this.length = length;
        this.angle = angle;
        this.anchorAtStart = anchorAtStart;
    }

    @Override
    public void onClick(View clicked) {
        // The clicked view is added last; every other argument is passed in the constructor's
        // order.
        MapsActivity2.onPointerDialogSave(activity, view, alertDialog, marker, txtTitle, defaultTitle, isPublic, txtLat, txtLon, timestamp, txtDesc, placemark, length, angle, anchorAtStart, clicked);
    }
}
