/*
 * Stand-in for libopencv_android, the image-processing library that utils.PPYFilterActivity
 * loads before its filters. It offers the few operations the filters use, on ARGB_8888 pixels
 * (0xAARRGGBB ints): a colour filter chosen by number, a watermark blend, and reading and
 * writing pictures through the platform's Bitmap classes. ImageFilter.c and fx_watermark.c
 * include this file, as they would link the real library.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define CVX_MAX_SIDE 1600

static int cvx_clamp(int v) {
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/*
 * Filter number n picks operation n % 8 with strength 1 + (n / 8) % 4:
 * 0 grey, 1 sepia, 2 negative, 3 warm, 4 cool, 5 contrast, 6 brighten, 7 vignette.
 */
void cvx_apply_filter(int32_t *px, int w, int h, int n) {
	int op = n % 8, k = 1 + (n / 8) % 4;
	int cx = w / 2, cy = h / 2;
	long long rmax = (long long) cx * cx + (long long) cy * cy;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			uint32_t c = (uint32_t) px[y * w + x];
			int a = c >> 24, r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
			int grey = (r * 77 + g * 151 + b * 28) >> 8;
			switch (op) {
			case 0:
				r = g = b = grey;
				break;
			case 1:
				r = cvx_clamp(grey + 40);
				g = cvx_clamp(grey + 20);
				b = cvx_clamp(grey - 20);
				break;
			case 2:
				r = 255 - r;
				g = 255 - g;
				b = 255 - b;
				break;
			case 3:
				r = cvx_clamp(r + 12 * k);
				b = cvx_clamp(b - 12 * k);
				break;
			case 4:
				r = cvx_clamp(r - 12 * k);
				b = cvx_clamp(b + 12 * k);
				break;
			case 5:
				r = cvx_clamp(128 + (r - 128) * (4 + k) / 4);
				g = cvx_clamp(128 + (g - 128) * (4 + k) / 4);
				b = cvx_clamp(128 + (b - 128) * (4 + k) / 4);
				break;
			case 6:
				r = cvx_clamp(r + 15 * k);
				g = cvx_clamp(g + 15 * k);
				b = cvx_clamp(b + 15 * k);
				break;
			default: {
				long long dx = x - cx, dy = y - cy;
				int keep = rmax > 0 ? (int) (256 - (dx * dx + dy * dy) * 96 * k / 4 / rmax) : 256;
				r = r * keep >> 8;
				g = g * keep >> 8;
				b = b * keep >> 8;
				break;
			}
			}
			px[y * w + x] = (int32_t) (((uint32_t) a << 24) | (r << 16) | (g << 8) | b);
		}
	}
}

/*
 * Blends the mark (with its alpha) into the bottom-right corner of the picture; without a mark a
 * half-transparent white band is laid along the bottom edge.
 */
void cvx_watermark(int32_t *px, int w, int h, const int32_t *mark, int mw, int mh) {
	if (mark == NULL) {
		int band = h / 12 > 0 ? h / 12 : 1;
		for (int y = h - band; y < h; y++) {
			for (int x = 0; x < w; x++) {
				uint32_t c = (uint32_t) px[y * w + x];
				int r = (((c >> 16) & 0xff) + 255) / 2, g = (((c >> 8) & 0xff) + 255) / 2, b = ((c & 0xff) + 255) / 2;
				px[y * w + x] = (int32_t) ((c & 0xff000000u) | (r << 16) | (g << 8) | b);
			}
		}
		return;
	}
	int ox = w - mw - 8, oy = h - mh - 8;
	for (int y = 0; y < mh; y++) {
		for (int x = 0; x < mw; x++) {
			int tx = ox + x, ty = oy + y;
			if (tx < 0 || ty < 0 || tx >= w || ty >= h) continue;
			uint32_t m = (uint32_t) mark[y * mw + x], c = (uint32_t) px[ty * w + tx];
			int ma = m >> 24;
			int r = ((((m >> 16) & 0xff) * ma) + (((c >> 16) & 0xff) * (255 - ma))) / 255;
			int g = ((((m >> 8) & 0xff) * ma) + (((c >> 8) & 0xff) * (255 - ma))) / 255;
			int b = (((m & 0xff) * ma) + ((c & 0xff) * (255 - ma))) / 255;
			px[ty * w + tx] = (int32_t) ((c & 0xff000000u) | (r << 16) | (g << 8) | b);
		}
	}
}

