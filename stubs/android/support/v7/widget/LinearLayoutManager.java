// Stand-in for the support library's LinearLayoutManager: holds only the members this project
// calls. It lays nothing out itself: the RecyclerView stand-in is a vertical ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    // set by RecyclerView.setLayoutManager
    RecyclerView view;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (view != null) {
            view.setSelection(position);
        }
    }

    // The adapter position of the first row shown whole, or -1 when there is none.
    public int findFirstCompletelyVisibleItemPosition() {
        if (view == null) {
            return -1;
        }
        int bottom = view.getHeight() - view.getPaddingBottom();
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child.getTop() >= view.getPaddingTop() && child.getBottom() <= bottom) {
                return view.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
