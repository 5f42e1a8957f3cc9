/*
 * Adds only a CameraParameters field to SurfaceView, set by the third constructor; the two
 * attribute constructors leave it null, so code reading cameraParameters must allow for null.
 */
package com.evrerex.license.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.evrerex.license.conf.CameraParameters;

public class CarNumberPlateSurfaceView extends SurfaceView {
	protected CameraParameters cameraParameters;
	
	public CarNumberPlateSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CarNumberPlateSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CarNumberPlateSurfaceView(Context context, CameraParameters cameraParameters) {
		super(context);
		this.cameraParameters = cameraParameters;

	}
}
