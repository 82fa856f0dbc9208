/*
 * A WebView that takes part in nested scrolling. onTouchEvent offers each vertical move to the
 * parent as a pre-scroll, estimates what the page itself can take, and passes the remainder on
 * through dispatchNestedScroll. A NestedScrollingChildHelper carries the protocol, and the
 * NestedScrollingChild methods only forward to it. Any shift of the view in the window is added to
 * a copy of the event, so the WebView gets coordinates that stay steady while the parent moves it.
 * A gesture must start with ACTION_DOWN, which resets the offset and begins the nested scroll.
 */
package com.mivorio.dev27966.app211336;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * The y of the last event, less the view's own shift. The offset arrays below are reused
     * across moves; each dispatch writes index 1 as the vertical value.
     */
    private int lastMotionY;
    /**
     * Sum of all window shifts in the current gesture, added to every later event copy; it is
     * zeroed on ACTION_DOWN.
     */
    private int nestedYOffset;
    private final int[] windowOffset = new int[2];
    private final int[] consumedDelta = new int[2];
    private android.support.v4.view.NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initNestedScrolling();
    }

    private void initNestedScrolling() {
        // The helper must exist before setNestedScrollingEnabled is called, because that method
        // already delegates to it.
        childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    /*
     * NestedScrollingChild METHODS
     */

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // A private copy is changed and handed to the WebView, then recycled below on every path.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) nestedYOffset = 0;
        int y = (int) event.getY();
        // Shifts the copy by the accumulated parent offset so the WebView sees coordinates stable
        // across the gesture; the caller's event stays as it came.
        trackedEvent.offsetLocation(0, nestedYOffset);
        // Only the listed actions reach super.onTouchEvent; any other action returns false without
        // it.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(trackedEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, meaning the content should scroll down.
                int deltaY = lastMotionY - y;
                if (dispatchNestedPreScroll(0, deltaY, consumedDelta, windowOffset)) {
                    // The parent's share is removed before the WebView's own scroll is estimated.
                    deltaY -= consumedDelta[1];
                    trackedEvent.offsetLocation(0, windowOffset[1]);
                    nestedYOffset += windowOffset[1];
                }
                int oldY = getScrollY();
                lastMotionY = y - windowOffset[1];
                // The page can't go above 0. With oldY 10 and deltaY -25, newScrollY is 0,
                // dyConsumed is -10, and the leftover -15 goes to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, windowOffset)) {
                    lastMotionY -= windowOffset[1];
                    trackedEvent.offsetLocation(0, windowOffset[1]);
                    nestedYOffset += windowOffset[1];
                }
                result = super.onTouchEvent(trackedEvent);
                break;
            case MotionEvent.ACTION_UP:
            // A second finger also ends the nested scroll.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                result = super.onTouchEvent(trackedEvent);
                break;
        }
        trackedEvent.recycle();

        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

}
