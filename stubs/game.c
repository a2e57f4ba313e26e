/*
 * Stand-in for the native cocos2d-x game (libgame.so), which is not rebuilt here: it takes what the
 * app hands to the game and prints it on Java's System.out.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *name, jint code, jstring data)
{
    char line[64];
    const char *text = data ? (*env)->GetStringUTFChars(env, data, NULL) : "null";
    snprintf(line, sizeof line, "game: %s(%d, ", name, code);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jclass stream = (*env)->GetObjectClass(env, out);
    jstring head = (*env)->NewStringUTF(env, line);
    jstring tail = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "print", "(Ljava/lang/String;)V"), head);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "print", "(Ljava/lang/String;)V"), tail);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, ")"));
    if (data)
        (*env)->ReleaseStringUTFChars(env, data, text);
}

JNIEXPORT void JNICALL Java_com_lannoria_platform_LannoRiaPlatformJNI_onEvent(JNIEnv *env, jclass cls, jint code, jstring data)
{
    print(env, "onEvent", code, data);
}

JNIEXPORT void JNICALL Java_com_lannoria_platform_LannoRiaPlatformJNI_onLoginBack(JNIEnv *env, jclass cls, jint code, jstring data)
{
    print(env, "onLoginBack", code, data);
}
