/*
 * Stand-in for libgameengine, the native script engine of com.jalvedex.game.GameEngine. The real
 * engine runs the game scripts the server sends and draws through GameEngine's Java callbacks;
 * this one runs no script and keeps nothing. It answers plainly: "initialize" reports that nothing
 * is left to load (-1), so the game leaves its loading screen, and every other script call returns
 * null.
 */
#include <jni.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_init(JNIEnv *env, jobject thiz, jint myid,
		jint width, jint height, jobjectArray names, jobjectArray ids, jbyteArray script) {
	(void) env;
	(void) thiz;
	(void) myid;
	(void) width;
	(void) height;
	(void) names;
	(void) ids;
	(void) script;
}

JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_done(JNIEnv *env, jobject thiz) {
	(void) env;
	(void) thiz;
}

JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_setstate2(JNIEnv *env, jobject thiz, jint state) {
	(void) env;
	(void) thiz;
	(void) state;
}

JNIEXPORT jobject JNICALL Java_com_jalvedex_game_GameEngine_call(JNIEnv *env, jobject thiz, jstring name,
		jobjectArray args) {
	(void) thiz;
	(void) args;
	if (name == NULL) {
		return NULL;
	}
	const char *fn = (*env)->GetStringUTFChars(env, name, NULL);
	if (fn == NULL) {
		return NULL;
	}
	int initialize = strcmp(fn, "initialize") == 0;
	(*env)->ReleaseStringUTFChars(env, name, fn);
	if (!initialize) {
		return NULL;
	}
	jclass integer = (*env)->FindClass(env, "java/lang/Integer");
	if (integer == NULL) {
		return NULL;
	}
	jmethodID value_of = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
	if (value_of == NULL) {
		return NULL;
	}
	return (*env)->CallStaticObjectMethod(env, integer, value_of, (jint) -1);
}

JNIEXPORT jobject JNICALL Java_com_jalvedex_game_GameEngine_callfunc(JNIEnv *env, jobject thiz, jobject func,
		jobjectArray args) {
	(void) env;
	(void) thiz;
	(void) func;
	(void) args;
	return NULL;
}

JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_touchobj(JNIEnv *env, jobject thiz, jobject obj) {
	(void) env;
	(void) thiz;
	(void) obj;
}
