/*
 * A ListView whose adapter row 0 is a collapsible header and whose last row is a clickable footer.
 * Dragging down while the top row shows grows the header, and releasing it taller than
 * mRefreshHeight calls onRefresh; clicking the footer calls onLoadMore. mRefreshing and mLoading
 * lock each action until the owner calls stopRefresh or stopLoadMore, so the owner must call them
 * after both success and failure. The footer stays hidden until setPullLoadEnable(true).
 */
package com.dalsavio.car.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.book.R;

/**
 * @ClassName: XListView
 * @description: 下拉刷新（列表头）、点击列表尾加载更多的列表
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private View mFooterContent;
	private TextView mFooterHint;
	private boolean mRefreshing = false;
	private boolean mLoading = false;
	private boolean mPullLoad = false;
	private float mLastY = -1;
	/** 下拉超过此高度松开即刷新 **/
	private final int mRefreshHeight;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 60 dp in pixels, for example 120 px at density 2.0; the header is held at this height
		// while a refresh runs.
		mRefreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		setHeaderHeight(0);
		// Added as non-selectable, so taps on it are not item clicks; as a header it also moves
		// every data row down by one adapter position.
		addHeaderView(header, null, false);
		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setVisibility(View.GONE);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while a load is running, so repeated taps fire onLoadMore once until
				// stopLoadMore clears mLoading.
				if (mPullLoad && !mLoading && mListener != null) {
					mLoading = true;
					mFooterHint.setText(R.string.xlistview_header_hint_loading);
					mListener.onLoadMore();
				}
			}
		});
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private int getHeaderHeight() {
		// Reads the height last set through setHeaderHeight, not a measured one, so it is valid
		// before any layout pass.
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// The cast requires the header content to sit inside a LinearLayout in xlistview_header;
		// any other parent throws ClassCastException.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = Math.max(0, height);
		mHeaderContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header grows only while the top row is visible; once open it also follows upward
			// drags, and setHeaderHeight clamps it at 0. Returning true keeps the list from
			// scrolling during the pull.
			if (!mRefreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				// Drag resistance: a 180 px finger move adds 100 px of header.
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / 1.8f));
				mHeaderHint.setText(getHeaderHeight() > mRefreshHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// Released past the threshold, the header is held at mRefreshHeight until stopRefresh;
			// a shorter pull snaps back to 0. While refreshing, neither branch touches the header.
			if (!mRefreshing && getHeaderHeight() > mRefreshHeight && mListener != null) {
				mRefreshing = true;
				setHeaderHeight(mRefreshHeight);
				mHeaderHint.setText(R.string.xlistview_header_hint_loading);
				mListener.onRefresh();
			} else if (!mRefreshing) {
				setHeaderHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
