/*
 * Stand-in for libreclicenseplate, the maker's native plate recognizer, which can't be had here.
 * It implements the natives that com.evrerex.licenseplate.scan.Scan declares and hands the reading
 * on to Tesseract ("kor", page segmentation mode 6). The eight .wgt files are only checked to be
 * readable. The Maven build compiles it for the tests; see README.md.
 */
#include <iconv.h>
#include <jni.h>
#include <leptonica/allheaders.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

#define SLOTS 8

typedef struct {
	TessBaseAPI *api;
	char *text;   /* UTF-8 text of the last frame */
	int box[4];   /* left, top, right, bottom of its first text line */
} Recognizer;

static Recognizer slots[SLOTS];

static Recognizer *find(jint id) {
	return id > 0 && id <= SLOTS && slots[id - 1].api ? &slots[id - 1] : NULL;
}

static void drop(Recognizer *r) {
	if (r->text)
		TessDeleteText(r->text);
	r->text = NULL;
	memset(r->box, 0, sizeof r->box);
}

/* 1 when the UTF-8 text holds a digit or a Hangul syllable, else 0. */
static int holds_plate_characters(const char *text) {
	for (const unsigned char *p = (const unsigned char *) text; *p; p++) {
		if (*p >= '0' && *p <= '9')
			return 1;
		if ((*p & 0xF0) == 0xE0 && p[1] && p[2]) {
			unsigned code = ((p[0] & 0x0F) << 12) | ((p[1] & 0x3F) << 6) | (p[2] & 0x3F);
			if (code >= 0xAC00 && code <= 0xD7A3)
				return 1;
		}
	}
	return 0;
}

