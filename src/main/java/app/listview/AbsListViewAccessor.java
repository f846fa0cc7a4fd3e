/*
 * Adapts any AbsListView to ListViewAccessor by forwarding each call to the wrapped view, so
 * helpers such as ListScrollHelper work on list and grid views alike.
 */
package app.listview;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListViewAccessor for AbsListView
 */
public class AbsListViewAccessor implements ListViewAccessor {

    private final AbsListView absListView;

    public AbsListViewAccessor(AbsListView absListView) {
        this.absListView = absListView;
    }

    @Override
    public View getChildAt(int position) {
        return absListView.getChildAt(position);
    }

    @Override
    public int getChildCount() {
        return this.absListView.getChildCount();
    }

    @Override
    public int getHeaderViewCount() {

        // Only ListView has header views; every other AbsListView reports 0, so header-adjusted
        // positions equal raw positions there.
        if (this.absListView instanceof ListView) {

            return ((ListView) this.absListView).getHeaderViewsCount();
        }
        else {
            return 0;
        }
    }

    @Override
    public int getPositionForView(View view) {
        // Returns the raw position, which for a ListView counts header rows too, or
        // AbsListView.INVALID_POSITION when the view is not in the list.
        return this.absListView.getPositionForView(view);
    }

    @Override
    public int getFirstVisiblePosition() {
        return this.absListView.getFirstVisiblePosition();
    }

    @Override
    public int getLastVisiblePosition() {
        return this.absListView.getLastVisiblePosition();
    }

    @Override
    public int getCount() {
        return this.absListView.getCount();
    }

    @Override
    public ListAdapter getAdapter() {
        return this.absListView.getAdapter();
    }

    @Override
    public AbsListView getParentView() {
        return this.absListView;
    }

}
