/*
 * Holds shared camera state for the search view, with plain accessors and no checks.
 */
package com.evrerex.license.conf;

import android.hardware.Camera;

/**
 * Holds the opened device camera and the one-frame-at-a-time gate of the search view.
 */
public class CameraParameters {
	private Camera camera;
	private boolean inProgress;
	private int m_resWidth;
	private int m_resHeight;

	public CameraParameters() {
		// Camera.open() takes the first back-facing camera and gives null on a device without one,
		// so getCamera can return null.
		camera = Camera.open();
	}

	public Camera getCamera() {
		return camera;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	public void setM_resWidth(int m_resWidth) {
		this.m_resWidth = m_resWidth;
	}

	public void setM_resHeight(int m_resHeight) {
		this.m_resHeight = m_resHeight;
	}
}
