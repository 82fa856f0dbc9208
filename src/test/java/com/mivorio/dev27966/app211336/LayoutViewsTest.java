/*
 * Measures AspectRatioImageView with a 200 by 100 drawable under fit modes, scroll-style specs and
 * an ancestor cap. It draws the three scrim inset layouts into bitmaps to check which pixels the
 * inset colour covers. It also checks that MaxTextureSizeLinearLayout copies a hardware canvas's
 * limits into TextureLimits. Native graphics mode makes bitmap pixels real, so getPixel reads what
 * was drawn.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutViewsTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    /**
     * The drawable's 200 by 100 intrinsic size gives a 2:1 ratio for every case below.
     */
    private AspectRatioImageView image(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void aspectRatioImageViewScalesItsDrawableWithinItsLimits() {
        AspectRatioImageView both = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width|height").build());
        // Width is the tighter limit. 300 wide at 2:1 gives 150 high, which fits under 300.
        both.measure(atMost(300), atMost(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width").build());
        // An exact width of 100 at 2:1 gives a height of 50.
        width.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), atMost(300));
        assertEquals(100, width.getMeasuredWidth());
        assertEquals(50, width.getMeasuredHeight());

        // In a scroll container the open dimension sets no limit.
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Half the width of a named ancestor two levels up caps the size.
        FrameLayout ancestor = new FrameLayout(activity);
        // The id matches the parentId attribute below. The view sits two levels under this
        // ancestor.
        ancestor.setId(R.id.toolbar);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView capped = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width|height")
                .addAttribute(R.attr.parentId, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        parent.addView(capped);
        capped.measure(atMost(300), atMost(300));
        // The ancestor's 400 width times the 0.5 ratio is 200, below the 300 limit. At 2:1 that
        // gives 200 by 100.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // A named ancestor that is not on the screen caps nothing.
        AspectRatioImageView unnamed = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // No view with the recycler id exists in this hierarchy, so only the 300 limit applies.
        activity.setContentView(unnamed);
        unnamed.measure(atMost(300), atMost(300));
        assertEquals(300, unnamed.getMeasuredWidth());
    }

    @Test
    public void scrimInsetsLayoutsPaintTheScrimOverTheInsetEdgesOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        // Insets of 10 left, 20 top, 30 right and 40 bottom.
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build();
        for (ViewGroup layout : new ViewGroup[] {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs)}) {
            // The layout skips drawing until it has insets to paint, and draws once it has them.
            assertTrue(layout.willNotDraw());
            layout.dispatchApplyWindowInsets(insets);
            assertFalse(layout.willNotDraw());
            layout.layout(0, 0, 200, 300);
            Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // With a 20 top inset, row 19 is the last red row. With a 40 bottom inset, 300 minus
            // 40 is 260, the first red row. Column 9 is the last left red column, and 200 minus 30
            // is 170, the first right red column.
            assertEquals(Color.RED, bitmap.getPixel(100, 19));   // top
            assertEquals(Color.RED, bitmap.getPixel(100, 260));  // bottom
            assertEquals(Color.RED, bitmap.getPixel(9, 150));    // left
            assertEquals(Color.RED, bitmap.getPixel(170, 150));  // right
            // The centre and column 169, just inside the right inset, stay transparent, so the
            // scrim covers only the edges.
            assertEquals(0, bitmap.getPixel(100, 150));
            assertEquals(0, bitmap.getPixel(169, 150));
        }
    }

    @Test
    public void maxTextureSizeLinearLayoutSamplesTheLimitsOnceFromAHardwareCanvas() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, Robolectric.buildAttributeSet().build());
        assertFalse(layout.willNotDraw());
        layout.layout(0, 0, 10, 10);
        // A plain bitmap canvas reports no hardware acceleration, so this subclass supplies it
        // along with fixed limits.
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 8192; }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(8192, TextureLimits.maxHeight);
        // After sampling, the layout stops drawing, so the limits are read only once.
        assertTrue(layout.willNotDraw());
    }
}
