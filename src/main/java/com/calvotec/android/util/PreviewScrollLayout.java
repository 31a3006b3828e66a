package com.calvotec.android.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The photo pager: a GuideScrollLayout whose page can be set before its children are added.
 */
public class PreviewScrollLayout extends GuideScrollLayout {

	public PreviewScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageListener(final PageListener listener) {
		SetOnViewChangeListener(new OnViewChangeListener() {
			public void OnViewChange(int view) {
				listener.page(view);
			}
		});
	}

	public int getCurrentScreen() {
		return mCurScreen;
	}

	/** Shows the page at once; before the first layout it is kept and applied there. */
	public void setCurrentScreen(int currentScreen) {
		mCurScreen = Math.max(0, currentScreen);
		scrollTo(mCurScreen * getWidth(), 0);
	}

	public interface PageListener {
		void page(int page);
	}
}
