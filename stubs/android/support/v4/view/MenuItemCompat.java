// Stand-in for the support library's MenuItemCompat: holds only the members this project calls.
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public class MenuItemCompat {

    // Shows a progress spinner as the item's action view. A MenuItem gives no Context, so a
    // framework layout is set first to obtain the menu's Context from the view it inflates.
    public static void b(MenuItem item) {
        item.setActionView(android.R.layout.simple_list_item_1);
        item.setActionView(new ProgressBar(item.getActionView().getContext()));
    }

    // Removes the spinner, showing the item's icon again.
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
