/*
 * Stand-in for libImageFilter, the photo filters of utils.PPYFilterActivity. fxen reads the
 * photo behind photoUri, applies filter number filterNumber (see cvx_apply_filter) and writes
 * <tmpPath>filter<filterNumber>.jpg. resPath, where the filters' resources lie, is not needed
 * by these plain filters.
 */
#include "opencv_android.c"

#include <stdlib.h>

JNIEXPORT void JNICALL Java_com_jalvedex_utils_PPYFilterActivity_fxen(JNIEnv *env, jobject thiz,
		jstring tmpPath, jstring photoUri, jint filterNumber, jstring resPath) {
	(void) resPath;
	int w = 0, h = 0;
	jintArray pixels = cvx_read_uri(env, thiz, photoUri, &w, &h);
	if (pixels == NULL) {
		fprintf(stderr, "ImageFilter: cannot read the photo\n");
		return;
	}
	jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
	cvx_apply_filter((int32_t *) px, w, h, filterNumber);
	(*env)->ReleaseIntArrayElements(env, pixels, px, 0);
	char path[4096];
	cvx_output_path(env, tmpPath, filterNumber, path, sizeof(path));
	if (!cvx_write_jpeg(env, pixels, w, h, path)) {
		fprintf(stderr, "ImageFilter: cannot write %s\n", path);
	}
}
