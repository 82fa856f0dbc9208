/*
 * A TextView that behaves as if it is always focused, so a marquee keeps scrolling whether or not
 * the view really has focus.
 */
package com.mivorio.dev27966.app211336;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) { super(context); }

    public ScrollingTextView(Context context, AttributeSet attrs) { super(context, attrs); }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    // Always reporting focus keeps the marquee running.
    @Override
    public boolean isFocused() { return true; }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus-loss events are dropped, so the superclass never reacts to losing focus.
        if (focused) super.onFocusChanged(true, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Likewise, only gaining window focus reaches the superclass.
        if (focused) super.onWindowFocusChanged(true);
    }

}
