package com.welvazo.baseilertu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A subclass of {@link ScrollView} that provides a scroll events
 * when the top and the bottom of the scroll view reached. This class
 * can be used to develop an auto-loading scroll view.
 * 
 */
public class AutoLoadingScrollView extends ScrollView
{
	private OnTopReachedListener onTopReachedListener = null;
	private OnBottomReachedListener onBottomReachedListener = null;
	
	/**
	 * Set by the setter even when it is given null; the null check in onScrollChanged keeps a null
	 * listener from being called.
	 */
	private boolean hasTopListener = false;
	private boolean hasBottomListener = false;
	
	public AutoLoadingScrollView(Context context) {
		super(context);
	}
	
	public AutoLoadingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AutoLoadingScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets an {@link OnTopReachedListener} to the scroll view.
	 */
	public void setOnTopReachedListener(OnTopReachedListener onTopReachedListener)
	{
		hasTopListener = true;
		this.onTopReachedListener = onTopReachedListener;
	}

	/**
	 * Sets an {@link OnBottomReachedListener} to the scroll view.
	 */
	public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener)
	{
		hasBottomListener = true;
		this.onBottomReachedListener = onBottomReachedListener;
	}

	/**
	 * Removes the {@link OnTopReachedListener} from the scroll view.
	 */
	public void removeOnTopReachedListener()
	{
		hasTopListener = false;
		this.onTopReachedListener = null;
	}

	/**
	 * Removes the {@link OnBottomReachedListener} from the scroll view.
	 */
	public void removeOnBottomReachedListener()
	{
		hasBottomListener = false;
		this.onBottomReachedListener = null;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// Uses getScrollY() rather than t, and fires on every scroll change while the offset is 0,
		// so a listener may be called several times at the top.
		if (hasTopListener && getScrollY() == 0)
		{
			if (onTopReachedListener != null)
			{
				onTopReachedListener.onTopReached(this, l, t, oldl, oldt);
			}
		}
		
		// Requires an exact match between the last child's bottom and height + scrollY. For
		// example, content bottom 2400, height 1000 and scrollY 1400 give 0, so the callback
		// fires; at scrollY 1399 the difference is 1 and it does not.
		if (hasBottomListener && (getChildAt(getChildCount() - 1).getBottom() - (getHeight() + getScrollY())) == 0)
		{
			if (onBottomReachedListener != null)
			{
				onBottomReachedListener.onBottomReached(this, l, t, oldl, oldt);
			}
		}
		
		// Listeners are notified before the base class handles the change.
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	/**
	 * An interface to receive events when the scroll position meets
	 * the top of the {@link AutoLoadingScrollView}.
	 * 
	 * @see AutoLoadingScrollView
	 */
	public interface OnTopReachedListener
	{
		/**
		 * A callback when the scroll position reaches the top of the
		 * {@link AutoLoadingScrollView} that also provides information of
		 * the scroll positions.
		 * 
		 * @param view
		 * 		An {@link AutoLoadingScrollView} that provides this event.
		 * 
		 * @param l
		 * 		Current horizontal scroll origin.
		 * 
		 * @param t
		 * 		Current vertical scroll origin.
		 * 
		 * @param oldl
		 * 		Previous horizontal scroll origin.
		 * 
		 * @param oldt
		 * 		Previous vertical scroll origin.
		 */
		public void onTopReached(AutoLoadingScrollView view, int l, int t, int oldl, int oldt);
	}
	
	/**
	 * An interface to receive events when the scroll position meets
	 * the bottom of the {@link AutoLoadingScrollView}.
	 * 
	 * @see AutoLoadingScrollView
	 */
	public interface OnBottomReachedListener
	{
		/**
		 * A callback when the scroll position reaches the bottom of the
		 * {@link AutoLoadingScrollView} that also provides information of
		 * the scroll positions.
		 * 
		 * @param view
		 * 		An {@link AutoLoadingScrollView} that provides this event.
		 * 
		 * @param l
		 * 		Current horizontal scroll origin.
		 * 
		 * @param t
		 * 		Current vertical scroll origin.
		 * 
		 * @param oldl
		 * 		Previous horizontal scroll origin.
		 * 
		 * @param oldt
		 * 		Previous vertical scroll origin.
		 */
		public void onBottomReached(AutoLoadingScrollView view, int l, int t, int oldl, int oldt);
	}
}
