// Stands in for the Android support library (no registry serves it here): a small working
// replacement with only the members this app calls.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A vertical, scrolling list: one row per adapter item, created with onCreateViewHolder and
 * bound with onBindViewHolder, held in a vertical LinearLayout. notifyDataSetChanged rebinds
 * every row, reusing a row when its view type is unchanged. Rows are not recycled on scroll.
 */
public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private boolean hasFixedSize;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Replaces the adapter and builds a row for each of its items. */
    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.observers.remove(this);
        }
        clearRows();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.observers.add(this);
        }
        // Rows appear even without a layout manager; the library lays out nothing until one is
        // set.
        rebuildRows();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            // A manager already attached to another list is taken over here; the library throws
            // IllegalArgumentException instead.
            layout.recyclerView = this;
        }
    }

    /** A hint that item changes don't change the list's own size; kept, not needed here. */
    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyPendingScroll();
    }

    /** Brings the row to the top at the next layout, or now when laid out already. */
    void scrollToRow(int position) {
        pendingScrollPosition = position;
        if (isLaidOut() && !isLayoutRequested()) {
            applyPendingScroll();
        } else {
            requestLayout();
        }
    }

    /** The first row wholly inside the visible area, or NO_POSITION. */
    int findFirstCompletelyVisibleRow() {
        if (!isLaidOut()) {
            return NO_POSITION;
        }
        int viewTop = getScrollY() + getPaddingTop();
        int viewBottom = getScrollY() + getHeight() - getPaddingBottom();
        int count = rows.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = rows.getChildAt(i);
            int top = rows.getTop() + child.getTop();
            int bottom = rows.getTop() + child.getBottom();
            if (child.getVisibility() != GONE && top >= viewTop && bottom <= viewBottom) {
                return i;
            }
        }
        return NO_POSITION;
    }

    /** A pending position is used by one layout, as the library does; out of range it is dropped. */
    private void applyPendingScroll() {
        int position = pendingScrollPosition;
        if (position == NO_POSITION) {
            return;
        }
        pendingScrollPosition = NO_POSITION;
        if (position >= 0 && position < rows.getChildCount()) {
            View child = rows.getChildAt(position);
            scrollTo(0, rows.getTop() + child.getTop() - getPaddingTop());
        }
    }

    private void clearRows() {
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        rows.removeAllViews();
    }

    /** Creates, rebinds or removes rows so there is one bound row per item. */
    void rebuildRows() {
        if (adapter == null) {
            clearRows();
            return;
        }
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int viewType = adapter.getItemViewType(i);
            ViewHolder holder = (i < holders.size()) ? holders.get(i) : null;
            if (holder == null || holder.itemViewType != viewType) {
                ViewHolder created = adapter.createViewHolder(rows, viewType);
                if (holder != null) {
                    holder.position = NO_POSITION;
                    rows.removeViewAt(i);
                    holders.set(i, created);
                } else {
                    holders.add(created);
                }
                rows.addView(created.itemView, i);
                holder = created;
            }
            holder.position = i;
            adapter.bindViewHolder(holder, i);
        }
        for (int i = holders.size() - 1; i >= count; i--) {
            holders.remove(i).position = NO_POSITION;
            rows.removeViewAt(i);
        }
    }

    /** Supplies and binds the rows. */
    public abstract static class Adapter<VH extends ViewHolder> {

        final ArrayList<RecyclerView> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Rebinds the rows of every list showing this adapter. */
        public final void notifyDataSetChanged() {
            // Rebinds at once, inside this call; the library defers rebinding to the next layout
            // pass.
            for (RecyclerView view : new ArrayList<>(observers)) {
                view.rebuildRows();
            }
        }

        final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            holder.itemViewType = viewType;
            return holder;
        }

        @SuppressWarnings("unchecked")
        final void bindViewHolder(ViewHolder holder, int position) {
            onBindViewHolder((VH) holder, position);
        }
    }

    /** One row's view and the item position it is bound to. */
    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The position last bound, or NO_POSITION once the row is gone. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Positions the rows; the list reaches its manager through recyclerView. */
    public abstract static class LayoutManager {

        RecyclerView recyclerView;
    }
}
