/*
 * Observes a ZoomState. setZoomState moves the registration from the old state to the new one,
 * update only schedules a redraw, and onDraw rebuilds the whole transform from the current bitmap
 * and state.
 */
package com.calvotec.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws a bitmap fitted to the view, scaled by the ZoomState's zoom with the pan point at the
 * centre, and redraws whenever the state notifies.
 */
public class ImageZoomView extends View implements Observer {
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap mBitmap;
	private ZoomState mState;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		// Unregisters from the previous state so its later changes stop redrawing this view.
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mState == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// Fit factor times zoom: a 200x100 bitmap in a 400x400 view gives min(2, 4) = 2, so zoom
		// 1.5 scales by 3.
		float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight())
				* mState.getZoom();
		canvas.save();
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		canvas.scale(scale, scale);
		// Applied to the bitmap first: moves the pan point, given as a fraction of the bitmap
		// size, onto the view centre.
		canvas.translate(-mState.getPanX() * mBitmap.getWidth(), -mState.getPanY() * mBitmap.getHeight());
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		canvas.restore();
	}
}
