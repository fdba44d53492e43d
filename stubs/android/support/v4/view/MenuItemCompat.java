// Stand-in for the support library's MenuItemCompat: holds only the member this project calls.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

    // Shows view in place of the item's icon; null shows the icon again.
    public static void setActionView(MenuItem item, View view) {
        item.setActionView(view);
    }
}
