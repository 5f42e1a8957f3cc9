package shadows;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

/**
 * Stand-in for Android's native YUV to JPEG encoder, which Robolectric lacks: a Robolectric shadow
 * of YuvImage.nativeCompressToJpeg that turns an NV21 frame into ARGB pixels and hands them to
 * Bitmap's JPEG encoder. Named in src/test/resources/robolectric.properties; see README.md.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

	@Implementation
	protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
			int[] offsets, int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
		// This stub encodes only NV21; YUY2, which Android's encoder also accepts, gives false
		// here, and tempStorage is ignored.
		if (format != ImageFormat.NV21)
			return false;
		int[] argb = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int luma = yuv[offsets[0] + y * strides[0] + x] & 0xFF;
				int vu = offsets[1] + (y / 2) * strides[1] + (x & ~1);
				int v = (yuv[vu] & 0xFF) - 128;
				int u = (yuv[vu + 1] & 0xFF) - 128;
				argb[y * width + x] = 0xFF000000 | clamp(luma + 1.402 * v) << 16
						| clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, Math.round(value)));
	}
}
