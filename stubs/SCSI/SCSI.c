/* Stands in for the SCSI generic layer (SG_IO on /dev/sdX) behind DalmeTix.SCSI.Native (library SCSI). The device
 * file that OpenDevice is given is an image file: a SATA drive (stubs/drive) behind a SAT bridge that answers INQUIRY
 * (with the unit serial number page), READ CAPACITY(10)/(16), READ/WRITE(10)/(16), START STOP UNIT, UNMAP (the sectors
 * then read as zeros) and ATA PASS-THROUGH(12)/(16); a device whose name is listed in the system property
 * ds.scsi.flash (e.g. "sdc,sdd") is a USB flash stick without the ATA layer, which rejects ATA PASS-THROUGH. An image
 * without write permission is a write-protected medium: it cannot be opened for writing and refuses writes. A device
 * stays while the program runs, its handle is its index; commands complete at once. */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include "drive.h"

#define SECTOR 512
#define GOOD 0
#define CHECK_CONDITION 2
#define SENSE_LENGTH 32
#define MAX_TRANSFER 131072
#define UNMAP_CHUNK 2048

struct device {
    char *path;
    struct drive *drive;
    int flash, protected;
};

static struct device **devices;
static int device_count;
static pthread_mutex_t devices_lock = PTHREAD_MUTEX_INITIALIZER;

static int check_condition(uint8_t *sense, uint8_t key, uint8_t asc)
{
    sense[0] = 0x72;
    sense[1] = key;
    sense[2] = asc;
    return CHECK_CONDITION;
}

static uint64_t big_endian(const uint8_t *bytes, int length)
{
    uint64_t value = 0;
    for (int i = 0; i < length; i++)
        value = value << 8 | bytes[i];
    return value;
}

static void put_big_endian(uint8_t *bytes, int length, uint64_t value)
{
    for (int i = length - 1; i >= 0; i--, value >>= 8)
        bytes[i] = value;
}

static uint8_t ata(struct device *d, uint8_t command, uint64_t lba, uint32_t count, uint8_t *data, size_t length)
{
    uint8_t tf[TF_SIZE] = {[TF_COUNT] = count, [TF_LBA_LOW] = lba, [TF_LBA_MID] = lba >> 8, [TF_LBA_HIGH] = lba >> 16,
                           [TF_DEVICE] = 0x40, [TF_COMMAND] = command, [TF_COUNT_EXP] = count >> 8,
                           [TF_LBA_LOW_EXP] = lba >> 24, [TF_LBA_MID_EXP] = lba >> 32, [TF_LBA_HIGH_EXP] = lba >> 40};
    drive_command(d->drive, tf, data, length);
    return tf[TF_ERROR];
}

/* the ATA strings of IDENTIFY data hold their characters swapped in pairs */
static void identify_string(const uint8_t *identify, int word, int length, uint8_t *out)
{
    for (int i = 0; i < length; i++)
        out[i] = identify[word * 2 + (i ^ 1)];
}

static int inquiry(struct device *d, const uint8_t *cdb, uint8_t *data, size_t length, uint8_t *sense)
{
    uint8_t identify[SECTOR], reply[96] = {0};
    size_t size = sizeof reply;

    if (ata(d, 0xEC, 0, 1, identify, SECTOR))
        return check_condition(sense, 0x04, 0x44);
    if (cdb[1] & 1) {
        if (cdb[2] != 0x80)
            return check_condition(sense, 0x05, 0x24);
        reply[1] = 0x80;
        reply[3] = 20;
        identify_string(identify, 10, 20, reply + 4);
        size = 24;
    } else {
        reply[1] = d->flash ? 0x80 : 0;
        reply[2] = 6;
        reply[3] = 2;
        reply[4] = sizeof reply - 5;
        memcpy(reply + 8, "ATA     ", 8);
        identify_string(identify, 27, 16, reply + 16);
        identify_string(identify, 23, 4, reply + 32);
    }
    size = size < big_endian(cdb + 3, 2) ? size : big_endian(cdb + 3, 2);
    memcpy(data, reply, size < length ? size : length);
    return GOOD;
}

static int read_capacity(struct device *d, int long_form, uint8_t *data, size_t length, uint8_t *sense)
{
    uint8_t identify[SECTOR], reply[32] = {0};

    if (ata(d, 0xEC, 0, 1, identify, SECTOR))
        return check_condition(sense, 0x04, 0x44);
    uint64_t last = 0;
    for (int word = 103; word >= 100; word--)
        last = last << 16 | identify[word * 2] | identify[word * 2 + 1] << 8;
    last--;
    if (long_form) {
        put_big_endian(reply, 8, last);
        put_big_endian(reply + 8, 4, SECTOR);
    } else {
        put_big_endian(reply, 4, last > 0xFFFFFFFF ? 0xFFFFFFFF : last);
        put_big_endian(reply + 4, 4, SECTOR);
    }
    size_t size = long_form ? 32 : 8;
    memcpy(data, reply, size < length ? size : length);
    return GOOD;
}

