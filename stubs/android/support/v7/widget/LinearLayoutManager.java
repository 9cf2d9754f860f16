// Stand-in for the Android Support Library's LinearLayoutManager (not served here): position helpers
// for the ListView-based RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    /** Set by {@link RecyclerView#setLayoutManager}. */
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Unattached, this is lost; the library applies it at the next layout.
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }

    /** Adapter position of the first fully visible item, or -1. */
    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView list = recyclerView;
        if (list == null) {
            return -1;
        }
        int count = list.getChildCount();
        if (count == 0) {
            return -1;
        }
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < count; i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
