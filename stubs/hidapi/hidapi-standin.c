/*
 * Stand-in for the hidapi JNI library (libhidapi-jni) with one AD102 caller-ID box on it
 * (USB id 0x04E8:0x6012, path "standin:ad102"). When the Java system property
 * hidapi.standin.call holds a number, the box, once opened, reports an idle line, a ring, the
 * number as an FSK (MDMF) caller id, and a second ring; without it the line stays idle. Each
 * report carries one line-voltage sample and comes every 5 ms. Build:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libhidapi-jni-64.so hidapi-standin.c
 * and put it at native/linux/libhidapi-jni-64.so in a directory placed before the hidapi jar on
 * the class path (ClassPathLibraryLoader loads it from there), or System.load it.
 */
#include <jni.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static struct timespec opened;
static char number[32];
static int fsk_sent;
static int sample;

static void set_string(JNIEnv *env, jclass cls, jobject o, const char *field, const char *value) {
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, value));
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDManager_init(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDManager_release(JNIEnv *env, jobject self) {
}

JNIEXPORT jobjectArray JNICALL Java_com_codeminders_hidapi_HIDManager_listDevices(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, "com/codeminders/hidapi/HIDDeviceInfo");
    jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    set_string(env, cls, info, "path", "standin:ad102");
    set_string(env, cls, info, "product_string", "AD102 stand-in");
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "vendor_id", "I"), 0x04E8);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "product_id", "I"), 0x6012);
    return (*env)->NewObjectArray(env, 1, cls, info);
}

JNIEXPORT jobject JNICALL Java_com_codeminders_hidapi_HIDDeviceInfo_open(JNIEnv *env, jobject self) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jstring call = (jstring) (*env)->CallStaticObjectMethod(env, sys,
            (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF(env, "hidapi.standin.call"));
    number[0] = 0;
    if (call) {
        const char *s = (*env)->GetStringUTFChars(env, call, NULL);
        strncpy(number, s, sizeof number - 1);
        (*env)->ReleaseStringUTFChars(env, call, s);
    }
    clock_gettime(CLOCK_MONOTONIC, &opened);
    fsk_sent = 0;
    jclass dev = (*env)->FindClass(env, "com/codeminders/hidapi/HIDDevice");
    return (*env)->NewObject(env, dev, (*env)->GetMethodID(env, dev, "<init>", "(J)V"), (jlong) 1);
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDDevice_close(JNIEnv *env, jobject self) {
}

JNIEXPORT jint JNICALL Java_com_codeminders_hidapi_HIDDevice_write(JNIEnv *env, jobject self, jbyteArray data) {
    return (*env)->GetArrayLength(env, data);
}

/* Report: 3, 4 + payload length, index, line 0, voltage (2 bytes), payload. */
JNIEXPORT jint JNICALL Java_com_codeminders_hidapi_HIDDevice_readTimeout(JNIEnv *env, jobject self, jbyteArray data, jint ms) {
    unsigned char r[64] = {3, 4};
    struct timespec now;
    usleep(5000);
    clock_gettime(CLOCK_MONOTONIC, &now);
    long t = (now.tv_sec - opened.tv_sec) * 1000 + (now.tv_nsec - opened.tv_nsec) / 1000000;
    int ringing = number[0] && ((t >= 1000 && t < 1500) || (t >= 2500 && t < 3000));
    short v = ringing ? (sample++ % 2 ? 90 : -90) : 48;
    r[2] = (unsigned char) sample;
    r[4] = (unsigned char) (v >> 8);
    r[5] = (unsigned char) v;
    if (number[0] && t >= 1800 && !fsk_sent) {
        /* MDMF: 0x80, length, date/time parameter, number parameter, checksum */
        int n = (int) strlen(number), len = 10 + 2 + n, i, sum = 0;
        unsigned char *m = r + 8;
        m[0] = 0x80;
        m[1] = (unsigned char) len;
        m[2] = 0x01;
        m[3] = 8;
        memcpy(m + 4, "12171200", 8);
        m[12] = 0x02;
        m[13] = (unsigned char) n;
        memcpy(m + 14, number, n);
        for (i = 0; i < len + 2; i++) sum += m[i];
        m[len + 2] = (unsigned char) (-sum);
        r[6] = 0x31;
        r[7] = (unsigned char) (len + 3);
        r[1] = (unsigned char) (4 + 2 + len + 3);
        fsk_sent = 1;
    }
    (*env)->SetByteArrayRegion(env, data, 0, 64, (jbyte *) r);
    return 64;
}

JNIEXPORT jint JNICALL Java_com_codeminders_hidapi_HIDDevice_read(JNIEnv *env, jobject self, jbyteArray data) {
    return Java_com_codeminders_hidapi_HIDDevice_readTimeout(env, self, data, -1);
}
