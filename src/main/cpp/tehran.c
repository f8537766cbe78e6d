/*
 * VpnActivity.startV2ray(): starts V2Ray on the first connection request's config, the way
 * MainActivity.onStartConnectionRequest does:
 * V2rayController.StartV2ray(getApplicationContext(), getString(R.string.app_name),
 *         connectionRequests.get(0).getServer().getOvpnFileBody(), BlockedPackageNamesHelper.getBlockedPackageNames(this));
 */
#include <jni.h>

static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    return m ? (*env)->CallObjectMethod(env, obj, m) : NULL;
}

JNIEXPORT void JNICALL Java_vpn_secure_tehran_Activity_VpnActivity_startV2ray(JNIEnv *env, jobject activity) {
    jclass activityClass = (*env)->GetObjectClass(env, activity);
    jobject context = call_object(env, activity, "getApplicationContext", "()Landroid/content/Context;");
    if ((*env)->ExceptionCheck(env)) return;

    jclass stringIds = (*env)->FindClass(env, "vpn/secure/tehran/R$string");
    if (stringIds == NULL) return;
    jint appName = (*env)->GetStaticIntField(env, stringIds,
            (*env)->GetStaticFieldID(env, stringIds, "app_name", "I"));
    jmethodID getString = (*env)->GetMethodID(env, activityClass, "getString", "(I)Ljava/lang/String;");
    jobject remark = (*env)->CallObjectMethod(env, activity, getString, appName);
    if ((*env)->ExceptionCheck(env)) return;

    jfieldID requestsField = (*env)->GetFieldID(env, activityClass, "connectionRequests", "Ljava/util/ArrayList;");
    if (requestsField == NULL) return;
    jobject requests = (*env)->GetObjectField(env, activity, requestsField);
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, requests), "get", "(I)Ljava/lang/Object;");
    jobject request = (*env)->CallObjectMethod(env, requests, get, 0);
    if ((*env)->ExceptionCheck(env)) return;
    jobject server = call_object(env, request, "getServer", "()Lvpn/secure/tehran/Model/Server;");
    if ((*env)->ExceptionCheck(env)) return;
    jobject config = call_object(env, server, "getOvpnFileBody", "()Ljava/lang/String;");
    if ((*env)->ExceptionCheck(env)) return;

    jclass blocked = (*env)->FindClass(env, "vpn/secure/tehran/Saver/BlockedPackageNamesHelper");
    if (blocked == NULL) return;
    jmethodID getBlocked = (*env)->GetStaticMethodID(env, blocked, "getBlockedPackageNames", "(Landroid/content/Context;)Ljava/util/ArrayList;");
    if (getBlocked == NULL) return;
    jobject blockedApps = (*env)->CallStaticObjectMethod(env, blocked, getBlocked, activity);
    if ((*env)->ExceptionCheck(env)) return;

    jclass controller = (*env)->FindClass(env, "dev/dev7/lib/v2ray/V2rayController");
    if (controller == NULL) return;
    jmethodID start = (*env)->GetStaticMethodID(env, controller, "StartV2ray",
            "(Landroid/content/Context;Ljava/lang/String;Ljava/lang/String;Ljava/util/ArrayList;)V");
    if (start == NULL) return;
    (*env)->CallStaticVoidMethod(env, controller, start, context, remark, config, blockedApps);
}
