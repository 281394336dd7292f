/*
 * Lays its children side by side, each as wide as the layout, and pages between them by scrolling
 * its own content. Touches are intercepted only once a horizontal drag passes the touch slop.
 * Drags move the content directly; on release a fling or the nearest page is chosen, and a
 * Scroller animates to it while computeScroll advances it frame by frame. currentScreen is the
 * page kept after each relayout and the one reported to the listener.
 */
package cn.dornevan.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 左右滑动翻页的布局（欢迎使用指南）
 * <p>
 * 子View为一页一页的内容，每页与本布局同宽，横向依次排开。手指滑动或快速滑动后停在上一页或下一页，
 * 并通过{@link OnViewChangeListener#OnViewChange(int)}告知现在显示的页。
 */
public class CustomSlideLayout extends ViewGroup {

	/** 快速滑动翻页的最低速度（像素/秒） */
	private static final int SNAP_VELOCITY = 600;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private float lastX;
	private boolean dragging = false;
	/** 当前显示的页 */
	private int currentScreen = 0;
	private OnViewChangeListener onViewChangeListener;

	public CustomSlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child gets the layout's own measure specs, so each page is as large as the layout.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Page i starts at i times the width: with width 480 the third child spans 960 to
			// 1440.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// Re-applies the current page's offset after each layout, so a resize keeps the same page
		// on screen.
		scrollTo(currentScreen * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 横向移动超过touchSlop才接管，页上的按钮仍可点击
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			// A touch that lands while a snap is still animating is intercepted at once, so
			// onTouchEvent can stop the animation.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - lastX) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
			}
			break;
		default:
			dragging = false;
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent instead of the child.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta and scrolls toward later pages.
			int deltaX = (int) (lastX - ev.getX());
			lastX = ev.getX();
			// 不超出第一页和最后一页
			int maxX = (getChildCount() - 1) * getWidth();
			// With 3 pages of width 480, maxX is 960, so the content stays between the first and
			// last page.
			scrollTo(Math.max(0, Math.min(maxX, getScrollX() + deltaX)), 0);
			break;
		default:
			// Velocity is measured in pixels per second; the tracker is then recycled and a new
			// one is obtained on the next gesture.
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			// A rightward fling (positive velocity) goes back one page and a leftward fling goes
			// forward, never past either end. A slower release picks the nearest page: scrollX 700
			// at width 480 gives (700 + 240) / 480 = page 1.
			if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
				snapToScreen(currentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
				snapToScreen(currentScreen + 1);
			} else {
				// 慢慢拖动时停在离得最近的一页
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
			}
			dragging = false;
			break;
		}
		// Always consumes the event, so the rest of the gesture keeps arriving here.
		return true;
	}

	/**
	 * 滑到指定的页，并告知监听者
	 */
	private void snapToScreen(int whichScreen) {
		// Clamping keeps a computed page index within the children.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int deltaX = whichScreen * getWidth() - getScrollX();
		// The duration in milliseconds equals the distance: a 480-pixel jump animates for 480 ms.
		scroller.startScroll(getScrollX(), 0, deltaX, 0, Math.abs(deltaX));
		// currentScreen changes as the animation starts, so the listener is told before the scroll
		// ends.
		currentScreen = whichScreen;
		invalidate();
		if (onViewChangeListener != null) {
			onViewChangeListener.OnViewChange(currentScreen);
		}
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset is true while the animation runs; each frame scrolls to its position
		// and requests another draw.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		onViewChangeListener = listener;
	}

	/**
	 * 翻页的回调
	 */
	public interface OnViewChangeListener {
		public void OnViewChange(int position);
	}
}
