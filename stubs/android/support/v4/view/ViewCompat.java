// Stand-in for the support library's ViewCompat: holds only the member this project calls.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    // Asks the view to redraw on the next animation frame.
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
