/*
 * Stand-in for the native media libraries that the streaming code loads (the GStreamer pipeline,
 * the MJPEG view and the A33 codec libraries): a renderer and a device, not rebuilt. Each JNI
 * function that the Java code declares is here and does nothing, except that the MJPEG view's
 * pipeline writes to the app's log what it is given (its URL, the surface, play, pause, the
 * end), so that a camera job is seen to reach it, and tells the view that it is ready, as the
 * pipeline does; the build compiles this file into every library name
 * that System.loadLibrary asks for.
 */
#include <jni.h>

/* Log.i("GStreamer", what + arg) through the app's own Log class */
static void say(JNIEnv *e, const char *what, jstring arg) {
	jclass log = (*e)->FindClass(e, "android/util/Log");
	jstring tag = (*e)->NewStringUTF(e, "GStreamer"), text = (*e)->NewStringUTF(e, what);
	if (arg != NULL)
		text = (jstring) (*e)->CallObjectMethod(e, text, (*e)->GetMethodID(e, (*e)->FindClass(e, "java/lang/String"),
				"concat", "(Ljava/lang/String;)Ljava/lang/String;"), arg);
	(*e)->CallStaticIntMethod(e, log, (*e)->GetStaticMethodID(e, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"), tag, text);
}

#define SS(name) Java_com_zenlador_streamingserver_StreamingServer_##name
#define MV(name) Java_com_obnenix_mjpegview_MjpegGStreamerView_##name

JNIEXPORT void JNICALL SS(nativeInit)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL SS(nativeFinalize)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL SS(nativeSurfaceInit)(JNIEnv *e, jclass c, jobject s) {}
JNIEXPORT void JNICALL SS(nativeSurfaceFinalize)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL SS(nativeSetUri)(JNIEnv *e, jclass c, jstring u) {}
JNIEXPORT jboolean JNICALL SS(nativeSendFrame1)(JNIEnv *e, jclass c, jobject b, jint n) { return JNI_TRUE; }
JNIEXPORT void JNICALL SS(nativePlayVideo)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL SS(nativeStopVideo)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL SS(nativePlay)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL SS(nativeStop)(JNIEnv *e, jclass c) {}
JNIEXPORT jboolean JNICALL SS(nativeSendFrame)(JNIEnv *e, jclass c, jbyteArray d) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL SS(nativeSendAudioFrame)(JNIEnv *e, jclass c, jbyteArray d) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL SS(nativeSendAudioFrame1)(JNIEnv *e, jclass c, jobject b, jint n) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL SS(nativeClassInit)(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT void JNICALL SS(nativeConfigure)(JNIEnv *e, jclass c, jint st, jint ct, jint cw, jint ch, jint co,
		jint vw, jint vh, jint bs, jint port, jstring name, jboolean audio, jint ac) {}
JNIEXPORT jboolean JNICALL SS(nativeChangeCameraSize)(JNIEnv *e, jclass c, jint w, jint h) { return JNI_TRUE; }

JNIEXPORT void JNICALL MV(nativeInit)(JNIEnv *e, jobject o, jstring host) {
	say(e, "pipeline for ", host);
	(*e)->CallVoidMethod(e, o, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), "onGStreamerInitialized", "()V"));
}
JNIEXPORT void JNICALL MV(nativeFinalize)(JNIEnv *e, jobject o) { say(e, "pipeline ended", NULL); }
JNIEXPORT void JNICALL MV(nativePlay)(JNIEnv *e, jobject o) { say(e, "play", NULL); }
JNIEXPORT jboolean JNICALL MV(nativeClassInit)(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT void JNICALL MV(nativeSurfaceInit)(JNIEnv *e, jobject o, jobject s) {}
JNIEXPORT void JNICALL MV(nativeSurfaceFinalize)(JNIEnv *e, jobject o) { say(e, "stop: surface released", NULL); }
