/*
 * Holds static state shared by the camera and recognition code: the current frame's bytes and
 * size, the plate rectangle, the recognized numbers and a success flag, plus timestamp and
 * screen-size helpers. Scan reads gBitmapByte and the width and height fields, and writes rect,
 * licenseNumberStr, req and successResultIndex. The frame fields must therefore be set before
 * recognition runs. None of the fields are synchronized.
 */
package com.evrerex.license.conf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.evrerex.util.CustomLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SdCardPath")
public class CommonVar {
	// 외부에서 공용으로 사용할 변수들을 저장할 곳

	public static int successResultIndex = 0;
	public static int successResultMax = 1;

	public static int paramPreviewFormat = 0;

	// image
	public static int[] gBitmapInt;
	public static byte[] gBitmapByte;
	public static int gBitmapIntWidth;
	public static int gBitmapIntHeight;
	public static int[] rect = new int[5];
	/**
	 * Sized once from successResultMax when the class loads, so changing successResultMax later
	 * does not resize it.
	 */
	public static String[] licenseNumberStr = new String[successResultMax];
	public static int licenseSelectedIndex;

	public static boolean saveImage = false;
	public static String SaveImageDir = Environment.getExternalStorageDirectory().getPath() + "/carLp/";

	public static String MSG = "";



	public static int req = -1;

	public static String Now(String Gubun) {      // DATE, TIME
		Calendar cal	= Calendar.getInstance();
		String result	= "";

		// Any value other than "DATE" gives the time format, and a null argument throws. Example:
		// 14:05:09 gives 140509.
		if(Gubun.equals("DATE")) {
			SimpleDateFormat formatter = new SimpleDateFormat ( "yyyyMMdd");
			result = formatter.format(cal.getTime());
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat ( "HHmmss");
			result = formatter.format (cal.getTime());
		}
		return result;
	}

	public static double[] getScreenSize(Context context) {
		double[] size = new double[6];
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			size[0] = metrics.widthPixels;	// WIDTH (PIXEL)
			size[1] = metrics.heightPixels;	// HEIGHT(PIXEL)
			size[2] = metrics.density;
			size[3] = metrics.xdpi;
			size[4] = metrics.ydpi;
			
			// Pixels divided by dpi gives inches. Example: 1080x1920 at 480 dpi both ways gives
			// 2.25 by 4 inches, and the diagonal is sqrt(5.0625+16), about 4.59.
			double x_inch = metrics.widthPixels / metrics.xdpi;
			double y_inch = metrics.heightPixels / metrics.ydpi;
			double display = Math.sqrt(x_inch*x_inch + y_inch*y_inch);
			size[5] = display;
		} catch(Exception e) {
			CustomLog.E(e);
			// On failure every value, the diagonal at index 5 too, is zero.
			size = new double[6];
		}
		return size;
	}
}