static int read_write(struct device *d, int write, uint64_t lba, uint64_t count, uint8_t *data, size_t length,
                      uint8_t *sense)
{
    if (write && d->protected)
        return check_condition(sense, 0x07, 0x27);
    if (count * SECTOR > length)
        return check_condition(sense, 0x05, 0x24);
    for (uint64_t done = 0; done < count; done += 65536) {
        uint32_t n = count - done < 65536 ? count - done : 65536;
        uint8_t error = ata(d, write ? 0x35 : 0x25, lba + done, n, data + done * SECTOR, (size_t)n * SECTOR);
        if (error & 0x10)
            return check_condition(sense, 0x05, 0x21);
        if (error)
            return check_condition(sense, 0x03, write ? 0x0C : 0x11);
    }
    return GOOD;
}

/* UNMAP: the sectors of each block descriptor of the parameter list are written with zeros, which the drive keeps as
 * holes */
static int unmap(struct device *d, const uint8_t *data, size_t length, uint8_t *sense)
{
    size_t end = length < 8 ? 0 : 8 + big_endian(data + 2, 2);
    if (length < 8 || end > length)
        return check_condition(sense, 0x05, 0x26);
    uint8_t *zeros = calloc(UNMAP_CHUNK, SECTOR);
    int status = GOOD;
    for (size_t at = 8; at + 16 <= end && status == GOOD; at += 16) {
        uint64_t lba = big_endian(data + at, 8), count = big_endian(data + at + 8, 4);
        for (uint64_t done = 0; done < count && status == GOOD; done += UNMAP_CHUNK) {
            uint64_t n = count - done < UNMAP_CHUNK ? count - done : UNMAP_CHUNK;
            status = read_write(d, 1, lba + done, n, zeros, n * SECTOR, sense);
        }
    }
    free(zeros);
    return status;
}

/* SAT: the CDB's fields make the task file; the ATA Status Return descriptor gives the registers back when the
 * command asks for them (CK_COND) or fails */
static int pass_through(struct device *d, const uint8_t *cdb, uint8_t *data, size_t length, uint8_t *sense)
{
    uint8_t tf[TF_SIZE] = {0};
    int extend = 0;

    if (cdb[0] == 0xA1) {
        tf[TF_FEATURE] = cdb[3];
        tf[TF_COUNT] = cdb[4];
        tf[TF_LBA_LOW] = cdb[5];
        tf[TF_LBA_MID] = cdb[6];
        tf[TF_LBA_HIGH] = cdb[7];
        tf[TF_DEVICE] = cdb[8];
        tf[TF_COMMAND] = cdb[9];
    } else {
        static const int field[] = {TF_FEATURE_EXP, TF_FEATURE, TF_COUNT_EXP, TF_COUNT, TF_LBA_LOW_EXP, TF_LBA_LOW,
                                    TF_LBA_MID_EXP, TF_LBA_MID, TF_LBA_HIGH_EXP, TF_LBA_HIGH, TF_DEVICE, TF_COMMAND};
        extend = cdb[1] & 1;
        for (int i = 0; i < 12; i++)
            tf[field[i]] = cdb[3 + i];
    }
    drive_command(d->drive, tf, data, length);
    if (!tf[TF_ERROR] && !(cdb[2] & 0x20))
        return GOOD;
    check_condition(sense, tf[TF_ERROR] ? 0x0B : 0x01, 0x00);
    sense[3] = 0x1D;
    sense[7] = 14;
    uint8_t descriptor[14] = {0x09, 0x0C, extend, tf[TF_ERROR], tf[TF_COUNT_EXP], tf[TF_COUNT], tf[TF_LBA_LOW_EXP],
                              tf[TF_LBA_LOW], tf[TF_LBA_MID_EXP], tf[TF_LBA_MID], tf[TF_LBA_HIGH_EXP],
                              tf[TF_LBA_HIGH], tf[TF_DEVICE], tf[TF_STATUS]};
    memcpy(sense + 8, descriptor, sizeof descriptor);
    return CHECK_CONDITION;
}

/* one SG_IO command: the SCSI status, with the sense data in sense */
static int execute(struct device *d, const uint8_t *cdb, uint8_t *data, size_t length, uint8_t *sense)
{
    switch (cdb[0]) {
    case 0x12:
        return inquiry(d, cdb, data, length, sense);
    case 0x25:
        return read_capacity(d, 0, data, length, sense);
    case 0x9E:
        if ((cdb[1] & 0x1F) == 0x10)
            return read_capacity(d, 1, data, length, sense);
        break;
    case 0x28: case 0x2A:
        return read_write(d, cdb[0] == 0x2A, big_endian(cdb + 2, 4), big_endian(cdb + 7, 2), data, length, sense);
    case 0x88: case 0x8A:
        return read_write(d, cdb[0] == 0x8A, big_endian(cdb + 2, 8), big_endian(cdb + 10, 4), data, length, sense);
    case 0x1B:
        return GOOD;
    case 0x42:
        return unmap(d, data, length, sense);
    case 0xA1: case 0x85:
        if (!d->flash)
            return pass_through(d, cdb, data, length, sense);
        break;
    }
    return check_condition(sense, 0x05, 0x20);
}

