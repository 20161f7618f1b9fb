// Stands in for the Android support library (no registry serves it here): a small working
// replacement with only the members this app calls.
package android.support.v7.widget;

import android.content.Context;

/** Vertical rows, the only layout RecyclerView has here. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Brings the row at position to the top of the list. */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            // Always to the top; the library scrolls minimally.
            recyclerView.scrollToRow(position);
        }
    }

    /** The first row wholly visible, or NO_POSITION (for example for an empty list). */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        return recyclerView.findFirstCompletelyVisibleRow();
    }
}
