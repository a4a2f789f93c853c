/*
 * Stand-in for libfx_watermark, the filters with the brand's watermark that
 * utils.PPYFilterActivity uses in the CHINA region. fxcn renders the plain filter through the
 * activity's fxen (libImageFilter), then blends <resPath>watermark.png into the bottom-right
 * corner of <tmpPath>filter<filterNumber>.jpg, or lays a light band along its bottom edge when
 * there is no such picture.
 */
#include "opencv_android.c"

JNIEXPORT void JNICALL Java_com_jalvedex_utils_PPYFilterActivity_fxcn(JNIEnv *env, jobject thiz,
		jstring tmpPath, jstring photoUri, jint filterNumber, jstring resPath) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID fxen = (*env)->GetMethodID(env, cls, "fxen", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V");
	if (cvx_failed(env) || fxen == NULL) return;
	(*env)->CallVoidMethod(env, thiz, fxen, tmpPath, photoUri, filterNumber, resPath);
	if (cvx_failed(env)) return;

	char path[4096], markPath[4096];
	cvx_output_path(env, tmpPath, filterNumber, path, sizeof(path));
	int w = 0, h = 0;
	jintArray pixels = cvx_read_file(env, path, &w, &h);
	if (pixels == NULL) {
		fprintf(stderr, "fx_watermark: no filtered picture at %s\n", path);
		return;
	}
	const char *res = (*env)->GetStringUTFChars(env, resPath, NULL);
	snprintf(markPath, sizeof(markPath), "%swatermark.png", res);
	(*env)->ReleaseStringUTFChars(env, resPath, res);

	int mw = 0, mh = 0;
	FILE *f = fopen(markPath, "rb");
	jintArray mark = NULL;
	if (f != NULL) {
		fclose(f);
		mark = cvx_read_file(env, markPath, &mw, &mh);
	}
	jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
	jint *mpx = mark != NULL ? (*env)->GetIntArrayElements(env, mark, NULL) : NULL;
	cvx_watermark((int32_t *) px, w, h, (const int32_t *) mpx, mw, mh);
	if (mpx != NULL) (*env)->ReleaseIntArrayElements(env, mark, mpx, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, pixels, px, 0);
	if (!cvx_write_jpeg(env, pixels, w, h, path)) {
		fprintf(stderr, "fx_watermark: cannot write %s\n", path);
	}
}
