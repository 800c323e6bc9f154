/*
 * Stand-in for the native program's library native-activity, which is not part of this project.
 * It has one JNI function for each native method of com.midadex.library. Each one logs its call
 * and arguments through android.util.Log with the tag native-activity (a MotionEvent as its action
 * and x,y), so that a run shows what native code received and a test reads ShadowLog.
 * Fixed answers: false for nativeOnDown and nativeOnScroll (touches and strokes go on to
 * nativeOnTouch); true for nativeOnSingleTapUp, nativeOnFling, nativeOnScaleBegin and nativeOnScale.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define FUNCTION(class, name) JNICALL Java_com_midadex_library_##class##_##name

static void say(JNIEnv *env, const char *format, ...)
{
	char text[256];
	va_list args;
	va_start(args, format);
	vsnprintf(text, sizeof text, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "native-activity"),
		(*env)->NewStringUTF(env, text));
}

/* A MotionEvent as "action=A x=X y=Y", or "null" */
static const char *event(JNIEnv *env, jobject ev, char *text)
{
	if (ev == NULL)
		return "null";
	jclass motionEvent = (*env)->GetObjectClass(env, ev);
	jint action = (*env)->CallIntMethod(env, ev, (*env)->GetMethodID(env, motionEvent, "getAction", "()I"));
	jfloat x = (*env)->CallFloatMethod(env, ev, (*env)->GetMethodID(env, motionEvent, "getX", "()F"));
	jfloat y = (*env)->CallFloatMethod(env, ev, (*env)->GetMethodID(env, motionEvent, "getY", "()F"));
	snprintf(text, 64, "action=%d x=%g y=%g", action, x, y);
	return text;
}

/* LJOpenGLControl */

void FUNCTION(LJOpenGLControl, nativeOnSurfaceChanged)(JNIEnv *env, jobject self, jlong pControl)
{
	say(env, "nativeOnSurfaceChanged pControl=%lld", (long long) pControl);
}

void FUNCTION(LJOpenGLControl, nativeOnSurfaceDestroyed)(JNIEnv *env, jobject self, jlong pControl)
{
	say(env, "nativeOnSurfaceDestroyed pControl=%lld", (long long) pControl);
}

void FUNCTION(LJOpenGLControl, nativeOnDraw)(JNIEnv *env, jobject self, jlong pControl, jobject canvas)
{
	say(env, "nativeOnDraw pControl=%lld canvas=%s", (long long) pControl, canvas == NULL ? "null" : "given");
}

void FUNCTION(LJOpenGLControl, nativeOnTouch)(JNIEnv *env, jobject self, jlong pControl, jobject ev)
{
	char text[64];
	say(env, "nativeOnTouch pControl=%lld %s", (long long) pControl, event(env, ev, text));
}

void FUNCTION(LJOpenGLControl, nativeUpdatePointerCount)(JNIEnv *env, jobject self, jlong pControl, jint iCount)
{
	say(env, "nativeUpdatePointerCount pControl=%lld count=%d", (long long) pControl, iCount);
}

/* LJOpenGLControlWithRenderer */

void FUNCTION(LJOpenGLControlWithRenderer, nativeOnTouch)(JNIEnv *env, jobject self, jlong pControl, jobject ev)
{
	char text[64];
	say(env, "nativeOnTouch pControl=%lld %s", (long long) pControl, event(env, ev, text));
}

void FUNCTION(LJOpenGLControlWithRenderer, nativeUpdatePointerCount)(JNIEnv *env, jobject self, jlong pControl, jint iCount)
{
	say(env, "nativeUpdatePointerCount pControl=%lld count=%d", (long long) pControl, iCount);
}

/* LJOpenGLRenderer */

void FUNCTION(LJOpenGLRenderer, nativeOnSurfaceChanged)(JNIEnv *env, jobject self, jlong pControl)
{
	say(env, "nativeOnSurfaceChanged pControl=%lld", (long long) pControl);
}

void FUNCTION(LJOpenGLRenderer, nativeOnDraw)(JNIEnv *env, jobject self, jlong pControl)
{
	say(env, "nativeOnDraw pControl=%lld", (long long) pControl);
}

/* LJNativeOnGestureListener */

jboolean FUNCTION(LJNativeOnGestureListener, nativeOnDown)(JNIEnv *env, jobject self, jlong pControl, jobject e)
{
	char text[64];
	say(env, "nativeOnDown pControl=%lld %s", (long long) pControl, event(env, e, text));
	return JNI_FALSE;
}

void FUNCTION(LJNativeOnGestureListener, nativeOnShowPress)(JNIEnv *env, jobject self, jlong pControl, jobject e)
{
	char text[64];
	say(env, "nativeOnShowPress pControl=%lld %s", (long long) pControl, event(env, e, text));
}

jboolean FUNCTION(LJNativeOnGestureListener, nativeOnSingleTapUp)(JNIEnv *env, jobject self, jlong pControl, jobject e)
{
	char text[64];
	say(env, "nativeOnSingleTapUp pControl=%lld %s", (long long) pControl, event(env, e, text));
	return JNI_TRUE;
}

jboolean FUNCTION(LJNativeOnGestureListener, nativeOnScroll)(JNIEnv *env, jobject self, jlong pControl,
	jobject e1, jobject e2, jfloat distanceX, jfloat distanceY)
{
	char text1[64], text2[64];
	say(env, "nativeOnScroll pControl=%lld %s to %s distance=%g,%g", (long long) pControl,
		event(env, e1, text1), event(env, e2, text2), distanceX, distanceY);
	return JNI_FALSE;
}

void FUNCTION(LJNativeOnGestureListener, nativeOnLongPress)(JNIEnv *env, jobject self, jlong pControl, jobject e)
{
	char text[64];
	say(env, "nativeOnLongPress pControl=%lld %s", (long long) pControl, event(env, e, text));
}

jboolean FUNCTION(LJNativeOnGestureListener, nativeOnFling)(JNIEnv *env, jobject self, jlong pControl,
	jobject e1, jobject e2, jfloat velocityX, jfloat velocityY)
{
	char text1[64], text2[64];
	say(env, "nativeOnFling pControl=%lld %s to %s velocity=%g,%g", (long long) pControl,
		event(env, e1, text1), event(env, e2, text2), velocityX, velocityY);
	return JNI_TRUE;
}

/* LJNativeOnScaleGestureListener */

jboolean FUNCTION(LJNativeOnScaleGestureListener, nativeOnScaleBegin)(JNIEnv *env, jobject self, jlong pControl,
	jfloat focusX, jfloat focusY, jfloat scaleFactor)
{
	say(env, "nativeOnScaleBegin pControl=%lld focus=%g,%g scale=%g", (long long) pControl, focusX, focusY, scaleFactor);
	return JNI_TRUE;
}

jboolean FUNCTION(LJNativeOnScaleGestureListener, nativeOnScale)(JNIEnv *env, jobject self, jlong pControl,
	jfloat focusX, jfloat focusY, jfloat scaleFactor)
{
	say(env, "nativeOnScale pControl=%lld focus=%g,%g scale=%g", (long long) pControl, focusX, focusY, scaleFactor);
	return JNI_TRUE;
}

void FUNCTION(LJNativeOnScaleGestureListener, nativeOnScaleEnd)(JNIEnv *env, jobject self, jlong pControl,
	jfloat focusX, jfloat focusY, jfloat scaleFactor)
{
	say(env, "nativeOnScaleEnd pControl=%lld focus=%g,%g scale=%g", (long long) pControl, focusX, focusY, scaleFactor);
}
