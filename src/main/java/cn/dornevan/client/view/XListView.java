/*
 * Extends ListView with a collapsible header for pull-to-refresh and a footer for load-more, both
 * driven by the view's own touch and scroll handling. While the list is at the top, the header's
 * height follows the finger. The header's state (normal, ready, refreshing) sets its arrow,
 * spinner and hint, and releasing past full height calls onRefresh. Reaching the end while
 * scrolling, or tapping the footer, calls onLoadMore. The flags pullRefreshing and pullLoading
 * block repeat calls until the page calls stopRefresh or stopLoadMore.
 */
package cn.dornevan.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dornevan.client.activity.R;

/**
 * 可下拉刷新、上拉加载更多的ListView
 * <p>
 * 头部（xlistview_header）固定在位置0，所以各页面的点击事件都要把位置减1；尾部（xlistview_footer）在最后。
 * 下拉头部超过其高度后松手、或调用{@link #loadData()}时刷新；滑到底部或点击尾部时加载更多。
 * 刷新和加载结束后由页面调用{@link #stopRefresh()}、{@link #stopLoadMore()}恢复原状。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** 手指移动距离与头部拉开高度的比例 */
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * Header states; setHeaderState maps each one to its arrow, spinner and hint.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;

	private IXListViewListener listViewListener;
	/**
	 * -1 means no previous touch position; it is reset each time a gesture ends.
	 */
	private float lastY = -1;
	/**
	 * Last reported scroll state; onScroll uses it to tell user scrolling from layout passes.
	 */
	private int scrollState = SCROLL_STATE_IDLE;

	// 头部
	private View headerContent;
	private TextView headerHintTextView;
	private TextView headerTimeTextView;
	private ImageView headerArrow;
	private ProgressBar headerProgressBar;
	/** 头部完全拉开时的高度（布局中给出） */
	private int headerHeight;
	private boolean enablePullRefresh = true;
	private boolean pullRefreshing = false;

	// 尾部
	private View footerContent;
	private TextView footerHintTextView;
	private ProgressBar footerProgressBar;
	/**
	 * Off until setPullLoadEnable(true), which matches the footer hidden in the constructor.
	 */
	private boolean enablePullLoad = false;
	private boolean pullLoading = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, null);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerHintTextView = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTimeTextView = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerArrow = (ImageView) header.findViewById(R.id.xlistview_header_arrow);
		headerProgressBar = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		// The full height is read from the layout params before the header collapses to 0, so the
		// header content needs a fixed height in its layout.
		headerHeight = headerContent.getLayoutParams().height;
		setHeaderVisibleHeight(0);
		setHeaderState(STATE_NORMAL);
		// Added as not selectable; the header still takes list position 0.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHintTextView = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgressBar = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footerContent.setVisibility(View.GONE);
		// The footer also cannot be selected and always sits after the last data row.
		addFooterView(footer, null, false);

		// The list listens to its own scrolling; a page that sets another OnScrollListener
		// replaces this one and stops automatic load-more.
		setOnScrollListener(this);
	}

	/**
	 * 是否可以下拉刷新
	 */
	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		// INVISIBLE hides the header's content but keeps it in the list.
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 是否显示尾部（加载更多）
	 */
	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		// Also cancels any load in progress and resets the footer text.
		pullLoading = false;
		setFooterLoading(false);
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * 头部显示的上次刷新时间
	 */
	public void setRefreshTime(String time) {
		headerTimeTextView.setText(time);
	}

	public void setXListViewListener(IXListViewListener listener) {
		listViewListener = listener;
	}

	/**
	 * 由代码发起的刷新：头部显示正在刷新，并回调onRefresh()
	 */
	public void loadData() {
		// Opens the header to full height first, so the refreshing state can be seen.
		setHeaderVisibleHeight(headerHeight);
		startRefresh();
	}

	/**
	 * 结束刷新，收起头部
	 */
	public void stopRefresh() {
		// The check lets a page call both stop methods after either action without side effects.
		if (pullRefreshing) {
			pullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			setHeaderVisibleHeight(0);
		}
	}

	/**
	 * 结束加载更多
	 */
	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			setFooterLoading(false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no recorded position starts measuring from itself, so the first delta is
			// 0.
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// height is how far the header is open right now. Pulling needs the list at its top
			// and no refresh running; a closed header opens only on a downward move.
			int height = headerContent.getLayoutParams().height;
			// 在顶部向下拉时拉开头部
			if (enablePullRefresh && !pullRefreshing && getFirstVisiblePosition() == 0
					&& (height > 0 || deltaY > 0)) {
				// Finger travel is divided by OFFSET_RADIO, so moving 90 px opens the header 50
				// px; once open, upward moves shrink it, down to a floor of 0.
				setHeaderVisibleHeight((int) (height + deltaY / OFFSET_RADIO));
				// Past full height the hint switches to release-to-refresh; back under it, the
				// hint returns to normal.
				setHeaderState(headerContent.getLayoutParams().height > headerHeight ? STATE_READY : STATE_NORMAL);
				// Keeps the header in view at the top while it is being pulled.
				setSelection(0);
			}
			break;
		default:
			lastY = -1;
			// 松手时头部已超过其高度则刷新，否则收起
			if (!pullRefreshing) {
				// Past full height the header settles at exactly headerHeight and stays open until
				// stopRefresh.
				if (enablePullRefresh && headerContent.getLayoutParams().height > headerHeight) {
					setHeaderVisibleHeight(headerHeight);
					startRefresh();
				} else {
					setHeaderVisibleHeight(0);
				}
			}
			break;
		}
		// ListView still handles every event, so normal scrolling goes on alongside the header
		// pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 用户滑到底部（尾部出现）时加载更多
		if (scrollState != SCROLL_STATE_IDLE && firstVisibleItem + visibleItemCount >= totalItemCount) {
			// onScroll also runs for layout changes while idle, so the state check limits loading
			// to user scrolling. The footer counts in totalItemCount, so loading starts when the
			// footer comes into view.
			startLoadMore();
		}
	}

	private void startRefresh() {
		pullRefreshing = true;
		setHeaderState(STATE_REFRESHING);
		if (listViewListener != null) {
			// The listener runs right away on the calling thread; the page must end the refresh
			// with stopRefresh.
			listViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Ignores the call when load-more is disabled or already running, so repeated onScroll
		// calls at the bottom start one load.
		if (!enablePullLoad || pullLoading) {
			return;
		}
		pullLoading = true;
		setFooterLoading(true);
		if (listViewListener != null) {
			listViewListener.onLoadMore();
		}
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		// Negative heights from upward drags are clamped to 0.
		lp.height = Math.max(0, height);
		headerContent.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		// The spinner replaces the arrow only while refreshing.
		headerArrow.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
		headerProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
		switch (state) {
		case STATE_READY:
			headerHintTextView.setText("松开刷新数据");
			break;
		case STATE_REFRESHING:
			headerHintTextView.setText("正在加载...");
			break;
		default:
			headerHintTextView.setText("下拉刷新");
			break;
		}
	}

	private void setFooterLoading(boolean loading) {
		footerProgressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		footerHintTextView.setText(loading ? "正在加载..." : "查看更多");
	}

	/**
	 * 刷新和加载更多的回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
