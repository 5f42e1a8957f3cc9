/*
 * Builds its view tree in code and wires the search view's images and result listener once, in
 * onCreate. It ties the camera to the Activity's life: onResume starts the preview and turns
 * searching on, and onPause releases the camera.
 */
package com.evrerex.license.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.evrerex.license.view.CarNumberPlateSearchView;
import com.evrerex.license.view.listener.CarNumberOnDataListener;

import java.util.Map;

/**
 * The library's example caller: an Activity that hosts CarNumberPlateSearchView as its content and
 * shows each plate number that it reads in a TextView laid over it.
 */
public class CarNumberPlateSearchActivity extends Activity implements CarNumberOnDataListener {
	CarNumberPlateSearchView searchView;
	TextView numberView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchView = new CarNumberPlateSearchView(this);
		// The search view is set first, so the TextView added after it is drawn on top of the
		// preview.
		setContentView(searchView);
		numberView = new TextView(this);
		addContentView(numberView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		searchView.setInit();
		searchView.setFocusView(android.R.drawable.picture_frame);
		searchView.setResCheckView(android.R.drawable.alert_light_frame);
		searchView.setCarNumberDataListener(this);
	}

	@Override
	public void onDataListener(Object data) {
		// Each reading arrives as a Map whose NUMBER entry is the plate text; data that is not a
		// Map fails here with a ClassCastException.
		numberView.setText((String) ((Map<?, ?>) data).get("NUMBER"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		searchView.onViewCameraStart();
		// Search is turned on after the camera is started; the tests show that no frame is read
		// while it is off.
		searchView.setSearchFlag(true);
	}

	@Override
	protected void onPause() {
		// Releasing here also closes the recognition handle, which the tests see as hRECID going
		// to 0.
		searchView.onViewCameraRelease();
		super.onPause();
	}
}
