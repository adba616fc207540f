/*
 * Stand-in for libgamenative, the game's native engine, which Main loads with System.loadLibrary
 * and com.Game.JNI.JNI calls through its native methods. It holds no game logic: the calls that
 * set the engine up or hand it something report themselves and their arguments through the Java
 * side's JNIWriteLog, one line each; the per-frame calls stay silent.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, jobject thiz, const char *line)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID write_log = (*env)->GetMethodID(env, cls, "JNIWriteLog", "(Ljava/lang/String;)I");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallIntMethod(env, thiz, write_log, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, cls);
}

static void report_strings(JNIEnv *env, jobject thiz, const char *name, jstring a, jstring b)
{
	const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
	const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
	char line[4096];
	snprintf(line, sizeof(line), "%s %s %s", name, sa ? sa : "null", sb ? sb : "null");
	if (sa) (*env)->ReleaseStringUTFChars(env, a, sa);
	if (sb) (*env)->ReleaseStringUTFChars(env, b, sb);
	report(env, thiz, line);
}

#define REPORTED(name) \
	JNIEXPORT void JNICALL Java_com_Game_JNI_JNI_##name(JNIEnv *env, jobject thiz) { report(env, thiz, #name); }
#define SILENT(name) \
	JNIEXPORT void JNICALL Java_com_Game_JNI_JNI_##name(JNIEnv *env, jobject thiz) { }

REPORTED(LuaStacktrace)
REPORTED(ResetThreadLocalStorage)
REPORTED(RunStartupScript)
REPORTED(nativeInit)
REPORTED(nativeDone)
REPORTED(InitGame)
SILENT(nativeSwap)
SILENT(nativeRender)
SILENT(UpdateGame)

JNIEXPORT void JNICALL Java_com_Game_JNI_JNI_nativeResize(JNIEnv *env, jobject thiz, jint w, jint h)
{
	char line[64];
	snprintf(line, sizeof(line), "nativeResize %d %d", (int) w, (int) h);
	report(env, thiz, line);
}

JNIEXPORT void JNICALL Java_com_Game_JNI_JNI_UpdateLua(JNIEnv *env, jobject thiz, jstring script, jstring args)
{
	report_strings(env, thiz, "UpdateLua", script, args);
}

JNIEXPORT void JNICALL Java_com_Game_JNI_JNI_RefreshTextureID(JNIEnv *env, jobject thiz, jstring path, jint id)
{
	const char *name = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	char line[1024];
	snprintf(line, sizeof(line), "RefreshTextureID %s %d", name ? name : "null", (int) id);
	if (name) (*env)->ReleaseStringUTFChars(env, path, name);
	report(env, thiz, line);
}
