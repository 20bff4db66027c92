/*
 * Stand-in for the Easy board's NFC reader library (libeasynfc), a device, not rebuilt. Its port
 * is a plain file here: a badge held to the reader is the 16 bytes of its first block written to
 * that file, and the next read hands them over once. Only the functions that the Java code calls
 * are here.
 */
#include <jni.h>
#include <fcntl.h>
#include <unistd.h>

#define NFC(name) Java_com_zentaria_ipdoor_hardware_EasyNfcHelper_##name

JNIEXPORT jint JNICALL NFC(open)(JNIEnv *e, jclass c, jstring path, jint baudrate) {
	const char *p = (*e)->GetStringUTFChars(e, path, 0);
	int fd = open(p, O_RDWR);
	(*e)->ReleaseStringUTFChars(e, path, p);
	return fd;
}

JNIEXPORT void JNICALL NFC(close)(JNIEnv *e, jobject o, jint handle) {
	close(handle);
}

JNIEXPORT jint JNICALL NFC(mfRead)(JNIEnv *e, jobject o, jint handle, jint hasCRC, jbyte mode, jbyte addr,
		jbyte recLen, jbyteArray key, jbyteArray data) {
	jbyte block[16];
	if (read(handle, block, sizeof block) != sizeof block)
		return -1;
	(*e)->SetByteArrayRegion(e, data, 0, sizeof block, block);
	return 0;
}
