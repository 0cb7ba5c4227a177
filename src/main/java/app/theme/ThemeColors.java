/*
 * Resolves colors and color state lists from theme attributes and blends or tests colors. Each
 * lookup goes through MaterialAttributes, then through resolveColorValue or
 * resolveColorStateListValue, which prefer a referenced color resource over the raw value. The
 * lookups come in three kinds: some fall back to a given value, some return null, and the View and
 * named variants use the throwing resolver. The blending helpers build on compositeColors, and
 * blendViewColors chains the throwing lookup into blendColors.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public abstract class ThemeColors {

    /**
     * Multiplies the color's own alpha by alphaValue/255 in integer arithmetic; for alpha 200 and
     * alphaValue 128, 25600/255 gives 100.
     */
    public static int scaleAlpha(int color, int alphaValue) {
        return ColorUtils.setAlphaComponent(color, (Color.alpha(color) * alphaValue) / 255);
    }

    /**
     * The fallback is used only when the attribute does not resolve at all.
     */
    public static int resolveColor(Context context, int attrResId, int fallback) {
        Integer color = resolveColorOrNull(context, attrResId);
        return color != null ? color : fallback;
    }

    /**
     * There is no fallback here; MaterialAttributes.resolveTypedValueOrThrow handles a missing
     * attribute.
     */
    public static int resolveNamedColor(Context context, int attrResId, String label) {
        return resolveColorValue(context, MaterialAttributes.resolveTypedValueOrThrow(context, attrResId, label));
    }

    /**
     * A missing attribute goes through the throwing resolver bound to the view, not a fallback.
     */
    public static int getViewColor(View view, int attrResId) {
        return resolveColorValue(view.getContext(), MaterialAttributes.resolveTypedValueOrThrow(view, attrResId));
    }

    public static int getViewColorOrDefault(View view, int attrResId, int fallback) {
        return resolveColor(view.getContext(), attrResId, fallback);
    }

    /**
     * Returns null rather than a default when the theme lacks the attribute.
     */
    public static Integer resolveColorOrNull(Context context, int attrResId) {
        TypedValue value = MaterialAttributes.resolve(context, attrResId);
        if (value != null) {
            return resolveColorValue(context, value);
        }
        return null;
    }

    /**
     * The fallback covers both an unresolved attribute and a null state list from the resource
     * lookup.
     */
    public static ColorStateList resolveColorStateList(Context context, int attrResId, ColorStateList fallback) {
        ColorStateList stateList;
        TypedValue value = MaterialAttributes.resolve(context, attrResId);
        if (value != null) {
            stateList = resolveColorStateListValue(context, value);
        } else {
            stateList = null;
        }
        return stateList != null ? stateList : fallback;
    }

    /**
     * Unlike resolveColorStateList, a literal value of 0 yields null here instead of a state list
     * holding color 0.
     */
    public static ColorStateList resolveColorStateListOrNull(Context context, int attrResId) {
        TypedValue value = MaterialAttributes.resolve(context, attrResId);
        if (value == null) {
            return null;
        }
        int resourceId = value.resourceId;
        if (resourceId != 0) {
            return ContextCompat.getColorStateList(context, resourceId);
        }
        int data = value.data;
        if (data != 0) {
            return ColorStateList.valueOf(data);
        }
        return null;
    }

    /**
     * Color 0 is never treated as light; otherwise the luminance must exceed 0.5, so white
     * (luminance 1.0) is light.
     */
    public static boolean isColorLight(int color) {
        return color != 0 && ColorUtils.calculateLuminance(color) > 0.5d;
    }

    /**
     * The parameters are swapped relative to ColorUtils, which takes the foreground first, so
     * callers pass the background first.
     */
    public static int compositeColors(int background, int foreground) {
        return ColorUtils.compositeColors(foreground, background);
    }

    /**
     * Scales the overlay's alpha by alphaFactor, rounded, and composites it over base; alpha 255
     * with factor 0.5 rounds 127.5 to 128.
     */
    public static int blendColors(int base, int color, float alphaFactor) {
        return compositeColors(base, ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alphaFactor)));
    }

    public static int blendViewColors(View view, int baseAttr, int overlayAttr, float alphaFactor) {
        // Both attributes must resolve, or the throwing lookup fails before any blending.
        return blendColors(getViewColor(view, baseAttr), getViewColor(view, overlayAttr), alphaFactor);
    }

    /**
     * A nonzero resourceId means the attribute points to a color resource, which is loaded;
     * otherwise data holds the color literal.
     */
    private static int resolveColorValue(Context context, TypedValue value) {
        int resourceId = value.resourceId;
        return resourceId != 0 ? ContextCompat.getColor(context, resourceId) : value.data;
    }

    /**
     * The same resource-first rule applies, except that a literal always becomes a single-color
     * state list, including 0.
     */
    private static ColorStateList resolveColorStateListValue(Context context, TypedValue value) {
        int resourceId = value.resourceId;
        if (resourceId != 0) {
            return ContextCompat.getColorStateList(context, resourceId);
        }
        return ColorStateList.valueOf(value.data);
    }
}
