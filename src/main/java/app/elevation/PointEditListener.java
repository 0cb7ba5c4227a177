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
    private final String defaultDescription;
    private final boolean onlineMode;
    private final String txtLat;
    private final String txtLon;
    private final int timestamp;
    private final EditText txtDesc;
    private final Element placemark;
    private final float anchorX;
    private final float anchorY;
    private final boolean isMyself;

    public PointEditListener(MapsActivity2 activity, AlertDialog alertDialog, View view, Marker marker, EditText txtTitle, String defaultDescription, boolean onlineMode, String txtLat, String txtLon, int timestamp, EditText txtDesc, Element placemark, float anchorX, float anchorY, boolean isMyself) {
        this.activity = activity;
        this.alertDialog = alertDialog;
        this.view = view;
        this.marker = marker;
        this.txtTitle = txtTitle;
        this.defaultDescription = defaultDescription;
        this.onlineMode = onlineMode;
        this.txtLat = txtLat;
        this.txtLon = txtLon;
        this.timestamp = timestamp;
        this.txtDesc = txtDesc;
        this.placemark = placemark;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.isMyself = isMyself;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        MapsActivity2.onCustomPointerDialogClick(activity, alertDialog, view, marker, txtTitle, defaultDescription, onlineMode, txtLat, txtLon, timestamp, txtDesc, placemark, anchorX, anchorY, isMyself, dialog);
    }
}
