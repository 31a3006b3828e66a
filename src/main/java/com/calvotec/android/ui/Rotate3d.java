/*
 * Android calls initialize before the first applyTransformation, and initialize creates the Camera
 * that each frame uses. Every frame interpolates depth and angle by interpolatedTime, then copies
 * the camera's matrix into the transformation.
 */
package com.calvotec.android.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view around the vertical axis through (centerX, centerY), from one angle to another,
 * moving it in depth from depthFrom to depthTo on the way.
 */
public class Rotate3d extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mDepthFrom;
	private final float mDepthTo;
	private final float mCenterX;
	private final float mCenterY;
	private Camera mCamera;

	public Rotate3d(float fromDegrees, float toDegrees, float depthFrom, float depthTo, float centerX, float centerY) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mDepthFrom = depthFrom;
		mDepthTo = depthTo;
		mCenterX = centerX;
		mCenterY = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		Matrix matrix = t.getMatrix();
		mCamera.save();
		// Depth and angle both move linearly with interpolatedTime: from 0 to 90 degrees, time 0.5
		// gives 45 degrees.
		mCamera.translate(0.0f, 0.0f, mDepthFrom + (mDepthTo - mDepthFrom) * interpolatedTime);
		mCamera.rotateY(mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// Shifting before and after the camera matrix makes the rotation pivot on (centerX,
		// centerY) instead of the view's top-left corner.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