/* Clears a pending Java exception, printing it; returns 1 when there was one. */
int cvx_failed(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

/*
 * Pixels of a Bitmap object (scaled down so no side exceeds CVX_MAX_SIDE) as a new int[];
 * NULL on failure. *w and *h get the size.
 */
jintArray cvx_bitmap_pixels(JNIEnv *env, jobject bitmap, int *w, int *h) {
	if (bitmap == NULL) return NULL;
	jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
	jmethodID getW = (*env)->GetMethodID(env, bc, "getWidth", "()I");
	jmethodID getH = (*env)->GetMethodID(env, bc, "getHeight", "()I");
	int bw = (*env)->CallIntMethod(env, bitmap, getW), bh = (*env)->CallIntMethod(env, bitmap, getH);
	if (bw <= 0 || bh <= 0) return NULL;
	if (bw > CVX_MAX_SIDE || bh > CVX_MAX_SIDE) {
		int nw = bw >= bh ? CVX_MAX_SIDE : (int) ((long long) bw * CVX_MAX_SIDE / bh);
		int nh = bh > bw ? CVX_MAX_SIDE : (int) ((long long) bh * CVX_MAX_SIDE / bw);
		jmethodID scale = (*env)->GetStaticMethodID(env, bc, "createScaledBitmap",
				"(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;");
		bitmap = (*env)->CallStaticObjectMethod(env, bc, scale, bitmap, nw > 0 ? nw : 1, nh > 0 ? nh : 1, JNI_TRUE);
		if (cvx_failed(env) || bitmap == NULL) return NULL;
		bw = (*env)->CallIntMethod(env, bitmap, getW);
		bh = (*env)->CallIntMethod(env, bitmap, getH);
	}
	jintArray arr = (*env)->NewIntArray(env, bw * bh);
	if (arr == NULL) {
		cvx_failed(env);
		return NULL;
	}
	jmethodID getPixels = (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bitmap, getPixels, arr, 0, bw, 0, 0, bw, bh);
	if (cvx_failed(env)) return NULL;
	*w = bw;
	*h = bh;
	return arr;
}

/* Pixels of the picture file at path (BitmapFactory.decodeFile); NULL when it is missing. */
jintArray cvx_read_file(JNIEnv *env, const char *path, int *w, int *h) {
	jclass fc = (*env)->FindClass(env, "android/graphics/BitmapFactory");
	jmethodID decode = (*env)->GetStaticMethodID(env, fc, "decodeFile", "(Ljava/lang/String;)Landroid/graphics/Bitmap;");
	jstring jpath = (*env)->NewStringUTF(env, path);
	jobject bitmap = (*env)->CallStaticObjectMethod(env, fc, decode, jpath);
	if (cvx_failed(env)) return NULL;
	return cvx_bitmap_pixels(env, bitmap, w, h);
}

/* Pixels of the picture behind a content:// or file:// uri, read through ctx's ContentResolver. */
jintArray cvx_read_uri(JNIEnv *env, jobject ctx, jstring uriString, int *w, int *h) {
	jclass uc = (*env)->FindClass(env, "android/net/Uri");
	jmethodID parse = (*env)->GetStaticMethodID(env, uc, "parse", "(Ljava/lang/String;)Landroid/net/Uri;");
	jobject uri = (*env)->CallStaticObjectMethod(env, uc, parse, uriString);
	if (cvx_failed(env) || uri == NULL) return NULL;
	jclass cc = (*env)->FindClass(env, "android/content/Context");
	jmethodID getCR = (*env)->GetMethodID(env, cc, "getContentResolver", "()Landroid/content/ContentResolver;");
	jobject cr = (*env)->CallObjectMethod(env, ctx, getCR);
	if (cvx_failed(env) || cr == NULL) return NULL;
	jclass crc = (*env)->FindClass(env, "android/content/ContentResolver");
	jmethodID open = (*env)->GetMethodID(env, crc, "openInputStream", "(Landroid/net/Uri;)Ljava/io/InputStream;");
	jobject is = (*env)->CallObjectMethod(env, cr, open, uri);
	if (cvx_failed(env) || is == NULL) return NULL;
	jclass fc = (*env)->FindClass(env, "android/graphics/BitmapFactory");
	jmethodID decode = (*env)->GetStaticMethodID(env, fc, "decodeStream", "(Ljava/io/InputStream;)Landroid/graphics/Bitmap;");
	jobject bitmap = (*env)->CallStaticObjectMethod(env, fc, decode, is);
	cvx_failed(env);
	jclass isc = (*env)->FindClass(env, "java/io/InputStream");
	(*env)->CallVoidMethod(env, is, (*env)->GetMethodID(env, isc, "close", "()V"));
	cvx_failed(env);
	return cvx_bitmap_pixels(env, bitmap, w, h);
}

/* Writes the pixels as a JPEG file at path; returns 1 on success. */
int cvx_write_jpeg(JNIEnv *env, jintArray pixels, int w, int h, const char *path) {
	jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass cfg = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jobject argb = (*env)->GetStaticObjectField(env, cfg,
			(*env)->GetStaticFieldID(env, cfg, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	jmethodID create = (*env)->GetStaticMethodID(env, bc, "createBitmap",
			"([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
	jobject bitmap = (*env)->CallStaticObjectMethod(env, bc, create, pixels, w, h, argb);
	if (cvx_failed(env) || bitmap == NULL) return 0;
	jclass fmt = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
	jobject jpeg = (*env)->GetStaticObjectField(env, fmt,
			(*env)->GetStaticFieldID(env, fmt, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
	jclass fosc = (*env)->FindClass(env, "java/io/FileOutputStream");
	jobject fos = (*env)->NewObject(env, fosc, (*env)->GetMethodID(env, fosc, "<init>", "(Ljava/lang/String;)V"),
			(*env)->NewStringUTF(env, path));
	if (cvx_failed(env) || fos == NULL) return 0;
	jmethodID compress = (*env)->GetMethodID(env, bc, "compress",
			"(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z");
	jboolean ok = (*env)->CallBooleanMethod(env, bitmap, compress, jpeg, 90, fos);
	int failed = cvx_failed(env);
	(*env)->CallVoidMethod(env, fos, (*env)->GetMethodID(env, fosc, "close", "()V"));
	failed |= cvx_failed(env);
	return ok && !failed;
}

/* "<dir>filter<n>.jpg", the file name PPYFilterActivity looks for. */
void cvx_output_path(JNIEnv *env, jstring dir, int n, char *out, size_t size) {
	const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
	snprintf(out, size, "%sfilter%d.jpg", d, n);
	(*env)->ReleaseStringUTFChars(env, dir, d);
}
