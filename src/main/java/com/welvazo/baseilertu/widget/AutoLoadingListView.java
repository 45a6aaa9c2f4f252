package com.welvazo.baseilertu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A subclass of {@link ListView} that provides a scroll events
 * when the top and the bottom of the list reached. This class
 * can be used to develop an auto-loading list.
 *
 */
public class AutoLoadingListView extends ListView
{
	private OnTopReachedListener onTopReachedListener = null;
	private OnBottomReachedListener onBottomReachedListener = null;
	
	/**
	 * Set even when the setter is given null; the null check in onScrollChanged then skips the
	 * callback.
	 */
	private boolean hasTopListener = false;
	private boolean hasBottomListener = false;

	public AutoLoadingListView(Context context) {
		super(context);
	}
	
	public AutoLoadingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AutoLoadingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Sets an {@link OnTopReachedListener} to the list.
	 */
	public void setOnTopReachedListener(OnTopReachedListener onTopReachedListener)
	{
		hasTopListener = true;
		this.onTopReachedListener = onTopReachedListener;
	}

	/**
	 * Sets an {@link OnBottomReachedListener} to the list.
	 */
	public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener)
	{
		hasBottomListener = true;
		this.onBottomReachedListener = onBottomReachedListener;
	}


	/**
	 * Removes the {@link OnTopReachedListener} from the list.
	 */
	public void removeOnTopReachedListener()
	{
		hasTopListener = false;
		this.onTopReachedListener = null;
	}

	/**
	 * Removes the {@link OnBottomReachedListener} from the list.
	 */
	public void removeOnBottomReachedListener()
	{
		hasBottomListener = false;
		this.onBottomReachedListener = null;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// Tests the view's own scroll offset rather than the t argument, and fires on every scroll
		// change while the offset stays at 0, not once per arrival.
		if (hasTopListener && getScrollY() == 0)
		{
			if (onTopReachedListener != null)
			{
				onTopReachedListener.onTopReached(this, l, t, oldl, oldt);
			}
		}
		
		// Fires only when the last attached child's bottom exactly equals the visible bottom edge.
		// For example, a child bottom of 1500 with height 800 and scrollY 700 gives 1500 - (800 +
		// 700) = 0, so it fires. One pixel short of or past that point does not fire.
		if (hasBottomListener && getChildCount() > 0 && (getChildAt(getChildCount() - 1).getBottom() - (getHeight() + getScrollY())) == 0)
		{
			if (onBottomReachedListener != null)
			{
				onBottomReachedListener.onBottomReached(this, l, t, oldl, oldt);
			}
		}
		
		// Listeners run before the base-class handler for the same change.
		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * An interface to receive events when the scroll position meets
	 * the top of the list.
	 * 
	 * @see AutoLoadingListView
	 */
	public interface OnTopReachedListener
	{
		/**
		 * A callback when the scroll position reaches the top of the list
		 * that also provides information of the scroll positions.
		 * 
		 * @param view
		 * 		An {@link AutoLoadingListView} that provides this event.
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
		public void onTopReached(AutoLoadingListView view, int l, int t, int oldl, int oldt);
	}
	
	/**
	 * An interface to receive events when the scroll position meets
	 * the bottom of the list.
	 * 
	 * @see AutoLoadingListView
	 */
	public interface OnBottomReachedListener
	{
		/**
		 * A callback when the scroll position reaches the bottom of the list
		 * that also provides information of the scroll positions.
		 * 
		 * @param view
		 * 		An {@link AutoLoadingListView} that provides this event.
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
		public void onBottomReached(AutoLoadingListView view, int l, int t, int oldl, int oldt);
	}
}
