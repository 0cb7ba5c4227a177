/*
 * Starts the app through Screen with location granted and feeds it one fix. It then prints to
 * standard output the activity's class and title, each visible item of the action-bar menu, every
 * visible non-empty text, the camera target and zoom, and one line for each map shape. Last, it
 * draws the decor view into a PNG under target. Nothing is asserted, so the test fails only when a
 * step throws. Native graphics mode makes the drawing produce real pixels.
 */
package cc.garlaro.garlaro11;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README: "Start"): the launcher screen with the stand-in server, taken through
 * its start-up and fed one location fix, then prints what the screen shows and saves a screenshot
 * to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Screen screen = Screen.start(Screen.LOCATION);
        screen.fix(25.0478, 121.5319, 12);
        MapsActivity2 activity = screen.activity;
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        // Null when the view tree holds no ActionMenuView, in which case the loop prints no menu
        // items.
        Menu menu = findMenu(activity.getWindow().getDecorView());
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) System.out.println("menu: " + item.getTitle());
        }
        printTexts(activity.getWindow().getDecorView());
        System.out.println("camera: " + screen.map.getCameraPosition().target + " zoom " + screen.map.getCameraPosition().zoom);
        for (Object shape : screen.map.getShapes()) {
            if (shape instanceof Marker) {
                Marker marker = (Marker) shape;
                System.out.println("marker: " + marker.getTitle() + " at " + marker.getPosition());
            } else if (shape instanceof Polyline) {
                System.out.println("line: " + ((Polyline) shape).getPoints().size() + " points");
            } else if (shape instanceof GroundOverlay) {
                System.out.println("image: " + ((GroundOverlay) shape).getBounds());
            } else {
                System.out.println(shape.getClass().getSimpleName());
            }
        }
        View root = activity.getWindow().getDecorView();
        // Width and height are raised to at least 1 because createBitmap throws for a zero size,
        // which a view that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "screen.png");
        // The target folder must already exist, or FileOutputStream throws; try-with-resources
        // closes the stream even when compress fails.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth-first: the first ActionMenuView met wins and its subtree is not searched further.
     */
    private static Menu findMenu(View view) {
        if (view instanceof ActionMenuView) return ((ActionMenuView) view).getMenu();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Menu menu = findMenu(((ViewGroup) view).getChildAt(i));
                if (menu != null) return menu;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree, so only texts on screen are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
