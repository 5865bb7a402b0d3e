package dravonix.com.ycanreaderfilemanage.globalinterface;

/**
 * DragGridView's callbacks: a dragged item moved to another cell, a long press released where it
 * started, and an item dropped onto the middle of another one.
 */
public interface ICallBack {
    void onItemChange(int from, int to);

    void onItemLongClickUp();

    void onItemMerge(int from, int to);
}
