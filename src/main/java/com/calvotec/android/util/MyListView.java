/*
 * Hides the header by giving it a top padding of minus its own height, and reveals it by raising
 * that padding as the finger pulls. A pull starts recording only once the first row is visible.
 * The pulled distance picks PULL_TO_REFRESH or RELEASE_TO_REFRESH, and releasing in the latter
 * state enters REFRESHING. setState keeps the padding, progress bar and tip text in step.
 */
package com.calvotec.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvotec.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListView with pull-to-refresh: pulling down at the top shows the header (layout head); released
 * far enough, it stays shown and the listener's onRefresh runs until onRefreshComplete().
 */
public class MyListView extends ListView {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** The header moves a third of the finger's distance. */
	private static final int RATIO = 3;

	private final View headView;
	private final TextView tipsTextView;
	private final TextView lastUpdatedTextView;
	private final ProgressBar progressBar;
	private final int headHeight;
	private int state = DONE;
	private boolean recording;
	private float startY;
	private OnRefreshListener refreshListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.head, this, false);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		// Measured once here with unspecified specs, so headHeight is known before any layout
		// pass.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		setState(DONE, -headHeight);
		// Added as a non-selectable header, so it is list position 0.
		addHeaderView(headView, null, false);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete() {
		lastUpdatedTextView.setText("最近更新: " + new SimpleDateFormat("HH:mm").format(new Date()));
		setState(DONE, -headHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While refreshing, touches pass straight to the list until onRefreshComplete resets the
		// state.
		if (refreshListener != null && state != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (!recording && getFirstVisiblePosition() == 0) {
					recording = true;
					startY = event.getY();
				}
				if (recording && event.getAction() == MotionEvent.ACTION_MOVE) {
					int pulled = (int) (event.getY() - startY) / RATIO;
					if (pulled > 0) {
						// With headHeight 60, a 120 px move gives pulled 40, padding -20 and
						// PULL_TO_REFRESH. A 180 px move gives pulled 60, padding 0 and
						// RELEASE_TO_REFRESH.
						setState(pulled >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH, pulled - headHeight);
						setSelection(0);
					} else if (state != DONE) {
						// Pushing back above the start point hides the header again.
						setState(DONE, -headHeight);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				recording = false;
				if (state == RELEASE_TO_REFRESH) {
					// Zero padding keeps the whole header in view while the refresh runs.
					setState(REFRESHING, 0);
					refreshListener.onRefresh();
				} else if (state == PULL_TO_REFRESH) {
					setState(DONE, -headHeight);
				}
				break;
			}
		}
		// The list still handles every event, so scrolling and clicks work alongside the pull.
		return super.onTouchEvent(event);
	}

	private void setState(int newState, int paddingTop) {
		state = newState;
		headView.setPadding(0, paddingTop, 0, 0);
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		tipsTextView.setText(state == REFRESHING ? "正在加载..." : state == RELEASE_TO_REFRESH ? "松开加载更多" : "下拉加载更多");
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
