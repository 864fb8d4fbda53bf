/* Stands in for the AHCI SATA host of the unit (library AHCI, class DalmeTix.AHCI.Native): the SATA ports 0-5 and the
 * IDE module's bridge on port 6. A port has an emulated drive (stubs/drive) on the image file named by the system
 * property ds.sata.port<N>, read at every call, so that naming another file swaps the drive; a port without it has no
 * drive. Commands complete at once, with the port's interrupts on or off. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "drive.h"

#define PORTS 7

static struct {
    char *path;
    struct drive *drive;
} port[PORTS];

static pthread_mutex_t ports_lock = PTHREAD_MUTEX_INITIALIZER;

static struct drive *port_drive(JNIEnv *env, jint index)
{
    char name[32];
    const char *path = NULL;

    if (index < 0 || index >= PORTS)
        return NULL;
    snprintf(name, sizeof name, "ds.sata.port%d", (int)index);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
    if (value)
        path = (*env)->GetStringUTFChars(env, value, NULL);

    pthread_mutex_lock(&ports_lock);
    if (!path != !port[index].path || (path && strcmp(path, port[index].path))) {
        if (port[index].drive)
            drive_close(port[index].drive);
        free(port[index].path);
        port[index].path = path ? strdup(path) : NULL;
        port[index].drive = path ? drive_open(path) : NULL;
    }
    pthread_mutex_unlock(&ports_lock);

    if (value)
        (*env)->ReleaseStringUTFChars(env, value, path);
    return port[index].drive;
}

JNIEXPORT jboolean JNICALL Java_DalmeTix_AHCI_Native_IsDeviceAttached(JNIEnv *env, jclass cls, jint index)
{
    return port_drive(env, index) != NULL;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_ExecuteCommand(JNIEnv *env, jclass cls, jint index,
                                                                jbyteArray registers, jbyteArray data, jint length,
                                                                jboolean write, jint timeout)
{
    struct drive *drive = port_drive(env, index);
    uint8_t tf[TF_SIZE];
    jsize size = data ? (*env)->GetArrayLength(env, data) : 0;

    if (!drive)
        return -1;
    if (length > size)
        length = size;
    (*env)->GetByteArrayRegion(env, registers, 0, TF_SIZE, (jbyte *)tf);
    jbyte *buffer = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    size_t transferred = drive_command(drive, tf, (uint8_t *)buffer, length);
    if (buffer)
        (*env)->ReleaseByteArrayElements(env, data, buffer, write ? JNI_ABORT : 0);
    (*env)->SetByteArrayRegion(env, registers, 0, TF_SIZE, (jbyte *)tf);
    return transferred;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_Reset(JNIEnv *env, jclass cls, jint index)
{
    struct drive *drive = port_drive(env, index);

    if (!drive)
        return -1;
    drive_reset(drive);
    return 0;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_SwitchInterrupts(JNIEnv *env, jclass cls, jint index, jboolean enabled)
{
}
