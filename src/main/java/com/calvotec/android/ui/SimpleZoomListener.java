/*
 * Turns touch events into ZoomState changes, then calls notifyObservers so an observing
 * ImageZoomView redraws. Once a state is set it consumes every event. mX and mY hold the last
 * one-finger position, and mDistance holds the last two-finger spacing.
 */
package com.calvotec.android.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch control of a ZoomState: one finger drags the image, two fingers pinch to zoom.
 */
public class SimpleZoomListener implements View.OnTouchListener {
	private ZoomState mState;
	private float mX;
	private float mY;
	private float mDistance;

	public void setZoomState(ZoomState state) {
		mState = state;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (mState == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mX = event.getX();
			mY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mDistance = distance(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on the screen goes on dragging from where it is.
			int rest = event.getActionIndex() == 0 ? 1 : 0;
			mX = event.getX(rest);
			mY = event.getY(rest);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				float d = distance(event);
				// Zoom scales by the ratio of spacings: fingers moving from 100 to 150 px apart
				// multiply zoom by 1.5.
				if (mDistance > 0 && d > 0) {
					mState.setZoom(mState.getZoom() * d / mDistance);
				}
				mDistance = d;
			} else {
				float zoom = mState.getZoom();
				// Dragging right lowers panX: a 100 px move in a 400 px wide view at zoom 2 shifts
				// the pan by 100 / 800 = 0.125.
				mState.setPanX(mState.getPanX() - (event.getX() - mX) / (v.getWidth() * zoom));
				mState.setPanY(mState.getPanY() - (event.getY() - mY) / (v.getHeight() * zoom));
				mX = event.getX();
				mY = event.getY();
			}
			mState.notifyObservers();
			break;
		}
		return true;
	}

	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
