// Stand-in for the support library's ViewCompat (named r here, as the callers name it): holds only
// the member this project calls.
package android.support.v4.view;

import android.view.View;

public class r {

    // Asks the view to redraw on the next animation frame.
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
