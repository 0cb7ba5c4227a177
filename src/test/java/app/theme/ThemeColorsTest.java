/*
 * Tests ThemeColors against the app theme. One check reads a theme attribute through a view or a
 * context with a fallback. Another expects a failure that carries the given name when a required
 * attribute is unset. The rest cover the plain colour arithmetic for blending, alpha scaling and
 * lightness.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.core.content.ContextCompat;

import cc.garlaro.garlaro11.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {

    private static final int COLOR_PRIMARY = com.google.android.material.R.attr.colorPrimary;
    /** A Material 3 attribute that the app's MaterialComponents theme leaves unset. */
    private static final int UNSET = com.google.android.material.R.attr.colorPrimaryFixed;

    /**
     * Wrapping the application in AppTheme makes attribute lookups see the app's theme.
     */
    private final Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void resolvesTheThemeColorOrTheFallback() {
        // AppTheme's parent sets colorPrimary to @color/primary_material_dark
        assertEquals(ContextCompat.getColor(themed, androidx.appcompat.R.color.primary_material_dark),
                ThemeColors.getViewColor(new View(themed), COLOR_PRIMARY));
        // An attribute the theme does not set yields the fallback passed in, here red.
        assertEquals(Color.RED, ThemeColors.resolveColor(themed, UNSET, Color.RED));
    }

    @Test
    public void aNamedColorMustBeInTheTheme() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ThemeColors.resolveNamedColor(themed, UNSET, "ThemeColorsTest"));
        assertTrue(e.getMessage().contains("ThemeColorsTest"));
    }

    @Test
    public void blendsScalesAndJudgesLightness() {
        // Half white and half black: 255 × 0.5 = 127.5 per channel, which comes out as 0x7F with
        // full alpha.
        assertEquals(0xFF7F7F7F, ThemeColors.blendColors(Color.WHITE, Color.BLACK, 0.5f));
        // Alpha 0xC8 (200) scaled by 128, about half, becomes 0x64 (100); the red part is kept.
        assertEquals(0x64FF0000, ThemeColors.scaleAlpha(0xC8FF0000, 128));
        assertTrue(ThemeColors.isColorLight(Color.WHITE));
        assertFalse(ThemeColors.isColorLight(Color.BLACK));
        // Transparent has black colour channels, so it counts as dark.
        assertFalse(ThemeColors.isColorLight(Color.TRANSPARENT));
    }
}
