/*
 * Checks CommonVar's time-stamp strings and its screen-size array under Robolectric, so that a
 * real Activity and its display metrics are available.
 */
package com.evrerex.license.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonVarTest {

	@Test
	public void nowGivesTheDateForDateAndTheTimeOtherwise() {
		// Only the digit counts are checked, eight for DATE and six for TIME, not the values.
		assertTrue(CommonVar.Now("DATE").matches("\\d{8}"));
		assertTrue(CommonVar.Now("TIME").matches("\\d{6}"));
	}

	@Test
	public void screenSizeOfAnActivityGivesPixelsAndTheDiagonal() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

		double[] size = CommonVar.getScreenSize(activity);

		// Only entries 0, 1 and 5 are asserted; the other three are left unchecked.
		assertEquals(6, size.length);
		assertEquals(metrics.widthPixels, size[0], 0);
		assertEquals(metrics.heightPixels, size[1], 0);
		// Pixels divided by dots per inch give inches per side, so the diagonal is in inches: 480
		// by 800 pixels at 160 dpi gives hypot(3, 5), about 5.83.
		double diagonal = Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
		assertEquals(diagonal, size[5], 1e-6);
	}

	@Test
	public void screenSizeOfAContextThatIsNoActivityIsSixZeros() {
		// Arrays.compare gives 0 only for equal arrays, so an application context has to yield
		// exactly six zeros.
		assertEquals(0, java.util.Arrays.compare(new double[6],
				CommonVar.getScreenSize(RuntimeEnvironment.getApplication())));
	}
}
