/*
 * Abstracts the list-view queries callers need, so code can read children, header count, positions
 * and the adapter without knowing the concrete view class; AbsListViewAccessor implements it.
 */
package app.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Generic interface to ListView
 */
public interface ListViewAccessor {

    public View getChildAt(int i);

    public int getChildCount();

    public int getHeaderViewCount();

    public int getPositionForView(View view);

    public int getFirstVisiblePosition();

    public int getLastVisiblePosition();

    public int getCount();

    public ListAdapter getAdapter();

    public ViewGroup getParentView();

}
