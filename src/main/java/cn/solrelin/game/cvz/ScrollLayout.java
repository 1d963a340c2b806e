/*
 * A horizontal pager. onMeasure gives every child this view's full size, onLayout places child i
 * at i widths across, and paging scrolls this view itself, so page n shows at scrollX = n × width.
 * onInterceptTouchEvent takes a gesture over once it moves sideways past the touch slop.
 * onTouchEvent drags the pages and picks one on release, and snapToScreen animates there through
 * mScroller, which mSettle steps each frame. mCurScreen is the page kept across layouts and
 * reported to the listener.
 */
package cn.solrelin.game.cvz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children, one page each, side by side, each the size of this layout. A horizontal
 * swipe moves to the next or previous page and settles there; a tap still reaches the child.
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * A release faster than this turns exactly one page in the fling's direction, however far the
	 * finger moved.
	 */
	private static final int SNAP_VELOCITY = 600;	// 每秒像素
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private OnItemSelectedListener mItemSelected;
	private int mCurScreen;
	private int mTouchSlop;
	private float mLastMotionX;
	private boolean mIsDragging;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mItemSelected = listener;
	}

	/**
	 * Shows page <code>whichScreen</code> at once; before the first layout the page is kept and
	 * shown by onLayout.
	 */
	public void setCurScreen(int whichScreen) {
		mCurScreen = whichScreen;
		scrollTo(mCurScreen * getWidth(), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children are measured EXACTLY at this view's own size, whatever their layout params say,
		// so each page fills the view.
		int iWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int iHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(iWidthSpec, iHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int iWidth = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// With a width of 480, child 2 spans 960 to 1440; the scroll offset decides which
			// child is in view.
			child.layout(i * iWidth, 0, (i + 1) * iWidth, b - t);
		}
		// Re-applies the kept page's offset after layout, but not while a snap is animating, which
		// would jump to the end of the animation.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * iWidth, 0);
		}
	}

	// Takes the events over once the finger has moved sideways past the touch slop.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A down that lands while a snap is still moving is taken at once, so the finger
			// catches the page instead of tapping a child.
			mIsDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Smaller moves leave the gesture to the child, so taps still work. Past the slop,
			// mLastMotionX restarts here, so the drag begins without a jump the size of the slop.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mIsDragging = true;
				mLastMotionX = ev.getX();
			}
			break;
		}
		// Once this returns true, the rest of the gesture goes to onTouchEvent and the child gets
		// a cancel.
		return mIsDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			// Obtained on the first event and recycled on up or cancel, so each tracker covers
			// exactly one gesture.
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left makes x fall, giving a positive delta that scrolls toward later
			// pages. The drag is not bounded here; snapToScreen clamps on release.
			scrollBy((int) (mLastMotionX - ev.getX()), 0);
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float fVelocityX = mVelocityTracker.getXVelocity();
			// A positive x velocity is a rightward fling, which brings the previous page in.
			if (fVelocityX > SNAP_VELOCITY) {
				snapToScreen(mCurScreen - 1);
			} else if (fVelocityX < -SNAP_VELOCITY) {
				snapToScreen(mCurScreen + 1);
			} else {
				// Slow releases go to the page that holds more of the view: with width 480 and
				// scrollX 250, (250 + 240) / 480 = 1.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsDragging = false;
			break;
		}
		// Every event is consumed, including a down that no child took, so the whole gesture
		// reaches this method.
		return true;
	}

	// 滑动到指定页面，并通知监听者
	private void snapToScreen(int whichScreen) {
		// Clamped to 0 through childCount - 1, so a fling past either end settles on the end page.
		// With no children this is max(0, -1) = 0.
		mCurScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int iDelta = mCurScreen * getWidth() - getScrollX();
		// The duration in milliseconds equals the distance, so a 480-pixel move takes 480 ms and a
		// zero move ends at once.
		mScroller.startScroll(getScrollX(), 0, iDelta, 0, Math.abs(iDelta));
		postOnAnimation(mSettle);
		if (mItemSelected != null) {
			// The listener hears the target page when the snap starts, before the animation ends,
			// even when the page did not change.
			mItemSelected.onItemSelected(mCurScreen);
		}
	}

	// Moves one step a frame until the page has settled.
	private Runnable mSettle = new Runnable() {
		public void run() {
			// Returns false once the scroll has finished, which ends the chain of reposts;
			// abortAnimation on a new down ends it the same way.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};
}
