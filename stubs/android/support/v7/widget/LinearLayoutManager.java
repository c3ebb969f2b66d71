// Stand-in for the support library's LinearLayoutManager: a vertical list, scrolled and queried
// through the RecyclerView stand-in's inner list.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** Brings the row into view; before the first layout the list remembers it. */
    public void scrollToPosition(int position) {
        // Ignored before setLayoutManager, unlike the library, which keeps it pending.
        if (recyclerView != null) {
            recyclerView.list.setSelection(position);
        }
    }

    /** The first row whose whole height is on screen, or NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        ListView list = recyclerView.list;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= list.getPaddingTop() && child.getBottom() <= list.getHeight() - list.getPaddingBottom()) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
