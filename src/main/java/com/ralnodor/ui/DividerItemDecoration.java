/*
 * Reserves a gap of size pixels after every item except the adapter's last, and paints the divider
 * drawable into that gap for each visible child except the last visible one. The gap sits below
 * the item in vertical lists and to its right in horizontal ones, spanning the parent's width or
 * height inside its padding.
 */
package com.ralnodor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a drawable between the rows (LinearLayoutManager.VERTICAL) or columns (HORIZONTAL) of a
 * RecyclerView, size pixels thick.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int orientation;
    private final int size;

    public DividerItemDecoration(Context context, int orientation, int drawableRes, float size) {
        this.divider = context.getResources().getDrawable(drawableRes);
        this.orientation = orientation;
        // Fractional sizes are truncated, so 1.5 becomes 1.
        this.size = (int) size;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        // The loop stops one short, so no divider is drawn after the last visible child, even in
        // the middle of the list.
        for (int i = 0; i < count - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider starts after the child's margin, which matches where the offset from
                // getItemOffsets begins.
                int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size);
            } else {
                int left = child.getRight() + params.rightMargin;
                divider.setBounds(left, parent.getPaddingTop(), left + size, parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // This compares with the adapter's last position rather than the visible children, so only
        // the true last item gets no gap.
        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }
}
