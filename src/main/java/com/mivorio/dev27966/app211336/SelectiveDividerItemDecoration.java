/*
 * A RecyclerView decoration that puts a theme divider before chosen items and extra padding at the
 * list's ends. getItemOffsets reserves the space: a divider slot plus start padding before each
 * qualifying item past position 0, and end padding before the first counted item and after the
 * last one. onDraw then paints the divider in the reserved gap just before each qualifying item. A
 * view holder decides through DividerProvider; other holders follow showAllDividers.
 */
package com.mivorio.dev27966.app211336;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Taken from the theme's android:listDivider; its intrinsic height or width sets the divider's
     * thickness.
     */
    private Drawable divider;
    private int orientation;
    private int startPadding;
    private int endPadding;
    /**
     * Set to true in the constructor, so the extra leading space goes to position 1 rather than 0.
     */
    private boolean skipFirstItem;
    /**
     * Left at the default false, so plain holders get no divider.
     */
    private boolean showAllDividers; /* used for view holders that do not implement DividerProvider */

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = typedArray.getDrawable(0);
        typedArray.recycle();
        // Any value other than VERTICAL or HORIZONTAL is rejected.
        if (orientation != LinearLayout.VERTICAL && orientation != LinearLayout.HORIZONTAL)
            throw new IllegalArgumentException("invalid orientation");
        this.orientation = orientation;
        this.skipFirstItem = true;
        // Start and end padding both come from R.dimen.material_padding.
        startPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        endPadding = startPadding;
    }

    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
        return (viewHolder instanceof SelectiveDividerItemDecoration.DividerProvider)
                ? ((SelectiveDividerItemDecoration.DividerProvider) viewHolder).shouldShowDivider() : showAllDividers;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildLayoutPosition(view);
        int spaceBefore = 0;
        int spaceAfter = 0;

        // In a five-item list, position 1 gets spaceBefore and position 4 gets spaceAfter. In a
        // two-item list, position 1 matches the first test and gets only spaceBefore.
        if (position == (skipFirstItem ? 1 : 0)) {
            spaceBefore = endPadding;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            spaceAfter = endPadding;
        }

        // Example with padding 16 and a 1-pixel divider: at position 1 the top offset is 16 + 16 +
        // 1 = 33, and the divider takes the pixel directly above the item.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            int padding = spaceBefore + startPadding;
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, padding + divider.getIntrinsicHeight(), 0, spaceAfter);
            } else {
                outRect.set(padding + divider.getIntrinsicWidth(), 0, spaceAfter, 0);
            }
        } else {
            // Items without a divider still get the end padding.
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, spaceBefore, 0, spaceAfter);
            } else {
                outRect.set(spaceBefore, 0, spaceAfter, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.VERTICAL) {
            // Vertical dividers span the parent's width inside its padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dividerIntrinsicHeight = divider.getIntrinsicHeight();
            // Only adapter position 0 goes without a divider, as in getItemOffsets, whichever
            // child is attached first.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider ends where the item begins, in the space kept above it. Adding
                    // 0.5 before the int cast rounds a positive translation to the nearest pixel.
                    // For example, translation 2.6 with top 100 and margin 0 gives a bottom of 103.
                    int bottom = (int) (child.getTranslationY() + 0.5f) + child.getTop() - params.topMargin;
                    int top = bottom - dividerIntrinsicHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal dividers span the parent's height inside its padding.
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int dividerIntrinsicWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same placement and rounding as the vertical case, applied on the x axis.
                    int right = (int) (child.getTranslationX() + 0.5f) + child.getLeft() - params.leftMargin;
                    int left = right - dividerIntrinsicWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by a view holder to choose, per item, whether its divider is drawn; this answer
     * takes precedence over showAllDividers.
     */
    public interface DividerProvider {
        boolean shouldShowDivider();
    }

}
