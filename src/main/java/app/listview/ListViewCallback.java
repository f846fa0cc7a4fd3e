/*
 * Callback notified when a ListViewAccessor becomes available for a list.
 */
package app.listview;

public interface ListViewCallback {

    public void onAccessorAttached(ListViewAccessor accessor);
}
