/*
 * Builds the byte frames that the tests hand to the camera preview callback and to the scanner,
 * and finds the files that the code under test saves under time-stamped names.
 */
package com.evrerex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrerex.licenseplate.scan.Scan;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * NV21 preview frames of the camera's preview size, made from the grey plate pictures in the test
 * resources, drawn in NanumGothic Bold: plate1.png holds "12가3456", inked over x 76..269,
 * y 116..155, and plate2.png "34나5678"; symbols.png holds "% % %" in DejaVu Sans Bold.
 */
public final class Frames {
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;

	/**
	 * Each ARGB pixel is cast to a byte, which keeps its low eight bits, the blue value; for a
	 * grey picture that equals the brightness, so the picture becomes the luma plane while the
	 * chroma stays neutral. A 320x240 picture fills the 76800-byte luma plane exactly.
	 */
	public static byte[] plate(String picture) {
		Bitmap bitmap = BitmapFactory.decodeStream(Frames.class.getResourceAsStream("/" + picture));
		int[] pixels = Scan.bitmapToIntArray(bitmap);
		byte[] frame = blank();
		for (int i = 0; i < pixels.length; i++) {
			frame[i] = (byte) pixels[i];
		}
		return frame;
	}

	public static byte[] blank() {
		// NV21 holds a full luma plane and then interleaved V and U at a quarter of the
		// resolution, so 320x240 takes 76800 + 38400 = 115200 bytes; filling every byte with 128
		// gives mid-grey with no colour.
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		return frame;
	}

	/** The one file in the folder whose name matches the pattern. */
	public static File saved(File folder, String pattern) {
		// listFiles gives null for a folder that does not exist, so a missing folder fails here
		// with a NullPointerException rather than at the count assertion.
		File[] found = folder.listFiles((dir, name) -> name.matches(pattern));
		assertEquals(pattern, 1, found.length);
		return found[0];
	}
}
