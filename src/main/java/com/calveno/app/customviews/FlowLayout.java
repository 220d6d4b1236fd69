package com.calveno.app.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit in
 * the width, like words in a paragraph. Used for tag and keyword chips. Each child's
 * FlowLayout.LayoutParams give the space after it on its row and below its row.
 */
public class FlowLayout extends ViewGroup {

    /**
     * horizontal_spacing is the gap to the right of the child, vertical_spacing the gap below its
     * row (the tallest child plus its spacing sets the row height).
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final int horizontal_spacing;
        public final int vertical_spacing;

        public LayoutParams(int horizontal_spacing, int vertical_spacing) {
            super(0, 0);
            this.horizontal_spacing = horizontal_spacing;
            this.vertical_spacing = vertical_spacing;
        }
    }

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Without a width limit every child stays on the first row.
        final boolean wrap = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

        int childHeightMeasureSpec;
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        }
        int childWidthMeasureSpec = wrap ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int xpos = 0;
        int ypos = 0;
        int lineHeight = 0;
        int maxRight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            final int childWidth = child.getMeasuredWidth();
            if (wrap && xpos > 0 && xpos + childWidth > width) {
                xpos = 0;
                ypos += lineHeight;
                lineHeight = 0;
            }
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.vertical_spacing);
            maxRight = Math.max(maxRight, xpos + childWidth);
            xpos += childWidth + lp.horizontal_spacing;
        }

        int measuredWidth = wrap ? MeasureSpec.getSize(widthMeasureSpec) : maxRight + getPaddingLeft() + getPaddingRight();
        int contentHeight = ypos + lineHeight;
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            height = contentHeight;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(contentHeight, height);
        }
        setMeasuredDimension(measuredWidth, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(1, 1);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(1, 1);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * Places the children with the same row breaks as onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l - getPaddingRight();
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            if (xpos > getPaddingLeft() && xpos + childWidth > width) {
                xpos = getPaddingLeft();
                ypos += lineHeight;
                lineHeight = 0;
            }
            child.layout(xpos, ypos, xpos + childWidth, ypos + childHeight);
            lineHeight = Math.max(lineHeight, childHeight + lp.vertical_spacing);
            xpos += childWidth + lp.horizontal_spacing;
        }
    }
}
