/*
 * Places children at fixed pixel offsets. onMeasure sizes the group to the farthest child edge,
 * onLayout puts each child at its offsets from the padding, and the LayoutParams methods make
 * every child carry an x and y, 0 when none is given.
 */
package com.uzmap.pkg.uzcore.external.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places each child at the x and y of its LayoutParams, with the child's own size. A child that
 * fills the parent gets the parent's size.
 */
public class UZAbsoluteLayout extends ViewGroup {

	public UZAbsoluteLayout(Context context) {
		super(context);
	}

	public UZAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		int maxWidth = 0;
		int maxHeight = 0;

		// Children are measured against the parent's specs, which is how a fill child gets the
		// parent's size.
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int right = child.getMeasuredWidth();
				int bottom = child.getMeasuredHeight();
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				if (lp instanceof LayoutParams) {
					// Example: a child 100 wide at x 50 reaches 150; the farthest such edge
					// becomes the content width.
					right += ((LayoutParams) lp).x;
					bottom += ((LayoutParams) lp).y;
				}
				maxWidth = Math.max(maxWidth, right);
				maxHeight = Math.max(maxHeight, bottom);
			}
		}

		// Padding is added once to the farthest edge, then the total is raised to the minimum size
		// and fitted into the spec by resolveSize.
		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();
		maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
				resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				// Offsets count from the padding, so x 0 sits at the left padding.
				int x = getPaddingLeft();
				int y = getPaddingTop();
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				if (lp instanceof LayoutParams) {
					x += ((LayoutParams) lp).x;
					y += ((LayoutParams) lp).y;
				}
				// The child keeps its measured size; it is not stretched or cut to the group.
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			}
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// A child added without params wraps its content at 0, 0.
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Other params fail this check, so the framework converts them with generateLayoutParams.
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Only width and height carry over; the position becomes 0, 0.
		return new LayoutParams(p.width, p.height, 0, 0);
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		// Pressed state shows at once, as the layout does not scroll.
		return false;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public int x;
		public int y;

		public LayoutParams(int width, int height, int x, int y) {
			super(width, height);
			this.x = x;
			this.y = y;
		}
	}
}
