/*
 * Tests Scan on real frames, with its static state set up by hand. setUp opens the recognition
 * handle and fills CommonVar's frame size, format and result index, which scanFront reads along
 * with CommonVar.gBitmapByte. Each test puts a frame there, calls scanFront, and checks
 * CommonVar's results and the strings the listener received. tearDown clears the handle and the
 * save flag, because both are static and would carry into the next test.
 */
package com.evrerex.licenseplate.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.os.Environment;

import com.evrerex.Frames;
import com.evrerex.license.conf.CommonVar;
import com.evrerex.license.view.CarNumberPlateSearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	private final List<String> events = new ArrayList<String>();
	/**
	 * Each call to the listener appends its argument to events.
	 */
	private final ScanIft listener = events::add;
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		new CarNumberPlateSearchView(activity).setInit(); // copies the data files to external storage
		Scan.PACERECLPOpens();
		CommonVar.gBitmapIntWidth = Frames.WIDTH;
		CommonVar.gBitmapIntHeight = Frames.HEIGHT;
		CommonVar.paramPreviewFormat = ImageFormat.NV21;
		// Readings are stored at successResultIndex, so it starts at 0 in every test.
		CommonVar.successResultIndex = 0;
	}

	@After
	public void tearDown() {
		Scan.PACERECLPClear();
		Scan.saveBitmapFlag = false;
	}

	@Test
	public void aPlateFrameIsReadWithItsBox() {
		assertTrue(Scan.hRECID > 0);
		CommonVar.gBitmapByte = Frames.plate("plate1.png");

		// scanFront returns true whenever the handle is open, whatever the frame holds.
		assertTrue(Scan.scanFront(activity, listener));

		assertEquals(1, events.size());
		assertEquals("12가3456", CommonVar.licenseNumberStr[0]);
		// The reading goes into slot 0 and the index moves on to 1.
		assertEquals(1, CommonVar.successResultIndex);
		int[] rect = CommonVar.rect;
		// Each edge has to be within 4 pixels of the inked box described in Frames.
		assertTrue(Arrays.toString(rect), Math.abs(rect[0] - 76) <= 4 && Math.abs(rect[1] - 116) <= 4
				&& Math.abs(rect[2] - 269) <= 4 && Math.abs(rect[3] - 155) <= 4);
	}

	@Test
	public void framesWithoutAPlateAreNoReadAndStillCallTheListener() {
		CommonVar.gBitmapByte = Frames.blank();

		assertTrue(Scan.scanFront(activity, listener));

		assertEquals(0, CommonVar.successResultIndex);
		// A frame without text leaves req at 0 and calls the listener with the string 0.
		assertEquals(0, CommonVar.req);
		assertEquals(Arrays.asList("0"), events);

		CommonVar.gBitmapByte = Frames.plate("symbols.png"); // text, but no digit or Hangul
		assertTrue(Scan.scanFront(activity, listener));
		// Text that is not a plate sets req to 1 but records no reading.
		assertEquals(1, CommonVar.req);
		assertEquals(0, CommonVar.successResultIndex);
	}

	@Test
	public void withoutAnOpenHandleNothingIsScanned() {
		Scan.PACERECLPClear();
		CommonVar.gBitmapByte = Frames.plate("plate1.png");

		// Without a handle, scanFront returns false and the listener is never called.
		assertFalse(Scan.scanFront(activity, listener));
		assertTrue(events.isEmpty());
	}

	@Test
	public void savedFramesAreNamedByTheirReading() throws IOException {
		// With the flag on, each scanned frame is saved as a JPEG in the storage root: a frame
		// that was read is named O_ followed by its number, and one that was not is named C.
		Scan.saveBitmapFlag = true;
		CommonVar.gBitmapByte = Frames.plate("plate1.png");
		Scan.scanFront(activity, listener);
		CommonVar.successResultIndex = 0; // as the view does once it has the reading
		CommonVar.gBitmapByte = Frames.plate("symbols.png");
		Scan.scanFront(activity, listener);

		File root = Environment.getExternalStorageDirectory();
		assertSavedJpeg(root, "LNS_\\d{14}_O_12가3456\\.jpg");
		assertSavedJpeg(root, "LNS_\\d{14}_C\\.jpg");
	}

	private static void assertSavedJpeg(File folder, String pattern) throws IOException {
		byte[] jpeg = Files.readAllBytes(Frames.saved(folder, pattern).toPath());
		// FF D8 is the JPEG start-of-image marker, and the decoded width has to equal the frame's
		// 320.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertEquals(Frames.WIDTH, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
	}

	@Test
	public void conversionsKeepTheirByteOrders() {
		Scan scan = new Scan();
		// int2byte writes each int low byte first and intToByteArray writes high byte first, while
		// byteArrayToInt reads low byte first, so 1, 2, 3, 4 gives 0x04030201.
		assertArrayEquals(new byte[] {(byte) 0x99, 0x66, 0x33, (byte) 0xFF}, Scan.int2byte(new int[] {0xFF336699}));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, scan.intToByteArray(0x01020304));
		assertEquals(0x04030201, scan.byteArrayToInt(new byte[] {1, 2, 3, 4}));
		// A top byte of 0x80 lands in the sign bit, which gives the negative value 0x80000001.
		assertEquals(0x80000001, scan.byteArrayToInt(new byte[] {1, 0, 0, (byte) 0x80}));

		int[] pixels = {0xFF000000, 0xFFFFFFFF, 0xFF336699, 0xFF123456, 0xFFABCDEF, 0xFF00FF00};
		// The pixels are opaque, so the round trip through a 3x2 ARGB_8888 bitmap returns them
		// exactly, row by row.
		Bitmap bitmap = Scan.IntArrayToBitmap(pixels, 3, 2);
		assertArrayEquals(pixels, Scan.bitmapToIntArray(bitmap));
		// Both encoders give JPEG bytes that decode back to width 3.
		for (byte[] jpeg : new byte[][] {Scan.bitmapToByteArray(bitmap), scan.bitmapToByteArray70(bitmap)}) {
			assertEquals(3, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		}
	}
}
