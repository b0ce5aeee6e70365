/*
 * Stand-in for the game's native engine (libTropico3.so), which can't be had here.
 * It implements every native method that the Java shell declares. Each call is recorded,
 * with its arguments and in order, in engine.EngineRecord, where Java code reads it back.
 * It answers as an engine that accepts everything would: strings are passed through, a text
 * edit is accepted, there is no saved FeralNet login, a dialog closes (false), and the build is
 * a release build.
 */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

static jobject box(JNIEnv *env, const char *cls, const char *sig, jvalue v)
{
	jclass c = (*env)->FindClass(env, cls);
	jmethodID m = (*env)->GetStaticMethodID(env, c, "valueOf", sig);
	return (*env)->CallStaticObjectMethodA(env, c, m, &v);
}

/* fmt: one letter an argument: Z boolean, I int, J long, F float, L object. */
static void record(JNIEnv *env, const char *name, const char *fmt, ...)
{
	jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
	jobjectArray args = (*env)->NewObjectArray(env, (jsize)strlen(fmt), objectClass, NULL);
	va_list ap;
	va_start(ap, fmt);
	for (jsize i = 0; fmt[i]; i++) {
		jvalue v;
		jobject o = NULL;
		switch (fmt[i]) {
		case 'Z': v.z = (jboolean)va_arg(ap, int); o = box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", v); break;
		case 'I': v.i = va_arg(ap, jint); o = box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", v); break;
		case 'J': v.j = va_arg(ap, jlong); o = box(env, "java/lang/Long", "(J)Ljava/lang/Long;", v); break;
		case 'F': v.f = (jfloat)va_arg(ap, double); o = box(env, "java/lang/Float", "(F)Ljava/lang/Float;", v); break;
		default: o = va_arg(ap, jobject); break;
		}
		(*env)->SetObjectArrayElement(env, args, i, o);
	}
	va_end(ap);
	jclass rec = (*env)->FindClass(env, "engine/EngineRecord");
	jmethodID m = (*env)->GetStaticMethodID(env, rec, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V");
	(*env)->CallStaticVoidMethod(env, rec, m, (*env)->NewStringUTF(env, name), args);
}

#define ACTIVITY(name) JNICALL Java_com_belrebex_framework_FeralGameActivity_##name

JNIEXPORT void ACTIVITY(nativeStartupComplete)(JNIEnv *env, jclass c, jint clientID, jboolean firstRun, jboolean showSettings, jboolean syncing)
{ record(env, "nativeStartupComplete", "IZZZ", clientID, firstRun, showSettings, syncing); }

JNIEXPORT void ACTIVITY(nativeStartupState)(JNIEnv *env, jclass c, jlong bits, jobject value)
{ record(env, "nativeStartupState", "JL", bits, value); }

JNIEXPORT void ACTIVITY(nativeTextInputComplete)(JNIEnv *env, jclass c, jboolean confirmed, jstring text)
{ record(env, "nativeTextInputComplete", "ZL", confirmed, text); }

JNIEXPORT jboolean ACTIVITY(nativeDialogCompleteCustom)(JNIEnv *env, jclass c, jint code, jstring tag)
{ record(env, "nativeDialogCompleteCustom", "IL", code, tag); return JNI_FALSE; }

JNIEXPORT jboolean ACTIVITY(nativeDialogComplete)(JNIEnv *env, jclass c, jint code, jint type, jint button, jobjectArray results)
{ record(env, "nativeDialogComplete", "IIIL", code, type, button, results); return JNI_FALSE; }

JNIEXPORT void ACTIVITY(nativeEventKeyboardCheckVisibility)(JNIEnv *env, jclass c, jint l, jint t, jint r, jint b)
{ record(env, "nativeEventKeyboardCheckVisibility", "IIII", l, t, r, b); }

JNIEXPORT jboolean ACTIVITY(nativeSetDialogsOpen)(JNIEnv *env, jclass c, jboolean open)
{ record(env, "nativeSetDialogsOpen", "Z", open); return JNI_TRUE; }

JNIEXPORT jint ACTIVITY(nativeSetNotchSizeOverride)(JNIEnv *env, jclass c, jint style)
{ record(env, "nativeSetNotchSizeOverride", "I", style); return style; }

JNIEXPORT jboolean ACTIVITY(nativeFeralNetAutoLogin)(JNIEnv *env, jclass c)
{ record(env, "nativeFeralNetAutoLogin", ""); return JNI_FALSE; }

JNIEXPORT jstring ACTIVITY(nativeFeralNetLoginGetUsername)(JNIEnv *env, jclass c)
{ record(env, "nativeFeralNetLoginGetUsername", ""); return NULL; }

JNIEXPORT void ACTIVITY(nativeFeralNetLogin)(JNIEnv *env, jclass c, jstring user, jstring password)
{ record(env, "nativeFeralNetLogin", "LL", user, password); }

JNIEXPORT void ACTIVITY(nativeFeralNetLogout)(JNIEnv *env, jclass c)
{ record(env, "nativeFeralNetLogout", ""); }

JNIEXPORT jboolean ACTIVITY(nativeGetBuildType)(JNIEnv *env, jclass c)
{ record(env, "nativeGetBuildType", ""); return JNI_TRUE; }

JNIEXPORT void ACTIVITY(nativeGooglePlayConnected)(JNIEnv *env, jclass c, jstring id)
{ record(env, "nativeGooglePlayConnected", "L", id); }

JNIEXPORT void ACTIVITY(nativeOverlayUpdated)(JNIEnv *env, jclass c, jboolean visible)
{ record(env, "nativeOverlayUpdated", "Z", visible); }

JNIEXPORT void ACTIVITY(nativeSystemUiVisibilityChange)(JNIEnv *env, jclass c, jint flags)
{ record(env, "nativeSystemUiVisibilityChange", "I", flags); }

JNIEXPORT void ACTIVITY(nativeSetGoogleDriveEnabled)(JNIEnv *env, jclass c, jboolean enabled)
{ record(env, "nativeSetGoogleDriveEnabled", "Z", enabled); }

JNIEXPORT void ACTIVITY(nativeDownloadURL)(JNIEnv *env, jclass c, jstring url, jstring dest)
{ record(env, "nativeDownloadURL", "LL", url, dest); }

JNIEXPORT void ACTIVITY(nativeExternalAudioChanges)(JNIEnv *env, jclass c, jboolean connected, jboolean music)
{ record(env, "nativeExternalAudioChanges", "ZZ", connected, music); }

JNIEXPORT void ACTIVITY(nativePerformNotchCalibration)(JNIEnv *env, jclass c, jobject target)
{ record(env, "nativePerformNotchCalibration", "L", target); }

JNIEXPORT jstring ACTIVITY(nativeStringReplace)(JNIEnv *env, jclass c, jstring key)
{ record(env, "nativeStringReplace", "L", key); return key; }

/* The text input fragments pass the text before the edit, then the edited text: accepting the edit answers the latter. */
JNIEXPORT jstring ACTIVITY(nativeTextInputUpdate)(JNIEnv *env, jclass c, jstring text, jstring hint, jint type, jint flags, jint max)
{ record(env, "nativeTextInputUpdate", "LLIII", text, hint, type, flags, max); return hint; }

JNIEXPORT void ACTIVITY(nativeSendEmailComplete)(JNIEnv *env, jclass c)
{ record(env, "nativeSendEmailComplete", ""); }

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameControllerDetector_nativeInputDeviceRemoved(JNIEnv *env, jclass c, jint id)
{ record(env, "nativeInputDeviceRemoved", "I", id); }

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralGameControllerDetector_nativeInputDeviceAdded(JNIEnv *env, jclass c, jint id, jstring name, jint vendor, jint product)
{ record(env, "nativeInputDeviceAdded", "ILII", id, name, vendor, product); }

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralDisplayCutoutWatcher_nativeSetCutouts(JNIEnv *env, jclass c, jint api33, jfloatArray all, jfloatArray heights, jfloatArray left, jfloatArray right)
{ record(env, "nativeSetCutouts", "ILLLL", api33, all, heights, left, right); }

JNIEXPORT jboolean JNICALL Java_com_belrebex_framework_layoutComponents_HideablePreferenceCategory_nativeGetPreferenceBool(JNIEnv *env, jclass c, jstring key)
{ record(env, "nativeGetPreferenceBool", "L", key); return JNI_FALSE; }

JNIEXPORT void JNICALL Java_com_belrebex_framework_firebase_FeralCloudMessagingService_nativeTokenObtained(JNIEnv *env, jclass c, jstring token)
{ record(env, "nativeTokenObtained", "L", token); }

JNIEXPORT void JNICALL Java_com_belrebex_framework_FeralOffscreenWebView_nativeCaptureDraw(JNIEnv *env, jclass c, jobject bitmap, jint id)
{ record(env, "nativeCaptureDraw", "LI", bitmap, id); }
