/*
 * Decorates a RecyclerView. getItemOffsets reserves room below each row that gets a divider
 * (VERTICAL) or to its right (any other orientation), and onDraw paints the theme's listDivider
 * drawable into that room. Both decide through drawsAfter, so the reserved space and the drawn
 * line always match.
 */
package com.cv.filemanager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A thin line between the rows of a list (the theme's list divider). With dividers turned off it
 * draws nothing; with skipLast the last row (the list's footer) gets no line.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final Drawable divider;
    private final int orientation;
    private final boolean skipLast;
    private final boolean showDividers;

    public DividerDecoration(Context context, int orientation, boolean skipLast, boolean showDividers) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        // The TypedArray must be recycled, and the drawable is taken out before that. A theme
        // without listDivider leaves the drawable null, which turns every divider off.
        a.recycle();
        this.orientation = orientation;
        this.skipLast = skipLast;
        this.showDividers = showDividers;
    }

    private boolean drawsAfter(View child, RecyclerView parent) {
        if (!showDividers || divider == null) {
            return false;
        }
        int position = parent.getChildAdapterPosition(child);
        // A row that is being removed or is not yet bound has no adapter position, so it gets
        // neither space nor a line.
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        // With skipLast, position >= count - 1 excludes the last row; with no adapter, count is 0,
        // so skipLast removes every divider.
        return !(skipLast && position >= count - 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!drawsAfter(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only the children that are currently laid out are visited, and the lines are painted
        // beneath the rows.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!drawsAfter(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == VERTICAL) {
                // The line starts below the row's bottom margin and spans the list's width inside
                // its padding, filling the space reserved in getItemOffsets.
                int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(parent.getPaddingLeft(), top,
                        parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            } else {
                int left = child.getRight() + params.rightMargin;
                divider.setBounds(left, parent.getPaddingTop(),
                        left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
    }
}