/* Reads the image that Tesseract holds: 1 when it finds text, else 0. */
static jint read_text(Recognizer *r) {
	drop(r);
	r->text = TessBaseAPIGetUTF8Text(r->api);
	TessResultIterator *it = TessBaseAPIGetIterator(r->api);
	if (it) {
		TessPageIteratorBoundingBox(TessResultIteratorGetPageIterator(it), RIL_TEXTLINE,
				&r->box[0], &r->box[1], &r->box[2], &r->box[3]);
		TessResultIteratorDelete(it);
	}
	for (const char *p = r->text ? r->text : ""; *p; p++) {
		if (*p != ' ' && *p != '\n')
			return 1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPOpen(JNIEnv *env, jclass cls,
		jstring asc_w, jstring kor_w1, jstring kor_w2, jstring asc_g, jstring kor_g1, jstring kor_g2,
		jstring asc_y, jstring kor_y1) {
	jstring files[] = {asc_w, kor_w1, kor_w2, asc_g, kor_g1, kor_g2, asc_y, kor_y1};
	for (int i = 0; i < 8; i++) {
		const char *path = (*env)->GetStringUTFChars(env, files[i], NULL);
		FILE *file = fopen(path, "rb");
		(*env)->ReleaseStringUTFChars(env, files[i], path);
		if (!file)
			return 0;
		fclose(file);
	}
	for (int i = 0; i < SLOTS; i++) {
		if (slots[i].api)
			continue;
		TessBaseAPI *api = TessBaseAPICreate();
		if (TessBaseAPIInit3(api, NULL, "kor") != 0) {
			TessBaseAPIDelete(api);
			return 0;
		}
		TessBaseAPISetPageSegMode(api, PSM_SINGLE_BLOCK);
		slots[i].api = api;
		return i + 1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPClose(JNIEnv *env, jclass cls, jint id) {
	Recognizer *r = find(id);
	if (!r)
		return -1;
	drop(r);
	TessBaseAPIEnd(r->api);
	TessBaseAPIDelete(r->api);
	r->api = NULL;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPSetImageByFile(JNIEnv *env, jclass cls,
		jint id, jstring image_name) {
	Recognizer *r = find(id);
	if (!r)
		return -1;
	const char *path = (*env)->GetStringUTFChars(env, image_name, NULL);
	PIX *pix = pixRead(path);
	(*env)->ReleaseStringUTFChars(env, image_name, path);
	if (!pix)
		return -2;
	TessBaseAPISetImage2(r->api, pix);
	jint found = read_text(r);
	pixDestroy(&pix);
	return found;
}

/* 0 when id is open and data holds h rows of palign values; -1 for an unknown id, -2 for short data. */
static jint check_frame(JNIEnv *env, jint id, jint w, jint h, jint palign, jarray data) {
	if (!find(id))
		return -1;
	if (!data || w <= 0 || h <= 0 || palign < w || (*env)->GetArrayLength(env, data) < (jlong) palign * h)
		return -2;
	return 0;
}

/* data: the frame's 8-bit luma plane (NV21 begins with it), palign bytes a row. */
JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPSetImageFirst(JNIEnv *env, jclass cls,
		jint id, jint w, jint h, jint palign, jbyteArray data, jint color_type) {
	jint error = check_frame(env, id, w, h, palign, data);
	if (error)
		return error;
	Recognizer *r = find(id);
	jbyte *luma = (*env)->GetByteArrayElements(env, data, NULL);
	TessBaseAPISetImage(r->api, (const unsigned char *) luma, w, h, 1, palign);
	(*env)->ReleaseByteArrayElements(env, data, luma, JNI_ABORT);
	return read_text(r);
}

/* data: ARGB pixels, palign ints a row. */
JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPSetImageFirstInt(JNIEnv *env, jclass cls,
		jint id, jint w, jint h, jint palign, jintArray data, jint color_type) {
	jint error = check_frame(env, id, w, h, palign, data);
	if (error)
		return error;
	Recognizer *r = find(id);
	unsigned char *luma = malloc((size_t) w * h);
	jint *argb = (*env)->GetIntArrayElements(env, data, NULL);
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			unsigned p = (unsigned) argb[y * palign + x];
			luma[y * w + x] = (77 * ((p >> 16) & 0xFF) + 150 * ((p >> 8) & 0xFF) + 29 * (p & 0xFF)) >> 8;
		}
	}
	(*env)->ReleaseIntArrayElements(env, data, argb, JNI_ABORT);
	TessBaseAPISetImage(r->api, luma, w, h, 1, w);
	free(luma);
	return read_text(r);
}

/* Writes the text read, in EUC-KR, NUL-filled to len; returns its length in bytes, 0 when the text
 * holds no plate character. */
JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPRecog(JNIEnv *env, jclass cls,
		jint id, jbyteArray data, jint datalen) {
	Recognizer *r = find(id);
	if (!r)
		return -1;
	char *out = calloc(datalen + 1, 1);
	char *in = r->text && holds_plate_characters(r->text) ? r->text : "", *dst = out;
	size_t inleft = strlen(in), outleft = datalen;
	iconv_t cd = iconv_open("EUC-KR//IGNORE", "UTF-8");
	iconv(cd, &in, &inleft, &dst, &outleft);
	iconv_close(cd);
	(*env)->SetByteArrayRegion(env, data, 0, datalen, (const jbyte *) out);
	free(out);
	return (jint) (dst - out);
}

/* Writes left, top, right, bottom of the read text line in frame pixels, then 0. */
JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPGetPosition(JNIEnv *env, jclass cls,
		jint id, jintArray data, jint datalen) {
	Recognizer *r = find(id);
	if (!r)
		return -1;
	jint rect[5] = {r->box[0], r->box[1], r->box[2], r->box[3], 0};
	jint count = datalen < 5 ? datalen : 5;
	(*env)->SetIntArrayRegion(env, data, 0, count, rect);
	return count;
}

JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPFreeImage(JNIEnv *env, jclass cls, jint id) {
	Recognizer *r = find(id);
	if (!r)
		return -1;
	drop(r);
	TessBaseAPIClear(r->api);
	return 0;
}
