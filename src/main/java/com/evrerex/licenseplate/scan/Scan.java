/*
 * Wraps a native license-plate recognizer loaded from the reclicenseplate library, together with
 * bitmap conversion and file-dump helpers. PACERECLPOpens opens a handle from eight weight files
 * and keeps it in hRECID. scanFront stores the callback and runs OCRFront, which does several
 * steps in order: it passes the frame held in CommonVar to the recognizer, filters the returned
 * text, stores the plate and rectangle in CommonVar, optionally saves the frame as a JPEG,
 * notifies the ScanIft callback and frees the native image. PACERECLPClear closes the handle and
 * resets hRECID to 0, after which OCRFront returns false. All state is static and unsynchronized.
 */
package com.evrerex.licenseplate.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;
import android.util.Log;

import com.evrerex.license.conf.CommonVar;
import com.evrerex.util.CustomLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Scan {
	private static final String TAG = "Scan";
	/**
	 * Timestamp of the latest bitmap save; the private SaveDataToFile(String) reuses it so its
	 * text file shares that image's timestamp.
	 */
	private static String strFileName = "";
	private static Context context;
	private static ScanIft ift;
	/**
	 * Native recognizer handle; 0 means not open, and OCRFront then does nothing and returns
	 * false.
	 */
	public static int hRECID = 0;

	/**
	 * When true, OCRFront writes each frame it handles to a JPEG, named after the plate on success
	 * and with the _C name otherwise.
	 */
	public static boolean saveBitmapFlag = false;


	/**
	 * 비트맵 Image를 int Array로 변환하는 메소드
	 * 
	 * @param $bitmap
	 * @return
	 */
	static public int[] bitmapToIntArray(Bitmap $bitmap) {
		int width = $bitmap.getWidth();
		int height = $bitmap.getHeight();

		int[] pixels = new int[width * height];

		// Stride equals width, so the pixel at (x, y) lands at index y*width+x as a packed ARGB
		// int.
		$bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		return pixels;
	}
	/**
	 *
	 * int Array 형식의 데이터를 비트맵 Image로 변환
	 * 함수명 : IntArrayToBitmap
	 */
	public static Bitmap IntArrayToBitmap(int[] intData, int width, int height)
	{
		int[] col_pixel = new int[width * height];
		// Copies exactly width*height ints; a shorter intData throws
		// ArrayIndexOutOfBoundsException, and extra entries are ignored.
		for (int i = 0; i < (width * height); i++) {
			col_pixel[i] = intData[i];
		}
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bm.setPixels(col_pixel, 0, width, 0, 0, width, height);
		return bm;
	}

	/**
	 * byte[] 형식의 배열을 int형식으로 변환
	 * 
	 * @param b
	 *            byte[], size : 4
	 * @return
	 */
	public int byteArrayToInt(byte[] b) {
		// Little-endian: b[0] is the low byte. Without the & 0xFF masks, signed bytes would
		// sign-extend into the higher bits. Example: {0x01,0,0,0} gives 1.
		return ((b[3] << 24) + ((b[2] & 0xFF) << 16) + ((b[1] & 0xFF) << 8) + (b[0] & 0xFF));
	}

	/**
	 * int형식을 byte 배열 형식으로 변환
	 * 
	 * @param value
	 * @return
	 */
	public byte[] intToByteArray(int value) {
		byte[] b = new byte[4];

		// Big-endian: b[0] holds the high byte, so 0x01020304 becomes {1,2,3,4}.
		b[0] = (byte) (value >>> 24);
		b[1] = (byte) (value >>> 16);
		b[2] = (byte) (value >>> 8);
		b[3] = (byte) value;
		return b;
	}

	/**
	 * 
	 * 비트맵 Image를 Byte Stream 변환해주는 메소드
	 *
	 * @param $bitmap
	 *            바이트 스트림 변환할 비트맵 Image
	 * @return
	 */
	static public byte[] bitmapToByteArray(Bitmap $bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Returns compressed JPEG file bytes at quality 80, not raw pixels, and JPEG drops the
		// alpha channel.
		$bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		return stream.toByteArray();
	}

	/**
	 * 
	 * 비트맵 Image를 Byte Stream 변환해주는 메소드
	 * 
	 * @param $bitmap
	 *            바이트 스트림 변환할 비트맵 Image
	 * @return
	 */
	public byte[] bitmapToByteArray70(Bitmap $bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		$bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
		return stream.toByteArray();
	}

	/**
	 * 
	 * 비트맵 이미지를 파일로 저장하는 메소드
	 * 
	 * @param bitmap
	 *            SD카드 파일로 저장할 비트맵 이미지
	 * @return 저장한 파일의 경로
	 */
	public static String SaveBitmapToFile(Bitmap bitmap, String add) {
		// The name is LNS_ + yyyyMMdd + HHmmss + _O_ + the trimmed add + .jpg in the external
		// storage root. A second save in the same second with the same add writes over the earlier
		// file.
		strFileName = CommonVar.Now("DATE") + CommonVar.Now("TIME");
		File fileCacheItem = new File(Environment.getExternalStorageDirectory().getPath() + "/LNS_" + strFileName + "_O_" + add.trim() + ".jpg");
		OutputStream out = null;
		
		try {
			fileCacheItem.createNewFile();
			out = new FileOutputStream(fileCacheItem);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			CustomLog.L("File Save Exception", e.toString());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				CustomLog.L("File Save finally Exception", e.toString());
			}
		}
		// Returns the intended path even when writing failed, because errors are only logged.
		return fileCacheItem.getPath();
	}

	public static String SaveBitmapToFile2(Bitmap bitmap, String add) {
		strFileName = CommonVar.Now("DATE") + CommonVar.Now("TIME");
		// Saves into CommonVar.SaveImageDir instead of the storage root, with no LNS_ prefix or
		// _O_ marker.
		File fileCacheItem = new File(CommonVar.SaveImageDir + strFileName + "_" + add.trim() + ".jpg");
		Log.d("SaveBitmapToFile2", "fileCacheItem " + fileCacheItem.getPath());
		OutputStream out = null;
		
		try {
			File saveFolder = new File(CommonVar.SaveImageDir);
			// mkdir creates only the last directory level and its result is not checked. A failure
			// therefore surfaces as a logged IOException from createNewFile.
			if(!saveFolder.exists()){
				saveFolder.mkdir();
			}
			fileCacheItem.createNewFile();
			out = new FileOutputStream(fileCacheItem);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			CustomLog.L("File Save Exception", e.toString());
		}  finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				CustomLog.L("File Save finally Exception", e.toString());
			}
		}
		return fileCacheItem.getPath();
	}

	public static String SaveBitmapToFile_C(Bitmap bitmap) {
		strFileName = CommonVar.Now("DATE") + CommonVar.Now("TIME");
		// Same as SaveBitmapToFile, but the name ends in _C with no caller text; OCRFront uses it
		// for frames that were not recognized.
		File fileCacheItem = new File(Environment.getExternalStorageDirectory().getPath() + "/LNS_" + strFileName + "_C.jpg");
		OutputStream out = null;
		
		try {
			fileCacheItem.createNewFile();
			out = new FileOutputStream(fileCacheItem);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			CustomLog.L("File Save Exception", e.toString());
		} finally {

			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				CustomLog.L("File Save finally Exception", e.toString());
				
			}
		}
		return fileCacheItem.getPath();
	}

	/**
	 * 함수명 : SaveDataToFile 설명 : 저장될 파일의 정보를 .txt파일로 저장 @param str 저장할 파일 정보
	 * (파일경로) return 없음
	 */
	private static void SaveDataToFile(String strData) {
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/DAT" + strFileName + ".txt");
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// getBytes uses the platform default charset.
			fos.write(strData.getBytes());
		} catch (FileNotFoundException e) {
			CustomLog.L("File Save Exception", e.toString());
		} catch (IOException ie) {
			CustomLog.L("File Save Exception", ie.toString());
		}
	}

	/**
	 * 함수명 : SaveDataToFile 설명 : 저장될 파일의 정보를 .txt파일로 저장
	 * 
	 * @param str
	 *            저장할 파일 정보 (byte)
	 * @param add
	 *            파일명에 추가할 이름 return 없음
	 */
	public static void SaveDataToFile(byte[] strData, String add) {
		// Writes the bytes unchanged despite the .txt extension; unlike the bitmap savers, add is
		// not trimmed here.
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/rawByte_" + CommonVar.Now("DATE") + CommonVar.Now("TIME") + "_O_" + add + ".txt");
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(strData);
		} catch (FileNotFoundException e) {
			CustomLog.L("File Save Exception", e.toString());
		} catch (IOException ie) {
			CustomLog.L("File Save Exception", ie.toString());
		}
	}

	/**
	 * 함수명 : SaveDataToFile 설명 : 저장될 파일의 정보를 .txt파일로 저장
	 * 
	 * @param str
	 *            저장할 파일 정보 (int)
	 * @return 없음
	 */
	public static void SaveDataToFile(int[] strData) {
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/rawInt_" + CommonVar.Now("DATE") + CommonVar.Now("TIME") + ".txt");
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// Each int is written as four little-endian bytes by int2byte.
			fos.write(int2byte(strData));
		} catch (FileNotFoundException e) {
			CustomLog.L("File Save Exception", e.toString());
		} catch (IOException ie) {
			CustomLog.L("File Save Exception", ie.toString());
		}
	}

	public static byte[] int2byte(int[] src) {
		int srcLength = src.length;
		// srcLength << 2 is four times the length; from 2^29 entries upward it overflows and the
		// allocation fails.
		byte[] dst = new byte[srcLength << 2];

		for (int i = 0; i < srcLength; i++) {
			int x = src[i];
			int j = i << 2;
			// Low byte first: 0x01020304 becomes 04 03 02 01 at dst[4i] to dst[4i+3].
			dst[j++] = (byte) ((x >>> 0) & 0xff);
			dst[j++] = (byte) ((x >>> 8) & 0xff);
			dst[j++] = (byte) ((x >>> 16) & 0xff);
			dst[j++] = (byte) ((x >>> 24) & 0xff);
		}
		return dst;
	}
	
	public static void capture(Bitmap source){
		try{
			Matrix mat = new Matrix();
			// Rotating by 90 degrees swaps width and height before the save with no suffix text.
			mat.postRotate(90);
			Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), mat, true);
			
			Scan.SaveBitmapToFile(bitmap, "");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static boolean scanFront(Context context, ScanIft scanIft) {
		Scan.context = context;
		// A later scanFront call replaces the callback that OCRFront notifies.
		Scan.ift = scanIft;
		return OCRFront();
	}

	public static boolean OCRFront() {
		CustomLog.L(TAG,"OCRFront 000 start");
		boolean bResult = false;

		if (hRECID != 0) {
			try {

				int ret = 0;
				byte[] data = new byte[256];

				int color_type = 6;
				// Passes the CommonVar frame with its width as the row alignment. CommonVar.req
				// keeps this set-image result for other readers.
				ret = PACERECLPSetImageFirst(hRECID, CommonVar.gBitmapIntWidth, CommonVar.gBitmapIntHeight, CommonVar.gBitmapIntWidth, CommonVar.gBitmapByte, color_type);
				CommonVar.req = ret;
				if (ret > 0) {
					// A fresh zeroed rectangle replaces the one from any earlier frame before
					// positions are read.
					CommonVar.rect = new int[5];
					ret = PACERECLPRecog(hRECID, data, 256);
					// The recognizer fails with a result of 0 or less.
					boolean recognized = ret > 0;
					// Decodes all 256 bytes as EUC-KR and keeps the first 15 characters. Zero
					// bytes decode to NUL characters, which the filter below drops.
					String num = new String(data, 0, 256, "EUC-KR").substring(0,15);

					// 숫자와 한글만 번호로 모음
					StringBuffer n = new StringBuffer();
					int length = num.length() > 15 ? 15 : num.length();
					if (length > 0) {
						// Because the loop runs from 1 and tests character i-1, it covers indexes
						// 0 to 13 of the 15. Example: 12가3456 followed by NULs yields 12가3456.
						for (int i = 1; i < length; i++) {
							// Keeps a character only if it is an ASCII digit or a precomposed
							// Hangul syllable; spaces, Latin letters and NULs are dropped.
							if (num.substring(i - 1, i).matches("^[0-9가-힣]*$")) {
								n.append(num.substring(i - 1, i));
								// Refills CommonVar.rect once per kept character. Its result
								// overwrites ret, so the callback later receives the last
								// GetPosition result if any character was kept, and the Recog
								// result otherwise.
								ret = PACERECLPGetPosition(hRECID, CommonVar.rect, 5);
							}
						}
					}


					String number = n.toString();
					CustomLog.L(TAG,"number  ---------EUC-KR------ " + number);


					// Stored whether or not recognition succeeded.
					CommonVar.licenseNumberStr[CommonVar.successResultIndex] = number;

					if(saveBitmapFlag) {

						// The frame bytes must be in a format YuvImage accepts, or this throws and
						// the method returns false. They are compressed to a quality-100 JPEG and
						// decoded back into a Bitmap for the savers.
						YuvImage yuvImage = new YuvImage(CommonVar.gBitmapByte, CommonVar.paramPreviewFormat, CommonVar.gBitmapIntWidth, CommonVar.gBitmapIntHeight, null);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						Rect rectangle = new Rect(0, 0, CommonVar.gBitmapIntWidth, CommonVar.gBitmapIntHeight);
						yuvImage.compressToJpeg(rectangle, 100, baos);
						Bitmap gBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());//yuvimage를 byte로 만들고 다시 byte를 bitmap 변환
						if(recognized)
							SaveBitmapToFile( gBitmap, number);
						else
							SaveBitmapToFile_C( gBitmap);
					}
					// Consumers tell success from failure by this flag: 1 after a recognized
					// plate, 0 after a failed set-image or recognition.
					CommonVar.successResultIndex = recognized ? 1 : 0;

				} else {

					// Set-image failed, so recognition is skipped. The flag and rectangle are
					// cleared, and the frame is optionally saved with the _C name.
					CustomLog.L(TAG,"OCRFront...fail ret " + ret);
					CommonVar.successResultIndex = 0;
					CommonVar.rect = new int[5];
					if(saveBitmapFlag) {
						YuvImage yuvImage = new YuvImage(CommonVar.gBitmapByte, CommonVar.paramPreviewFormat, CommonVar.gBitmapIntWidth, CommonVar.gBitmapIntHeight, null);
						ByteArrayOutputStream baos =new ByteArrayOutputStream();
						Rect rectangle = new Rect(0, 0, CommonVar.gBitmapIntWidth, CommonVar.gBitmapIntHeight);
						yuvImage.compressToJpeg(rectangle, 100, baos);
						Bitmap gBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
						SaveBitmapToFile_C( gBitmap);
					}
					bResult = false;
				}

				CustomLog.L(TAG,"OCRFront 000 end");
				// Runs on both branches with the last native return code. If scanFront never set
				// ift, the resulting exception skips FreeImage and false is returned.
				ift.onEvent(String.valueOf(ret));
				PACERECLPFreeImage(hRECID);
				// true only means the attempt ran to the end; whether a plate was read is in
				// CommonVar.successResultIndex.
				bResult = true;

			} catch (Exception e) {
				// Any exception lands here, and PACERECLPFreeImage is not called for this frame.
				bResult = false;
				CustomLog.E(e);
			}
		} else {
			bResult = false;
		}
		return bResult;
	}

	public static void PACERECLPOpens() {
		String asc_w = Environment.getExternalStorageDirectory().getPath() + "/asc_w.wgt";
		String kor_w1 = Environment.getExternalStorageDirectory().getPath() + "/kor_w1.wgt";
		String kor_w2 = Environment.getExternalStorageDirectory().getPath() + "/kor_w2.wgt";

		String asc_g = Environment.getExternalStorageDirectory().getPath() + "/asc_g.wgt";
		String kor_g1 = Environment.getExternalStorageDirectory().getPath() + "/kor_g1.wgt";
		String kor_g2 = Environment.getExternalStorageDirectory().getPath() + "/kor_g2.wgt";

		String asc_y = Environment.getExternalStorageDirectory().getPath() + "/asc_y.wgt";
		String kor_y1 = Environment.getExternalStorageDirectory().getPath() + "/kor_y1.wgt";


		// The eight weight files are expected directly in the external storage root, and the
		// argument order must match the native signature.
		hRECID = Scan.PACERECLPOpen(asc_w, kor_w1, kor_w2, asc_g, kor_g1, kor_g2, asc_y, kor_y1);
	}

	public static void PACERECLPClear() {
		Scan.PACERECLPClose(Scan.hRECID);
		// Zeroing the handle makes OCRFront refuse work until PACERECLPOpens runs again.
		Scan.hRECID = 0;
	}

	/**
	 * Native entry points in reclicenseplate; every one except Open takes the handle that Open
	 * returned.
	 */
	public static native int PACERECLPOpen(String asc_w, String kor_w1, String kor_w2, String asc_g, String kor_g1, String kor_g2, String asc_y, String kor_y1);

	public static native int PACERECLPClose(int rec_id);

	public static native int PACERECLPSetImageByFile(int rec_id, String image_name);

	public static native int PACERECLPSetImageFirst(int rec_id, int w, int h, int palign, byte[] data, int color_type);

	public static native int PACERECLPSetImageFirstInt(int rec_id, int w, int h, int palign, int[] data, int color_type);

	public static native int PACERECLPRecog(int rec_id, byte[] data, int datalen);

	/**
	 * OCRFront passes CommonVar.rect with a length of 5.
	 */
	public static native int PACERECLPGetPosition(int rec_id, int[] data, int datalen);

	public static native int PACERECLPFreeImage(int rec_id);

	static {
		// Runs when Scan is first initialized, so any first use of Scan, even a bitmap helper,
		// fails with a linkage error if the library is missing.
		System.loadLibrary("reclicenseplate");
	}

}
