/*
 * Tests the search view's camera controls and its pinch gesture against Robolectric's shadow
 * camera, reading the camera's parameters back after each call. setUp runs setInit, which opens
 * the camera these tests use.
 */
package com.evrerex.license.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.evrerex.license.conf.CameraParameters;
import com.evrerex.license.view.listener.OnTouchViewListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CarNumberPlateSearchViewTest {
	private Activity activity;
	private CarNumberPlateSearchView view;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new CarNumberPlateSearchView(activity);
		activity.setContentView(view);
		view.setInit();
	}

	private Camera.Parameters cameraParameters() {
		CameraParameters held = ReflectionHelpers.getField(view, "cameraParameters");
		return held.getCamera().getParameters();
	}

	@Test
	public void zoomWithinTheMaximumReachesTheCamera() {
		// Setting max-zoom makes the camera report a maximum of 5, which the view passes through;
		// zoom 3 lies within it and is applied.
		cameraParameters().set("max-zoom", 5);

		assertEquals(5, view.getCameraMaxZoomValue());
		view.setZoom(3);
		assertEquals(3, cameraParameters().getZoom());
	}

	@Test
	public void flashModeTruePutsTheTorchOnAndFalseOff() {
		// true maps to torch rather than on, and getCameraFlashMode reads it back as true.
		view.setCameraFlashMode(true);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cameraParameters().getFlashMode());
		assertTrue(view.getCameraFlashMode());

		view.setCameraFlashMode(false);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, cameraParameters().getFlashMode());
		assertFalse(view.getCameraFlashMode());
	}

	@Test
	public void sceneModeIsAppliedOnlyWhenTheCameraListsIt() {
		// The camera now lists only auto and night, so night is applied, while sports is not
		// listed and leaves the mode unchanged.
		cameraParameters().set("scene-mode-values", "auto,night");

		view.setSceneMode("night");
		assertEquals("night", cameraParameters().getSceneMode());
		view.setSceneMode("sports");
		assertEquals("night", cameraParameters().getSceneMode());
	}

	@Test
	public void pinchCallsGrowOrShrinkAndOneFingerNeither() {
		final int[] grown = {0}, shrunk = {0};
		View target = new View(activity);
		view.setMultiTouchEventListener(target, new OnTouchViewListener() {
			public void onMultiTouchGrow() { grown[0]++; }
			public void onMultiTouchShrink() { shrunk[0]++; }
		});

		// A single finger moving 50 pixels is no pinch and calls neither method.
		target.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		target.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150));
		target.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150));
		assertEquals(0, grown[0] + shrunk[0]);

		target.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		// ACTION_POINTER_DOWN with index 1 in the pointer-index bits marks a second finger going
		// down; the two fingers are 100 pixels apart.
		target.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
		// Spreading the fingers to 50 and 250 makes the gap 200, more than 100, so grow is called
		// once.
		target.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 250));
		assertEquals(1, grown[0]);
		assertEquals(0, shrunk[0]);
		// Closing the fingers to 140 and 160 makes the gap 20, so shrink is called.
		target.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, 160));
		assertEquals(1, shrunk[0]);
	}

	/**
	 * Every pointer gets an id equal to its index and a y of 300, so the distance between two
	 * fingers is just the difference of their x values.
	 */
	private static MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 300;
		}
		// Times, meta and button state, device, edge flags, source and flags are 0 and both
		// precisions are 1; only the action, the pointers and the coordinates vary.
		return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
