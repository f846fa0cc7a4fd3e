/*
 * Maps a child view to an item index through any ListViewAccessor.
 */
package app.listview;

import android.view.View;

/**
 * Remove the number of headers from a given absolute position irrespective of what ListView implementation it uses
 */
public class ListScrollHelper {

    public static int getItemIndexWithoutHeaders(ListViewAccessor accessor, View view) {

        // Position 5 with 2 headers gives 3, and a header view itself yields a negative index.
        return accessor.getPositionForView(view) - accessor.getHeaderViewCount();
    }
}
