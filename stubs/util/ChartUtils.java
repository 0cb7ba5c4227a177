// Stand-in for the chart library's Utils (MPAndroidChart, not served by the registry): the dp to
// pixel conversion that app.layout.XAxis calls.
package util;

import android.content.res.Resources;

public abstract class ChartUtils {

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
