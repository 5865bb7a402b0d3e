/*
 * Runs its own long-press timer alongside GridView's touch handling and turns a held press into a
 * drag whose drop goes to the callback. ACTION_DOWN starts the timer and moving past the touch
 * slop cancels it. Once the timer fires, the grid's own gesture is cancelled and later moves are
 * consumed. On release, endDrag restores the dimmed item and onDrop chooses between a release in
 * place, a merge and a move.
 */
package dravonix.com.ycanreaderfilemanage;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import dravonix.com.ycanreaderfilemanage.globalinterface.ICallBack;

/**
 * Shelf grid whose items are picked up by a long press. Released unmoved, the long press is
 * reported as onItemLongClickUp. Dropped near the centre of another item (its middle half), the
 * two are merged (onItemMerge); dropped anywhere else on another item, the dragged one moves to
 * that cell (onItemChange). The group picker (page 2) only takes taps.
 */
public class DragGridView extends GridView {
    private ICallBack callBack;
    private int pageId = 0;
    private int dragPosition = INVALID_POSITION;
    private boolean bdragging = false;
    private float downX, downY;
    private final int touchSlop;

    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // The item under the original press point is the one picked up; a press on empty space
            // starts no drag.
            dragPosition = pointToPosition((int) downX, (int) downY);
            if (dragPosition == INVALID_POSITION)
                return;
            bdragging = true;
            // Child views exist only for visible cells, so the adapter position is shifted by the
            // first visible position.
            View dragview = getChildAt(dragPosition - getFirstVisiblePosition());
            if (dragview != null)
                dragview.setAlpha(0.5f);
            // The grid's own tap handling ends here, so a drag never also counts as a click.
            MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, downX, downY, 0);
            DragGridView.super.onTouchEvent(cancel);
            cancel.recycle();
        }
    };

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setpageId(int pageId) {
        this.pageId = pageId;
    }

    public void setCallBack(ICallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                if (pageId != 2)
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                // While dragging, moves are consumed, so the grid neither scrolls nor sees them.
                if (bdragging)
                    return true;
                // Moving past the slop before the timeout counts as a scroll, so the pending long
                // press is dropped.
                if (Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop)
                    removeCallbacks(longPressRunnable);
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressRunnable);
                if (bdragging) {
                    // endDrag runs first so the item's alpha is restored whatever the drop leads
                    // to.
                    endDrag();
                    onDrop(ev.getX(), ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends any drag without calling back.
                removeCallbacks(longPressRunnable);
                endDrag();
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void endDrag() {
        if (bdragging) {
            View dragview = getChildAt(dragPosition - getFirstVisiblePosition());
            if (dragview != null)
                dragview.setAlpha(1.0f);
        }
        bdragging = false;
    }

    private void onDrop(float x, float y) {
        if (callBack == null)
            return;
        if (Math.hypot(x - downX, y - downY) <= touchSlop) {
            callBack.onItemLongClickUp();
            return;
        }
        int toPosition = pointToPosition((int) x, (int) y);
        if (toPosition == INVALID_POSITION || toPosition == dragPosition)
            return;
        View toview = getChildAt(toPosition - getFirstVisiblePosition());
        Rect rect = new Rect();
        // getHitRect gives the cell's rectangle in the grid's coordinates, the same space as the
        // touch point, so the two can be compared directly.
        toview.getHitRect(rect);
        // The merge zone is the middle half in each direction. In a 200-pixel-wide cell centred at
        // 100, a drop at x 140 is 40 away, under 50, and can merge; a drop at x 160 is 60 away and
        // moves the item.
        if (Math.abs(x - rect.exactCenterX()) < rect.width() / 4f && Math.abs(y - rect.exactCenterY()) < rect.height() / 4f)
            callBack.onItemMerge(dragPosition, toPosition);
        else
            callBack.onItemChange(dragPosition, toPosition);
    }
}
