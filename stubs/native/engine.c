/*
 * Stand-in for the native SG2D engine (libtdzmClient.so). Not the engine: every native method of
 * MainActivity, SG2DNative and ServiceProvider is forwarded to the static method of the same name
 * in the Java class stubs.engine.Engine (stubs/java), which records, prints and answers the call.
 */
#include <jni.h>

static jmethodID find(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, "stubs/engine/Engine");
	return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define SG2D(name) Java_com_lanrinex_sg2d_android_SG2DNative_##name
#define CALL(kind, name, sig, ...) \
	jclass c; jmethodID m = find(env, &c, #name, sig); \
	return (*env)->CallStatic##kind##Method(env, c, m, __VA_ARGS__)
#define CALLV(name, sig, ...) \
	jclass c; jmethodID m = find(env, &c, #name, sig); \
	(*env)->CallStaticVoidMethod(env, c, m, __VA_ARGS__)

#define ZIPINFO "Lcom/lanrinex/sg2d/android/SG2DNative$ZipLocalFileInfo;"
#define PROGRESS "Lcom/lanrinex/sg2d/android/SG2DNative$JNIProgressDialog;"
#define STR "Ljava/lang/String;"
#define OBJ "Ljava/lang/Object;"

JNIEXPORT void JNICALL Java_com_lanrinex_tdzmclient_MainActivity_applicationSetParam(JNIEnv *env, jclass k, jstring key, jstring value)
{ CALLV(applicationSetParam, "(" STR STR ")V", key, value); }

JNIEXPORT jboolean JNICALL Java_com_lanrinex_tdzmclient_MainActivity_applicationDoCustomExit(JNIEnv *env, jclass k, jstring param)
{ CALL(Boolean, applicationDoCustomExit, "(" STR ")Z", param); }

JNIEXPORT void JNICALL Java_com_lanrinex_tdzmclient_sp_core_ServiceProvider_sendGameMessage(JNIEnv *env, jclass k, jobject sp, jint type, jstring params)
{ CALLV(sendGameMessage, "(" OBJ "I" STR ")V", sp, type, params); }

JNIEXPORT jboolean JNICALL SG2D(getZipLocalFileInfo)(JNIEnv *env, jclass k, jstring zip, jstring file, jobject info)
{ CALL(Boolean, getZipLocalFileInfo, "(" STR STR ZIPINFO ")Z", zip, file, info); }

JNIEXPORT jboolean JNICALL SG2D(uncompressZipFile)(JNIEnv *env, jclass k, jstring zip, jstring file, jstring dest, jobject dlg)
{ CALL(Boolean, uncompressZipFile, "(" STR STR STR PROGRESS ")Z", zip, file, dest, dlg); }

JNIEXPORT jlong JNICALL SG2D(applicationInitialize)(JNIEnv *env, jclass k, jobject a, jstring p, jstring s, jstring d, jstring cache)
{ CALL(Long, applicationInitialize, "(Landroid/app/Activity;" STR STR STR STR ")J", a, p, s, d, cache); }

JNIEXPORT void JNICALL SG2D(applicationResume)(JNIEnv *env, jclass k, jlong app)
{ CALLV(applicationResume, "(J)V", app); }

JNIEXPORT void JNICALL SG2D(applicationPause)(JNIEnv *env, jclass k, jlong app)
{ CALLV(applicationPause, "(J)V", app); }

JNIEXPORT void JNICALL SG2D(applicationExit)(JNIEnv *env, jclass k, jlong app)
{ CALLV(applicationExit, "(J)V", app); }

JNIEXPORT void JNICALL SG2D(applicationRunFrame)(JNIEnv *env, jclass k, jlong app, jlong t)
{ CALLV(applicationRunFrame, "(JJ)V", app, t); }

JNIEXPORT jlong JNICALL SG2D(windowInitialize)(JNIEnv *env, jclass k, jobject v, jlong app, jint style, jint pos, jfloat scale)
{ CALL(Long, windowInitialize, "(Landroid/view/View;JIIF)J", v, app, style, pos, (jdouble) scale); }

JNIEXPORT void JNICALL SG2D(windowKeyEvent)(JNIEnv *env, jclass k, jlong w, jint ev, jint ch, jint flag, jint meta)
{ CALLV(windowKeyEvent, "(JIIII)V", w, ev, ch, flag, meta); }

JNIEXPORT void JNICALL SG2D(windowTouch)(JNIEnv *env, jclass k, jlong w, jint type, jint count, jintArray data)
{ CALLV(windowTouch, "(JII[I)V", w, type, count, data); }

JNIEXPORT void JNICALL SG2D(windowPointer)(JNIEnv *env, jclass k, jlong w, jint type, jfloat x, jfloat y, jfloat crop)
{ CALLV(windowPointer, "(JIFFF)V", w, type, (jdouble) x, (jdouble) y, (jdouble) crop); }

JNIEXPORT void JNICALL SG2D(windowJoystickEvent)(JNIEnv *env, jclass k, jlong w, jstring pad, jint idx, jfloat x, jfloat y, jint z)
{ CALLV(windowJoystickEvent, "(J" STR "IFFI)V", w, pad, idx, (jdouble) x, (jdouble) y, z); }

JNIEXPORT void JNICALL SG2D(windowReisze)(JNIEnv *env, jclass k, jlong w, jint x, jint y, jfloat scale)
{ CALLV(windowReisze, "(JIIF)V", w, x, y, (jdouble) scale); }

JNIEXPORT void JNICALL SG2D(windowClose)(JNIEnv *env, jclass k, jlong app, jlong w)
{ CALLV(windowClose, "(JJ)V", app, w); }

JNIEXPORT void JNICALL SG2D(windowSurfaceCreated)(JNIEnv *env, jclass k, jobject v, jlong app, jlong w)
{ CALLV(windowSurfaceCreated, "(Landroid/view/View;JJ)V", v, app, w); }

JNIEXPORT void JNICALL SG2D(windowInputText)(JNIEnv *env, jclass k, jlong w, jstring text)
{ CALLV(windowInputText, "(J" STR ")V", w, text); }

JNIEXPORT void JNICALL SG2D(windowKeyboardRegionChange)(JNIEnv *env, jclass k, jlong w, jint t, jint speed, jint h, jint margin)
{ CALLV(windowKeyboardRegionChange, "(JIIII)V", w, t, speed, h, margin); }

JNIEXPORT void JNICALL SG2D(windowCloseKeyBoard)(JNIEnv *env, jclass k, jlong app, jlong w)
{ CALLV(windowCloseKeyBoard, "(JJ)V", app, w); }

JNIEXPORT void JNICALL SG2D(windowInitEditText)(JNIEnv *env, jclass k, jlong app, jlong w)
{ CALLV(windowInitEditText, "(JJ)V", app, w); }

JNIEXPORT jlong JNICALL SG2D(objectRetain)(JNIEnv *env, jclass k, jlong p)
{ CALL(Long, objectRetain, "(J)J", p); }

JNIEXPORT jlong JNICALL SG2D(objectRelease)(JNIEnv *env, jclass k, jlong p)
{ CALL(Long, objectRelease, "(J)J", p); }
