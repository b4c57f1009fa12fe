/*
 * Stand-in for the hidapi JNI library (libhidapi-jni) with one AD102 caller-ID box on it
 * (USB id 0x04E8:0x6012, path "standin:ad102"). When the Java system property
 * hidapi.standin.call holds a number, the box, once opened, reports an idle line, a ring, the
 * number as an FSK (MDMF) caller id, and a second ring; without it the line stays idle. Each
 * report carries one line-voltage sample and comes every 5 ms. With hidapi.standin.model=AD101 the
 * box is an AD101 instead: 8-byte reports, each state report starting 0xAA with the state in byte 4
 * (09 idle, 07 ring, 08 ring off, 80 MDMF caller id whose length is byte 5 and whose data goes on
 * in the next reports): idle, a ring, the caller id, a second ring, then idle. Build:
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
static int ad101;
static int report;
static unsigned char mdmf[64];
static int mdmf_len;
static int mdmf_pos;

static jstring property(JNIEnv *env, const char *name) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    return (jstring) (*env)->CallStaticObjectMethod(env, sys,
            (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF(env, name));
}

/* MDMF message into m: 0x80, length, date/time parameter, number parameter, checksum; returns its size. */
static int build_mdmf(unsigned char *m) {
    int n = (int) strlen(number), len = 10 + 2 + n, i, sum = 0;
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
    return len + 3;
}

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
    jstring call = property(env, "hidapi.standin.call");
    jstring model = property(env, "hidapi.standin.model");
    number[0] = 0;
    ad101 = 0;
    report = 0;
    mdmf_len = mdmf_pos = 0;
    if (model) {
        const char *s = (*env)->GetStringUTFChars(env, model, NULL);
        ad101 = strcmp(s, "AD101") == 0;
        (*env)->ReleaseStringUTFChars(env, model, s);
    }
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

/* AD101 report: the state reports, and after the MDMF start the rest of the message 8 bytes a report. */
static jint ad101_read(JNIEnv *env, jbyteArray data) {
    unsigned char r[8] = {0xAA, 0, 0, 0, 0x09, 0, 0, 0};
    usleep(5000);
    if (mdmf_pos < mdmf_len) {
        memset(r, 0, 8);
        memcpy(r, mdmf + mdmf_pos, mdmf_len - mdmf_pos < 8 ? mdmf_len - mdmf_pos : 8);
        mdmf_pos += 8;
    } else if (number[0] && report < 12) {
        if ((report >= 3 && report < 6) || (report >= 8 && report < 11)) r[4] = 0x07;
        if (report == 6 || report == 11) r[4] = 0x08;
        if (report == 7) {
            mdmf_len = build_mdmf(mdmf);
            memcpy(r + 4, mdmf, 4);
            mdmf_pos = 4;
        }
        report++;
    }
    (*env)->SetByteArrayRegion(env, data, 0, 8, (jbyte *) r);
    return 8;
}

/* Report: 3, 4 + payload length, index, line 0, voltage (2 bytes), payload. */
JNIEXPORT jint JNICALL Java_com_codeminders_hidapi_HIDDevice_readTimeout(JNIEnv *env, jobject self, jbyteArray data, jint ms) {
    unsigned char r[64] = {3, 4};
    struct timespec now;
    if (ad101) return ad101_read(env, data);
    usleep(5000);
    clock_gettime(CLOCK_MONOTONIC, &now);
    long t = (now.tv_sec - opened.tv_sec) * 1000 + (now.tv_nsec - opened.tv_nsec) / 1000000;
    int ringing = number[0] && ((t >= 1000 && t < 1500) || (t >= 2500 && t < 3000));
    short v = ringing ? (sample++ % 2 ? 90 : -90) : 48;
    r[2] = (unsigned char) sample;
    r[4] = (unsigned char) (v >> 8);
    r[5] = (unsigned char) v;
    if (number[0] && t >= 1800 && !fsk_sent) {
        int len = build_mdmf(r + 8) - 3;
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
