package cloud.torviria.HajarBoussak;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours taken from the screen's themes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style that the theme attribute attr names, 0 if none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references through to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** textColorPrimary of the given theme over the screen's own, white if it sets none. */
    public static int getTextColor(Context context, int themeResId) {
        TypedArray a = new ContextThemeWrapper(context, themeResId)
                .obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        // A TypedArray is recycled once, after its last read.
        a.recycle();
        return color;
    }

    /** The colour at the alpha of the screens' icon tint (0xDF). */
    public static int adjustTint(int color) {
        // The input's alpha is dropped: 0x80123456 becomes 0xDF123456.
        return (color & 0x00FFFFFF) | 0xDF000000;
    }
}
