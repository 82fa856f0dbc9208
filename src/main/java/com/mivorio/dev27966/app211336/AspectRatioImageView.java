/*
 * An ImageView that sizes itself from its drawable's intrinsic proportions. The constructor reads
 * four settings once: fitMode bits choosing which available dimension drives the size, an optional
 * ancestor id, and two ratios that cap the space to a fraction of that ancestor. onMeasure takes
 * the space the measure specs allow, minus padding, and may shrink it to the ancestor cap. It then
 * scales the drawable to fit and hands EXACTLY specs for the derived dimensions to ImageView's own
 * measuring.
 */
package com.mivorio.dev27966.app211336;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fromWidth;
    private final boolean fromHeight;
    private final int parentId;
    /**
     * Fractions of the named ancestor's width and height, defaulting to 1; the ancestor cap is
     * applied only when at least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attribs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 0x01 of fitMode turns on fitting to width and bit 0x02 fitting to
        // height, so a value of 3 turns on both.
        fromWidth = (attribs.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x01) == 0x01;
        fromHeight = (attribs.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x02) == 0x02;
        // NO_ID means no ancestor is named, and onMeasure then skips the ancestor cap.
        parentId = attribs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = attribs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attribs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // The TypedArray is returned to the pool here, so every attribute must already be copied
        // into the final fields above.
        attribs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int padWidth = getPaddingLeft() + getPaddingRight();
        int padHeight = getPaddingTop() + getPaddingBottom();
        // An UNSPECIFIED dimension, as in a scroll container, sets no limit of its own.
        double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : MeasureSpec.getSize(widthMeasureSpec) - padWidth;
        double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : MeasureSpec.getSize(heightMeasureSpec) - padHeight;
        // Setting parentId with both ratios left at 1.0 has no effect, because this condition
        // skips the ancestor search entirely.
        if(parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View p = (View)this.getParent();
            // Walks up the parent chain until an id matches; if none matches up to the window's
            // root, the sizes from the measure specs stand.
            while(p != null) {
                if (p.getId() == parentId) {
                    ViewGroup.LayoutParams parentParams = p.getLayoutParams();
                    if (parentParams != null) {
                        // A positive fixed layout size is used directly; MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so those fall back to the
                        // ancestor's last measured size. Example: ancestor width 400, widthRatio
                        // 0.5, horizontal padding 20 gives 400 * 0.5 - 20 = 180.
                        double parentWidth = parentParams.width > 0
                                ? parentParams.width * widthRatio - padWidth : p.getMeasuredWidth() * widthRatio - padWidth;
                        double parentHeight = parentParams.height > 0
                                ? parentParams.height * heightRatio - padHeight : p.getMeasuredHeight() * heightRatio - padHeight;
                        // The cap can only lower a limit, and a non-positive result, such as from
                        // an ancestor not yet measured, is ignored.
                        maxHeight = (parentHeight > 0 && maxHeight > parentHeight)
                                ? parentHeight : maxHeight;
                        maxWidth = (parentWidth > 0 && maxWidth > parentWidth)
                                ? parentWidth : maxWidth;
                    }
                    break;
                } else {
                    p = p.getParent() instanceof View ? (View)p.getParent() : null;
                }
            }
        }
        Drawable d = this.getDrawable();
        if (d != null) {
            if (fromWidth && fromHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // A drawable with no intrinsic size reports a non-positive value, so it falls back
                // to normal measuring, as it does when neither dimension has a limit.
                if(w > 0 && h > 0 && (maxWidth < Double.POSITIVE_INFINITY || maxHeight < Double.POSITIVE_INFINITY)) {
                    // The smaller scale keeps both dimensions within their limits; an infinite
                    // limit gives an infinite scale that min never picks while the other is
                    // finite. Example: drawable 200x100, limits 300x300 give scales 1.5 and 3, so
                    // 1.5 yields 300x150 plus padding.
                    double scale = Math.min(Math.abs(maxWidth/w), Math.abs(maxHeight/h));
                    // Adding .5 before the int cast rounds each positive size to the nearest
                    // pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(.5 + w * scale) + padWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(.5 + h * scale) + padHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fromWidth) {
                double w = d.getIntrinsicWidth();
                if(w > 0 && maxWidth < Double.POSITIVE_INFINITY) {
                    // Only the height is derived here; the width spec passes through unchanged.
                    // Example: width limit 300, drawable 200x100 gives scale 1.5 and height 150
                    // plus vertical padding.
                    double scale = maxWidth/w;
                    double h = d.getIntrinsicHeight();
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(.5 + h * scale) + padHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fromHeight) {
                double h = d.getIntrinsicHeight();
                if (h > 0 && maxHeight < Double.POSITIVE_INFINITY) {
                    // Mirror of the width case: the height spec passes through and the width is
                    // scaled from the height limit.
                    double scale = maxHeight/h;
                    double w = d.getIntrinsicWidth();
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (.5 + w * scale) + padWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // A fitMode of 0 measures exactly as a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
