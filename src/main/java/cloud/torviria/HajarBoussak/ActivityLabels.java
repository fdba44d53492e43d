package cloud.torviria.HajarBoussak;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

/** Names and colours of the app and its screens. */
public final class ActivityLabels {

    private ActivityLabels() {
    }

    /** The app's label; the colour is not part of it. */
    public static String getAppName(Context context, int color) {
        // The color argument is not read. The name is the manifest's application label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's colorPrimary, or -1 when it has none. */
    public static int getDefaultColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        // -1 has the same bits as opaque white (0xFFFFFFFF), so a white colorPrimary comes back
        // the same as none.
        int color = a.getColor(0, -1);
        // The colour is read before recycle, because the TypedArray must not be used after it.
        a.recycle();
        return color;
    }

    /** The manifest label of the screen at index of R.array.activity_000_classes, "" for none. */
    public static String getLabel(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        try {
            ComponentName component = new ComponentName(context,
                    context.getPackageName() + "." + classNames[index]);
            return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
