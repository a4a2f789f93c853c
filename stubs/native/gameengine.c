/*
 * Stand-in for libgameengine, the native script engine of com.jalvedex.game.GameEngine. The real
 * engine runs the game scripts the server sends and draws through GameEngine's Java callbacks;
 * this one runs no script. It keeps what it is given (player id, logical size, players, script
 * size, state) and answers plainly: "initialize" reports that nothing is left to load (-1), so
 * the game leaves its loading screen, and every other script call returns null.
 */
#include <jni.h>
#include <string.h>

static jint engine_myid;
static jint engine_width;
static jint engine_height;
static jsize engine_players;
static jsize engine_script_size;
static jint engine_state = -1;
static int engine_running;

JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_init(JNIEnv *env, jobject thiz, jint myid,
		jint width, jint height, jobjectArray names, jobjectArray ids, jbyteArray script) {
	(void) thiz;
	(void) ids;
	engine_myid = myid;
	engine_width = width;
	engine_height = height;
	engine_players = names == NULL ? 0 : (*env)->GetArrayLength(env, names);
	engine_script_size = script == NULL ? 0 : (*env)->GetArrayLength(env, script);
	engine_state = -1;
	engine_running = 1;
}

JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_done(JNIEnv *env, jobject thiz) {
	(void) env;
	(void) thiz;
	engine_running = 0;
	engine_players = 0;
	engine_script_size = 0;
}

JNIEXPORT void JNICALL Java_com_jalvedex_game_GameEngine_setstate2(JNIEnv *env, jobject thiz, jint state) {
	(void) env;
	(void) thiz;
	engine_state = state;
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
