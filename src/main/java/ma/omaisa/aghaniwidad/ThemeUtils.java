package ma.omaisa.aghaniwidad;

import android.content.Context;
import android.util.TypedValue;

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
            return 0;
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }
}
