/*
 * Draws a rounded scroll handle on the right edge of the view and keeps it in step with a
 * RecyclerView in both directions. While no finger is down, the list's scroll listener recomputes
 * fraction from the list's scroll offset and redraws. While the handle is pressed, touch events
 * set fraction from the finger and scroll the list to the matching item, and the listener stops
 * overwriting it. fraction, pressed and span are shared by drawing, touch handling and the item
 * lookup, so the drawn handle and its touch target come from the same formula.
 */
package com.cv.filemanager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A handle along the right edge of a list: it follows the list's scroll position, and dragging
 * it jumps the list to the same fraction of its rows. In a grid, rows are counted as items
 * divided by the span.
 */
public class FastScroller extends View {

    /**
     * Called once per grab, when a down touch lands on the handle, and not on the moves that
     * follow.
     */
    public interface HandleTouchListener {
        void onHandleTouched();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF handle = new RectF();
    /**
     * 48dp tall and 6dp wide, converted to pixels once in the constructor. The width also sets the
     * corner radius and the extra touch margin.
     */
    private final float handleHeight;
    private final float handleWidth;
    private int handleColor = Color.GRAY;
    private int pressedHandleColor = Color.DKGRAY;
    private boolean pressed;
    private RecyclerView recyclerView;
    private int span = 1;
    /**
     * Handle position from 0 (top of the track) to 1 (bottom).
     */
    private float fraction;
    private HandleTouchListener listener;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // During a drag the finger sets the position, so the list's own scroll offset must not
            // move the handle back.
            if (!pressed) {
                updateFromList();
            }
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        handleHeight = 48 * density;
        handleWidth = 6 * density;
    }

    public void setPressedHandleColor(int color) {
        pressedHandleColor = color;
        invalidate();
    }

    public void setOnHandleTouchedListener(HandleTouchListener listener) {
        this.listener = listener;
    }

    /**
     * Follows recyclerView; span is the number of items in a row (1 for a list), values below 1
     * count as 1.
     */
    public void setRecyclerView(RecyclerView recyclerView, int span) {
        // Detaching from the previous list first keeps an old list from still driving this handle.
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        this.span = Math.max(1, span);
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
        // Syncs position and visibility at once instead of waiting for the first scroll.
        updateFromList();
    }

    public int getSpan() {
        return span;
    }

    private int rowCount() {
        RecyclerView.Adapter<?> adapter = recyclerView == null ? null : recyclerView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        // Rounds up so a partial last row counts: 25 items with span 4 give (25 + 3) / 4 = 7 rows.
        return (adapter.getItemCount() + span - 1) / span;
    }

    private void updateFromList() {
        if (recyclerView == null) {
            return;
        }
        // The distance that can be scrolled. For example, range 3000 px and extent 1000 px leave
        // 2000, so an offset of 500 gives fraction 0.25.
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        fraction = range <= 0 ? 0 : recyclerView.computeVerticalScrollOffset() / (float) range;
        // A list that fits on screen has nothing to scroll, so the handle hides, and while hidden
        // it also refuses touches.
        setVisibility(range <= 0 ? INVISIBLE : VISIBLE);
        invalidate();
    }

    /**
     * The item to show at the top for a handle at fraction (0 to 1) of the track.
     */
    int positionFor(float fraction) {
        int rows = rowCount();
        if (rows == 0) {
            return 0;
        }
        // Maps the fraction onto row indexes 0 to rows - 1 and returns that row's first item. With
        // 7 rows and span 4, fraction 0.5 gives round(3.0) = row 3, which is item 12.
        int row = Math.min(rows - 1, Math.max(0, Math.round(fraction * (rows - 1))));
        return row * span;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the handle grabs it; the rest of the strip leaves the touch to
                // the rows below (their menu buttons).
                float top = fraction * (getHeight() - handleHeight);
                // top uses the same formula as onDraw, so the grab area matches the drawn handle.
                // Touches up to twice the handle width (12dp) above or below it still count.
                if (getVisibility() != VISIBLE || event.getY() < top - handleWidth * 2
                        || event.getY() > top + handleHeight + handleWidth * 2) {
                    return false;
                }
                pressed = true;
                if (listener != null) {
                    listener.onHandleTouched();
                }
                // fall through: the handle jumps to the finger
            case MotionEvent.ACTION_MOVE:
                // A move without an earlier grab on the handle is not taken.
                if (!pressed) {
                    return false;
                }
                // The handle's top can travel the height minus the handle's height. max(1, ...)
                // avoids dividing by zero or by a negative on a view no taller than the handle.
                float track = Math.max(1, getHeight() - handleHeight);
                // Centres the handle on the finger. With a height of 1000 px and a 96 px handle
                // the track is 904, so y = 500 gives (500 - 48) / 904 = 0.5.
                fraction = Math.min(1, Math.max(0, (event.getY() - handleHeight / 2) / track));
                // Only a LinearLayoutManager (GridLayoutManager extends it) offers
                // scrollToPositionWithOffset. Under any other manager the handle moves but the
                // list stays where it is.
                if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .scrollToPositionWithOffset(positionFor(fraction), 0);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Returns true only when this gesture had grabbed the handle, so other gestures
                // stay with the views below.
                boolean was = pressed;
                pressed = false;
                invalidate();
                return was;
            default:
                // Other actions, such as a second pointer, are consumed only during a drag.
                return pressed;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = fraction * (getHeight() - handleHeight);
        // The handle hugs the right edge and keeps handleWidth whatever the view's width.
        handle.set(getWidth() - handleWidth, top, getWidth(), top + handleHeight);
        // The up and cancel cases call invalidate, which brings the handle back from the pressed
        // colour after a drag.
        paint.setColor(pressed ? pressedHandleColor : handleColor);
        canvas.drawRoundRect(handle, handleWidth / 2, handleWidth / 2, paint);
    }
}
