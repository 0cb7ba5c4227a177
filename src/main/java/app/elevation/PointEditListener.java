/*
 * Carries every value of the custom-pointer dialog from the moment the dialog is built to its show
 * event. It then passes them unchanged, together with the shown dialog, to
 * MapsActivity2.onCustomPointerDialogClick. The fields are final and set once; txtTitle and
 * txtDesc are live EditText references, while txtLat and txtLon are fixed strings.
 */
package app.elevation;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.Marker;

import org.w3c.dom.Element;

import cc.garlaro.garlaro11.MapsActivity2;

/**
 * Show listener of the custom-pointer dialog: once the dialog is shown, the screen installs the
 * save handler on its positive button.
 */
public class PointEditListener implements DialogInterface.OnShowListener {
    private final MapsActivity2 activity;
    private final AlertDialog alertDialog;
    private final View view;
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
     * The parameter order puts alertDialog before view, the reverse of SaveClickListener's
     * constructor; the two types differ, so a swap does not compile.
     */
    public PointEditListener(MapsActivity2 activity, AlertDialog alertDialog, View view, Marker marker, EditText txtTitle, String defaultTitle, boolean isPublic, String txtLat, String txtLon, int timestamp, EditText txtDesc, Element placemark, float length, float angle, boolean anchorAtStart) {
        this.activity = activity;
        this.alertDialog = alertDialog;
        this.view = view;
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
    public void onShow(DialogInterface dialog) {
        // Runs each time the dialog is shown; the arguments keep the constructor's order, with the
        // shown DialogInterface added last.
        MapsActivity2.onCustomPointerDialogClick(activity, alertDialog, view, marker, txtTitle, defaultTitle, isPublic, txtLat, txtLon, timestamp, txtDesc, placemark, length, angle, anchorAtStart, dialog);
    }
}
