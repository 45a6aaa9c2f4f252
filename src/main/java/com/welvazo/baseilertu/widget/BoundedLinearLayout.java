package com.welvazo.baseilertu.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welvazo.baseilertu.R;

/**
 * A subclass of {@link LinearLayout} that sets a maximum width and height
 * for the child views. The maximum boundary is read from the
 * "bounded_view" styleable attributes in the XML layout.
 * 
 * @see LinearLayout
 */
public class BoundedLinearLayout extends LinearLayout
{
	private final int maxWidth; 
	private final int maxHeight;

	public BoundedLinearLayout(Context context) {
		super(context);
		maxWidth = maxHeight = 0;
	}
	
	public BoundedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// An attribute missing from the XML reads as 0 through the default argument below.
		TypedArray array = getContext().obtainStyledAttributes(attrs,
				R.styleable.bounded_view);

		maxWidth = array.getDimensionPixelSize(R.styleable.bounded_view_bounded_width, 0);
		maxHeight = array.getDimensionPixelSize(R.styleable.bounded_view_bounded_height, 0);

		// Recycled once both values are read; the array must not be used after this.
		array.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Only the size is lowered and the mode is kept. An AT_MOST 1080 spec with maxWidth 600
		// becomes AT_MOST 600, and a spec at or below the bound passes unchanged. A bound of 0 (not
		// set) leaves that side unbounded.
		if (maxWidth > 0 && MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth,
					MeasureSpec.getMode(widthMeasureSpec));
		}

		if (maxHeight > 0 && MeasureSpec.getSize(heightMeasureSpec) > maxHeight) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
					MeasureSpec.getMode(heightMeasureSpec));
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
