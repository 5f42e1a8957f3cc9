/*
 * Drives the example Activity end to end under Robolectric. The surface callbacks are played by
 * hand, NV21 frames from Frames are pushed through the shadow camera's preview callback, and the
 * main looper is idled so that the readings reach the listener and the views. Readings are
 * collected in received in the order they arrive. tearDown pauses the Activity, so each test
 * releases its camera and its recognition handle.
 */
package com.evrerex.license.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrerex.Frames;
import com.evrerex.license.conf.CameraParameters;
import com.evrerex.license.conf.CommonVar;
import com.evrerex.license.view.CarNumberPlateSurfaceView;
import com.evrerex.licenseplate.scan.Scan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CarNumberPlateSearchActivityTest {
	private ActivityController<CarNumberPlateSearchActivity> controller;
	private CarNumberPlateSearchActivity activity;
	private final List<Map<?, ?>> received = new ArrayList<Map<?, ?>>();

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(CarNumberPlateSearchActivity.class).setup();
		activity = controller.get();
		// The Activity's own listener is replaced by one that records each reading and then
		// forwards it, so the TextView still updates and can be checked.
		activity.searchView.setCarNumberDataListener(data -> {
			received.add((Map<?, ?>) data);
			activity.onDataListener(data);
		});
		// The preview surface is created and sized here, after setup, as a device would do once
		// the view is shown.
		createSurface();
	}

	@After
	public void tearDown() {
		controller.pause();
	}

	/** Plays the device: the preview surface is created, then sized. */
	private void createSurface() {
		ShadowSurfaceView.FakeSurfaceHolder holder =
				Shadows.shadowOf((SurfaceView) activity.searchView.getChildAt(0)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The 320x470 size is what the highlight scaling below multiplies by.
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 470);
	}

	private Camera camera() {
		// The camera is read through the private cameraParameters field on every call, so after a
		// pause and resume it is the newly opened one.
		CameraParameters held = ReflectionHelpers.getField(activity.searchView, "cameraParameters");
		return held.getCamera();
	}

	private void preview(byte[] frame) {
		Shadows.shadowOf(camera()).invokePreviewCallback(frame);
		// Idling runs the main looper's pending work, so whatever the callback queued there is
		// done before the test checks.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private View highlight() {
		// Child 0 is the surface, child 1 the ImageView and child 2 the highlight, a LinearLayout
		// whose first child is the box.
		return activity.searchView.getChildAt(2);
	}

	/** The highlight lies over the plate's box, scaled from the 320x240 frame to the 320x470 view. */
	private void assertHighlightOverThePlate() {
		assertEquals(View.VISIBLE, highlight().getVisibility());
		LinearLayout.LayoutParams box =
				(LinearLayout.LayoutParams) ((LinearLayout) highlight()).getChildAt(0).getLayoutParams();
		// rw is 320/320 = 1 and rh is 470/240, about 1.958. A box of 76, 116, 269, 155 becomes
		// left margin 66, top margin (int) 227.2 - 10 = 217, width 193 + 20 = 213 and height (int)
		// 76.4 + 20 = 96.
		float rw = 320f / Frames.WIDTH, rh = 470f / Frames.HEIGHT;
		int[] rect = CommonVar.rect;
		// The box has to lie around the inked x range 76..269, so a box found elsewhere fails
		// here.
		assertTrue(rect[0] > 60 && rect[2] < 290);
		// The highlight is padded by 10 pixels on each side, hence the -10 offsets and the +20
		// sizes.
		assertEquals((int) (rect[0] * rw) - 10, box.leftMargin);
		assertEquals((int) (rect[1] * rh) - 10, box.topMargin);
		assertEquals((int) ((rect[2] - rect[0]) * rw) + 20, box.width);
		assertEquals((int) ((rect[3] - rect[1]) * rh) + 20, box.height);
	}

	@Test
	public void setUpCopiesTheDataFilesAndStartsThePreview() {
		File root = Environment.getExternalStorageDirectory();
		// Setup copies eight .wgt data files to the root of external storage.
		for (String name : new String[] {"asc_g", "asc_w", "asc_y", "kor_g1", "kor_g2", "kor_w1", "kor_w2", "kor_y1"}) {
			assertTrue(name, new File(root, name + ".wgt").isFile());
		}
		// The screen has to be kept on while the search view is shown.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(activity.searchView.getChildAt(0) instanceof CarNumberPlateSurfaceView);
		assertTrue(activity.searchView.getChildAt(1) instanceof ImageView);
		assertTrue(Shadows.shadowOf(camera()).isPreviewing());
		// The 320x470 screen is compared as 470x320; of the 4:3 sizes 320x240 is the nearest.
		Camera.Size size = camera().getParameters().getPreviewSize();
		assertEquals(320, size.width);
		assertEquals(240, size.height);

		// Closing the handle first makes setInit(640, 480) open a fresh one, which hRECID > 0
		// shows.
		Scan.PACERECLPClear();
		activity.searchView.setInit(640, 480);
		assertTrue(Scan.hRECID > 0);
		Scan.PACERECLPClear(); // setInit disarms onViewCameraRelease
	}

	@Test
	public void platesAreReadShownAndHighlighted() {
		preview(Frames.plate("plate1.png"));

		// One plate frame gives exactly one reading, carrying the number and a bitmap of the whole
		// frame.
		assertEquals(1, received.size());
		assertEquals("12가3456", received.get(0).get("NUMBER"));
		Bitmap frame = (Bitmap) received.get(0).get("BITMAP");
		assertEquals(Frames.WIDTH, frame.getWidth());
		assertEquals(Frames.HEIGHT, frame.getHeight());
		assertEquals("12가3456", activity.numberView.getText().toString());
		assertHighlightOverThePlate();

		// The second frame is read because the first one's work ended when the looper was idled.
		preview(Frames.plate("plate2.png"));
		assertEquals("34나5678", received.get(1).get("NUMBER"));
	}

	@Test
	public void aBlankFrameLetsTheNextThroughAndHidesTheHighlightLater() {
		preview(Frames.plate("plate1.png"));
		// A blank frame gives no reading but still reopens the gate, as the later plate frame
		// shows.
		preview(Frames.blank());
		assertEquals(1, received.size());

		// The highlight is hidden exactly 2500 ms of looper time after the frames: it is still
		// shown at 2499 ms and gone one millisecond later.
		ShadowLooper.idleMainLooper(2499, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, highlight().getVisibility());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, highlight().getVisibility());

		// A new reading shows the highlight again.
		preview(Frames.plate("plate1.png"));
		assertEquals(2, received.size());
		assertEquals(View.VISIBLE, highlight().getVisibility());
	}

	@Test
	public void oneFrameIsScannedAtATimeAndNoneWhileSearchIsOff() {
		// Without idling, the first frame's work stays queued, so the second frame arrives while a
		// scan is in progress and is dropped; only the first reading is delivered.
		Shadows.shadowOf(camera()).invokePreviewCallback(Frames.plate("plate1.png"));
		preview(Frames.plate("plate2.png"));
		assertEquals(1, received.size());
		assertEquals("12가3456", received.get(0).get("NUMBER"));

		// With search off, frames still reach the callback but are not scanned.
		activity.searchView.setSearchFlag(false);
		preview(Frames.plate("plate2.png"));
		assertEquals(1, received.size());
	}

	@Test
	public void afterReleaseAndStartPlatesAreReadAndHighlightedAgain() {
		preview(Frames.plate("plate1.png"));
		Camera first = camera();

		// Pausing releases the camera and closes the recognition handle, so hRECID becomes 0.
		controller.pause();
		assertTrue(Shadows.shadowOf(first).isReleased());
		assertEquals(0, Scan.hRECID);

		controller.resume();
		// A resumed view needs its surface created again before frames are read.
		createSurface();
		preview(Frames.plate("plate2.png"));
		assertEquals("34나5678", received.get(1).get("NUMBER"));
		assertHighlightOverThePlate();
	}

	@Test
	public void picturesAndDataAreSaved() throws IOException {
		File root = Environment.getExternalStorageDirectory();
		File folder = new File(root, "carLp");
		// The path is given with a trailing slash; plate.jpg then lands inside the folder.
		activity.searchView.setSaveImageDirectory(folder.getPath() + "/");
		Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);

		activity.searchView.SaveBitmapToFile(bitmap, "plate");
		assertTrue(new File(folder, "plate.jpg").length() > 0);
		// SaveBitmapToFile2 writes into the same directory, with a 14-digit time stamp before the
		// name.
		Scan.SaveBitmapToFile2(bitmap, "two");
		assertTrue(Frames.saved(folder, "\\d{14}_two\\.jpg").length() > 0);
		// capture writes to the storage root and turns the picture a quarter turn, so the 4x2
		// bitmap comes back as 2x4.
		Scan.capture(bitmap);
		Bitmap turned = BitmapFactory.decodeFile(Frames.saved(root, "LNS_\\d{14}_O_\\.jpg").getPath());
		assertEquals(2, turned.getWidth());
		assertEquals(4, turned.getHeight());
		// The bytes are written unchanged.
		Scan.SaveDataToFile(new byte[] {1, 2, 3}, "raw");
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(Frames.saved(root, "rawByte_\\d{14}_O_raw\\.txt").toPath()));
		// An int array is written as int2byte gives it, four bytes per int with the low byte
		// first.
		Scan.SaveDataToFile(new int[] {0xFF336699});
		assertArrayEquals(Scan.int2byte(new int[] {0xFF336699}),
				Files.readAllBytes(Frames.saved(root, "rawInt_\\d{14}\\.txt").toPath()));
	}
}
