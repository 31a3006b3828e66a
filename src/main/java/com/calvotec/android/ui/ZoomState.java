package com.calvotec.android.ui;

import java.util.Observable;

/**
 * Zoom and pan of an ImageZoomView. Pan is the point of the image (0..1 on each axis) shown at the
 * view's centre; zoom 1 fits the whole image. Observers hear of changes on notifyObservers().
 */
public class ZoomState extends Observable {
	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getZoom() {
		return mZoom;
	}

	/** Zoom stays at 0.25 or more, so zooming out never hides or mirrors the image. */
	public void setZoom(float zoom) {
		zoom = Math.max(zoom, 0.25f);
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	public float getPanX() {
		return mPanX;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public float getPanY() {
		return mPanY;
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}
}