static int listed(const char *list, const char *name)
{
    size_t length = strlen(name);
    for (const char *at = list; (at = strstr(at, name)); at += length)
        if ((at == list || at[-1] == ',') && (at[length] == ',' || !at[length]))
            return 1;
    return 0;
}

static int is_flash(JNIEnv *env, const char *path)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "ds.scsi.flash"));
    if (!value)
        return 0;
    const char *list = (*env)->GetStringUTFChars(env, value, NULL), *name = strrchr(path, '/');
    int flash = listed(list, name ? name + 1 : path);
    (*env)->ReleaseStringUTFChars(env, value, list);
    return flash;
}

static struct device *device(jint handle)
{
    pthread_mutex_lock(&devices_lock);
    struct device *d = handle >= 0 && handle < device_count ? devices[handle] : NULL;
    pthread_mutex_unlock(&devices_lock);
    return d;
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_OpenDevice(JNIEnv *env, jclass cls, jstring path, jboolean read,
                                                            jboolean write)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int handle = -1;

    if (!stat(name, &st) && !(write && !(st.st_mode & 0222))) {
        int flash = is_flash(env, name);
        pthread_mutex_lock(&devices_lock);
        for (handle = 0; handle < device_count && strcmp(devices[handle]->path, name); handle++)
            ;
        if (handle == device_count) {
            struct drive *drive = drive_open(name);
            if (drive) {
                devices = realloc(devices, (device_count + 1) * sizeof *devices);
                devices[device_count] = calloc(1, sizeof **devices);
                devices[device_count]->path = strdup(name);
                devices[device_count++]->drive = drive;
            } else
                handle = -1;
        }
        if (handle >= 0) {
            devices[handle]->flash = flash;
            devices[handle]->protected = !(st.st_mode & 0222);
        }
        pthread_mutex_unlock(&devices_lock);
    }
    (*env)->ReleaseStringUTFChars(env, path, name);
    return handle;
}

JNIEXPORT void JNICALL Java_DalmeTix_SCSI_Native_CloseDevice(JNIEnv *env, jclass cls, jint handle)
{
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_ExecuteCommand(JNIEnv *env, jclass cls, jint handle,
                                                                jbyteArray cdb, jobject data, jint length,
                                                                jboolean write, jbyteArray sense, jint timeout)
{
    struct device *d = device(handle);
    uint8_t command[16] = {0}, senseData[SENSE_LENGTH] = {0};

    if (!d)
        return -1;
    jsize size = (*env)->GetArrayLength(env, cdb);
    (*env)->GetByteArrayRegion(env, cdb, 0, size < 16 ? size : 16, (jbyte *)command);
    uint8_t *buffer = data ? (*env)->GetDirectBufferAddress(env, data) : NULL;
    if (data && length > (*env)->GetDirectBufferCapacity(env, data))
        length = (*env)->GetDirectBufferCapacity(env, data);
    int status = execute(d, command, buffer, buffer ? length : 0, senseData);
    (*env)->SetByteArrayRegion(env, sense, 0, SENSE_LENGTH, (jbyte *)senseData);
    return status;
}

/* READ DMA (EXT) or READ SECTORS (EXT) through ATA PASS-THROUGH(16), MAX_TRANSFER bytes a command;
 * 0 when done, else the ATA status (or -1 for a handle without a device) */
JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_ReadPassThrough(JNIEnv *env, jclass cls, jobject buffer, jint handle,
                                                                 jboolean lba48, jboolean dma, jlong lba, jint count,
                                                                 jint sector_size, jint timeout)
{
    struct device *d = device(handle);
    uint8_t *data = (*env)->GetDirectBufferAddress(env, buffer), sense[SENSE_LENGTH] = {0};
    int max = MAX_TRANSFER / sector_size;

    if (!d)
        return -1;
    if (!lba48 && max > 256)
        max = 256;
    for (int done = 0; done < count; done += max) {
        int n = count - done < max ? count - done : max;
        uint64_t at = lba + done;
        uint8_t cdb[16] = {0x85, (dma ? 6 : 4) << 1 | lba48, 0x0E, 0, 0, n >> 8, n, at >> 24, at, at >> 32, at >> 8,
                           at >> 40, at >> 16, 0x40 | (lba48 ? 0 : at >> 24 & 0x0F),
                           lba48 ? (dma ? 0x25 : 0x24) : (dma ? 0xC8 : 0x20)};
        int status = execute(d, cdb, data + (size_t)done * sector_size, (size_t)n * sector_size, sense);
        if (status)
            return sense[21] ? sense[21] : status;
    }
    return 0;
}
