package ma.omaisa.aghaniwidad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme's attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme gives, or 0 when the theme lacks it. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // 0 is also transparent black, so a theme that sets transparent looks the same as a
            // missing attribute.
            return 0;
        }
        // A non-zero resourceId means the attribute points at a colour resource. Otherwise data
        // holds the literal ARGB value.
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /** The resource (such as a theme) an attribute names, or 0 when there is none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context seen through a theme, such as the toolbar's, to read that theme's colours. */
    public static Context getThemeWrapper(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the themed context: what reads well on its background. */
    public static int getContrastColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // Black when the theme does not set the attribute.
            return a.getColor(0, Color.BLACK);
        } finally {
            // Recycled in finally so the array is freed even if the read throws.
            a.recycle();
        }
    }

    /** The active colour dimmed by the theme's disabled alpha, for modes that are off. */
    public static int getInactiveColor(Context themed, int active) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            float alpha = a.getFloat(0, 0.5f);
            // For example, an opaque colour (alpha 255) with disabledAlpha 0.5 gets alpha 128,
            // since Math.round(127.5) is 128. The RGB channels are kept.
            return Color.argb(Math.round(Color.alpha(active) * alpha), Color.red(active), Color.green(active), Color.blue(active));
        } finally {
            a.recycle();
        }
    }
}
