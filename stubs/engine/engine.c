/*
 * Stand-in for the game's native engine (cocos2d-x and the game logic, libgame), which is the
 * host of this project and not part of it. Queries answer plainly (every feature enabled); every
 * other call is recorded in org.cocos2dx.lib.Cocos2dxActivity.engineCalls. Like the engine,
 * nativeAdViewWillShow ends its move by calling AdsController.actionEnd(), and nativeExitGame
 * ends the game in the activity's onTerminteProcess().
 */
#include <jni.h>
#include <stdio.h>

#define ENGINE "org/cocos2dx/lib/Cocos2dxActivity"

static void callStatic(JNIEnv *env, const char *cls, const char *name, const char *sig, jstring arg)
{
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (arg != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, arg);
    else
        (*env)->CallStaticVoidMethod(env, c, m);
}

static void record(JNIEnv *env, const char *call)
{
    callStatic(env, ENGINE, "engineCall", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, call));
}

static void recordText(JNIEnv *env, const char *fmt, jstring text, int value)
{
    char buf[512];
    const char *s = text ? (*env)->GetStringUTFChars(env, text, NULL) : "null";
    snprintf(buf, sizeof buf, fmt, s, value);
    if (text)
        (*env)->ReleaseStringUTFChars(env, text, s);
    record(env, buf);
}

static void recordInts(JNIEnv *env, const char *fmt, int a, int b)
{
    char buf[256];
    snprintf(buf, sizeof buf, fmt, a, b);
    record(env, buf);
}

#define ENABLED(cls) \
    JNIEXPORT jboolean JNICALL Java_##cls##_nativeEnabled(JNIEnv *env, jclass c) { return JNI_TRUE; }

ENABLED(org_cocos2dx_lib_DataStat)
ENABLED(org_cocos2dx_lib_AutoUpdater)
ENABLED(org_cocos2dx_lib_FlurryAPIWrapper)
ENABLED(org_cocos2dx_lib_GameCenterWrapper)
ENABLED(org_cocos2dx_lib_TapjoyWrapper)
ENABLED(org_cocos2dx_ShareKit_SHKSharer)

JNIEXPORT jboolean JNICALL Java_org_cocos2dx_lib_AdsController_nativeIsSupportAds(JNIEnv *env, jclass c)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_AdsController_nativeSetAdsConfig(JNIEnv *env, jclass c, jint interval, jint duration)
{
    recordInts(env, "AdsController.nativeSetAdsConfig(%d,%d)", interval, duration);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_AdsController_nativeAdViewWillShow(JNIEnv *env, jclass c)
{
    record(env, "AdsController.nativeAdViewWillShow()");
    callStatic(env, "org/cocos2dx/lib/AdsController", "actionEnd", "()V", NULL);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_AdsController_nativeAdViewWillHide(JNIEnv *env, jclass c)
{
    record(env, "AdsController.nativeAdViewWillHide()");
}

JNIEXPORT jboolean JNICALL Java_org_cocos2dx_lib_DisplayWrapper_nativeIsTablet(JNIEnv *env, jclass c)
{
    jclass engine = (*env)->FindClass(env, ENGINE);
    return (*env)->GetStaticBooleanField(env, engine, (*env)->GetStaticFieldID(env, engine, "engineTablet", "Z"));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_AlertViewWrapper_nativeClickedButtonAtIndex(JNIEnv *env, jclass c, jint serial, jint index)
{
    recordInts(env, "AlertViewWrapper.nativeClickedButtonAtIndex(%d,%d)", serial, index);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_JalvaTiaWrapper_nativeGetTapPoints(JNIEnv *env, jclass c, jstring currency, jint total)
{
    recordText(env, "JalvaTiaWrapper.nativeGetTapPoints(%s,%d)", currency, total);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_JalvaTiaWrapper_nativeEarnTapPoints(JNIEnv *env, jclass c, jint total)
{
    recordInts(env, "JalvaTiaWrapper.nativeEarnTapPoints(%d)", total, 0);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_TapjoyWrapper_nativeEarnedTapPoints(JNIEnv *env, jclass c, jint amount)
{
    recordInts(env, "TapjoyWrapper.nativeEarnedTapPoints(%d)", amount, 0);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_TapjoyWrapper_nativeGetUpdatePoints(JNIEnv *env, jclass c, jstring currency, jint total)
{
    recordText(env, "TapjoyWrapper.nativeGetUpdatePoints(%s,%d)", currency, total);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_FishGame_FishingJoyWrapper_nativeExitGame(JNIEnv *env, jclass c)
{
    record(env, "FishingJoyWrapper.nativeExitGame()");
    callStatic(env, ENGINE, "terminateProcess", "()V", NULL);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_FishGame_FishingJoyWrapper_nativeSetBackgroundMusicVolume(JNIEnv *env, jclass c, jfloat volume)
{
    char buf[128];
    snprintf(buf, sizeof buf, "FishingJoyWrapper.nativeSetBackgroundMusicVolume(%.2f)", volume);
    record(env, buf);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_FishGame_RedeemWrapper_nativeRedeemSuccess(JNIEnv *env, jclass c, jint money)
{
    recordInts(env, "RedeemWrapper.nativeRedeemSuccess(%d)", money, 0);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_FishGame_RedeemWrapper_nativeRedeemFailed(JNIEnv *env, jclass c)
{
    record(env, "RedeemWrapper.nativeRedeemFailed()");
}
