/*
 * Stand-in for the native CheckSerial library, the Windows device reader that
 * com.zennobex.client.spcrypt.NativeCheckSerial loads on x86. It is not that library:
 * it hands the object what Linux shows of the machine under /sys/class/dmi/id, through
 * the object's own setters: product_serial as the serial number, board_name as the
 * model number and the first 8 hex digits of product_uuid as the computer ID. Where
 * nothing can be read the serial stays empty and the ID is 600000000, the values that
 * the class treats as missing.
 *
 * Build (as .ci/run does):
 * gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o stubs/libCheckSerial.so stubs/CheckSerial.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void readDmi(const char *name, char *buf, size_t size)
{
    char path[128];
    FILE *f;

    buf[0] = '\0';
    snprintf(path, sizeof path, "/sys/class/dmi/id/%s", name);
    f = fopen(path, "r");
    if (f == NULL)
        return;
    if (fgets(buf, (int) size, f) == NULL)
        buf[0] = '\0';
    fclose(f);
    buf[strcspn(buf, "\r\n")] = '\0';
}

static void setString(JNIEnv *env, jobject obj, const char *setter, const char *value)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, setter, "(Ljava/lang/String;)V");

    (*env)->CallVoidMethod(env, obj, m, (*env)->NewStringUTF(env, value));
}

JNIEXPORT void JNICALL Java_com_zennobex_client_spcrypt_NativeCheckSerial_checkSerial(JNIEnv *env, jobject obj)
{
    char serial[256], model[256], uuid[256];
    jlong id = 600000000;
    jclass cls = (*env)->GetObjectClass(env, obj);

    readDmi("product_serial", serial, sizeof serial);
    readDmi("board_name", model, sizeof model);
    readDmi("product_uuid", uuid, sizeof uuid);
    if (strlen(uuid) >= 8) {
        uuid[8] = '\0';
        id = (jlong) strtoll(uuid, NULL, 16);
    }

    setString(env, obj, "setSerialNumber", serial);
    setString(env, obj, "setModelNumber", model);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, "setComputerID", "(J)V"), id);
}
