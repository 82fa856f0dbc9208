/*
 * Checks four of the app's views in a bare Robolectric activity, driving each one by hand rather
 * than through a real screen. NestedScrollWebView gets touch events under a parent that records
 * its nested-scroll calls. SelectiveDividerItemDecoration is asked for offsets and then drawn over
 * a hand-laid DetachingRecyclerView. ScrollingTextView and AnimationStarter are checked for focus
 * and for which views get an animation. The recorded call strings and the offsets are compared
 * with numbers traced from the touch positions and the row heights.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScrollingViewsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A parent that takes nested scrolls, keeping 5 px of each upward pre-scroll, by which it moves the view up. */
    static class ScrollingParent extends FrameLayout {
        /**
         * The calls are kept as strings in the order they arrive, so the test can compare the
         * whole sequence in one assert.
         */
        final List<String> calls = new ArrayList<String>();

        ScrollingParent(Activity activity) { super(activity); }

        @Override public boolean onStartNestedScroll(View child, View target, int axes) {
            calls.add("start " + axes);
            // Accepting every start makes this parent the web view's nested-scrolling parent for
            // any axis.
            return true;
        }
        @Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            calls.add("pre " + dy);
            // Only a positive dy (the finger moving up) is taken. Moving the target up by the same
            // 5 px changes where the child measures the next move from.
            if (dy > 0) {
                consumed[1] = 5;
                target.offsetTopAndBottom(-5);
            }
        }
        @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            calls.add("scroll " + dyUnconsumed);
        }
        @Override public void onStopNestedScroll(View target) {
            calls.add("stop");
        }
    }

    /**
     * A one-pointer event at x 10 with down time 0 and no meta state. Only the action and y matter
     * to the tests.
     */
    private static MotionEvent event(int action, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
    }

    @Test
    public void nestedScrollWebViewHandsItsDragToTheScrollingParent() {
        ScrollingParent parent = new ScrollingParent(activity);
        NestedScrollWebView web = new NestedScrollWebView(activity, Robolectric.buildAttributeSet().build());
        parent.addView(web);
        activity.setContentView(parent);

        // The down event must start a vertical nested scroll, so the parent is bound before any
        // move.
        web.onTouchEvent(event(MotionEvent.ACTION_DOWN, 500));
        assertTrue(web.hasNestedScrollingParent());
        // 500 to 480 gives dy 20. The parent keeps 5 of it, and the expected "scroll 0" means
        // nothing of the move is left unconsumed.
        web.onTouchEvent(event(MotionEvent.ACTION_MOVE, 480));   // up by 20: the parent keeps 5
        // The expected dy of -35 is counted from 485, that is 480 plus the 5 px the view was moved
        // up, not from 480.
        web.onTouchEvent(event(MotionEvent.ACTION_MOVE, 520));   // down by 35 past the moved view, at the top: all unconsumed
        MotionEvent up = event(MotionEvent.ACTION_UP, 520);
        web.onTouchEvent(up);
        // The caller's event must come back with the y it was given, even though the view moved
        // during the drag.
        assertEquals(520, up.getY(), 0);
        // The up event ends the nested scroll, which the parent records as "stop".
        assertFalse(web.hasNestedScrollingParent());
        assertEquals("[start " + View.SCROLL_AXIS_VERTICAL + ", pre 20, scroll 0, pre -35, scroll -35, stop]",
                parent.calls.toString());
    }

    /** A row that says for itself whether it has a divider above it. */
    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
        /**
         * Fixed when the holder is made, so the answer stays the same each time the row is asked.
         */
        final boolean divider;

        Row(View view, boolean divider) { super(view); this.divider = divider; }

        @Override public boolean shouldShowDivider() { return divider; }
    }

    @Test
    public void dividersGoOnlyAboveRowsThatAskForThem() {
        final RecyclerView list = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build());
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Rows 0 and 2 ask for a divider, row 1 does not, row 3 is a plain holder.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Using the position as the view type gives each row its own holder kind, which
            // onCreateViewHolder reads as the row number.
            @Override public int getItemViewType(int position) { return position; }
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(activity);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                // Type 3 gets a holder that is no DividerProvider. Type 1 gets a Row that
                // declines, and types 0, 2 and 4 get Rows that ask.
                return type == 3 ? new RecyclerView.ViewHolder(row) {} : new Row(row, type != 1);
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            // Five rows of 50 px fit in the 1000 px list, so all five are laid out and are
            // children 0 to 4 in position order.
            @Override public int getItemCount() { return 5; }
        };
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Measuring and laying out by hand at 400 by 1000 gives the children their places without
        // waiting for a frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 1000);

        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayout.VERTICAL);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int[] tops = new int[4];
        for (int i = 0; i < 4; i++) {
            Rect offsets = new Rect();
            decoration.getItemOffsets(offsets, list.getChildAt(i), list, new RecyclerView.State());
            tops[i] = offsets.top;
        }
        // Row 2 asks for a divider, so its top offset must be the padding plus the divider height.
        // The difference must therefore be a positive height.
        int divider = tops[2] - padding;
        assertTrue(divider > 0);
        assertEquals(0, tops[0]);          // the first row never gets one
        assertEquals(padding, tops[1]);    // the row after the first starts with the padding
        // Row 3's holder is no DividerProvider, so it gets no space.
        assertEquals(0, tops[3]);
        // Each divider is drawn in the space kept above its row, ending where the row begins.
        decoration.onDraw(new Canvas(), list, new RecyclerView.State());
        // The decoration's one divider drawable is moved for each row it draws. After onDraw it
        // still has the bounds of the last one drawn, which is above row 4.
        Drawable drawn = ReflectionHelpers.getField(decoration, "divider");
        assertEquals(list.getChildAt(4).getTop(), drawn.getBounds().bottom);

        // Off the screen, the list lets go of its adapter.
        activity.setContentView(new View(activity));
        // Replacing the content view detaches the list, and detaching must clear its adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void scrollingTextViewStaysFocusedAndAnimationStarterSkipsGoneViews() {
        LinearLayout screen = new LinearLayout(activity);
        // The marquee ellipsize attribute is given the way a layout file would set it.
        ScrollingTextView title = new ScrollingTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.ellipsize, "marquee").build());
        Button other = new Button(activity);
        screen.addView(title);
        screen.addView(other);
        activity.setContentView(screen);
        other.requestFocus();
        // The title must report itself focused even though the button took the focus.
        assertTrue(title.isFocused());

        Animation fade = new AlphaAnimation(0f, 1f);
        new AnimationStarter(title, fade).run();
        // On a visible view, run() must set exactly the given animation object.
        assertSame(fade, title.getAnimation());
        other.setVisibility(View.GONE);
        new AnimationStarter(other, fade).run();
        // The same animation is not set on a view that is GONE.
        assertNull(other.getAnimation());
    }
}
