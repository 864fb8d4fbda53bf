/* Stands in for libNVMe, the unit's NVMe library behind drives/nvme/Native.kt: one NVMe controller with one namespace
 * (NSID 1) on the image file named by the system property ds.nvme (or else the environment variable DS_NVME), whichever
 * device node is opened; no device node is ever touched. A handle is a descriptor of the image file. The Identify data
 * are made from the file: 512-byte LBAs, the size from its length, the serial from its inode, the model from its size,
 * VID 0x8086 as QEMU's emulated controller had, MDTS 5 (128 KiB with the 4 KiB pages of CAP.MPSMIN). Read, write, flush,
 * controller reset, the SMART / health log (its counters kept from the first open of the file until another file is
 * named), and the controller registers (CAP, VS) in place of the mapped BAR0. */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define LBA_SIZE 512
#define LBA_DATA_SIZE_POWER 9
#define IDENTIFY_SIZE 4096
#define LOG_SIZE 512
#define VID 0x8086
#define MDTS 5
#define NSID 1
#define ADMIN_GET_LOG_PAGE 0x02
#define LOG_SMART_HEALTH 0x02
#define IO_WRITE 0x01
#define IO_READ 0x02
#define CONTROL_FUA (1 << 14)
#define STATUS_INVALID_OPCODE 0x01
#define STATUS_INVALID_FIELD 0x02
#define STATUS_INVALID_NAMESPACE 0x0B
#define STATUS_LBA_OUT_OF_RANGE 0x80
#define KELVIN_40C 313

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char image[4096];
static struct {
    uint64_t units_read, units_written, read_commands, write_commands, busy_ns;
    time_t powered_on;
} health;

static uint8_t registers[4096];

static const char *image_path(JNIEnv *env, char *path, size_t size)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "ds.nvme"));
    const char *name = value ? (*env)->GetStringUTFChars(env, value, NULL) : getenv("DS_NVME");
    if (!name)
        return NULL;
    snprintf(path, size, "%s", name);
    if (value)
        (*env)->ReleaseStringUTFChars(env, value, name);
    return path;
}

static uint64_t lba_count(int fd)
{
    struct stat st;
    return fstat(fd, &st) ? 0 : (uint64_t)st.st_size / LBA_SIZE;
}

static void put_le(uint8_t *p, uint64_t value, int bytes)
{
    for (int i = 0; i < bytes; i++)
        p[i] = value >> (8 * i);
}

static void put_text(uint8_t *p, const char *text, int length)
{
    memset(p, ' ', length);
    memcpy(p, text, strnlen(text, length));
}

static uint8_t *buffer_of(JNIEnv *env, jobject buffer, jlong length)
{
    if (!buffer || (*env)->GetDirectBufferCapacity(env, buffer) < length)
        return NULL;
    return (*env)->GetDirectBufferAddress(env, buffer);
}

JNIEXPORT jint JNICALL Java_drives_nvme_Native_OpenDevice(JNIEnv *env, jobject self, jstring device, jboolean read,
                                                          jboolean write)
{
    char path[sizeof image];
    if (!image_path(env, path, sizeof path))
        return -1;
    int fd = open(path, read && write ? O_RDWR : write ? O_WRONLY : O_RDONLY);
    if (fd < 0)
        return -1;
    pthread_mutex_lock(&lock);
    if (strcmp(path, image)) {
        strcpy(image, path);
        memset(&health, 0, sizeof health);
        health.powered_on = time(NULL);
    }
    pthread_mutex_unlock(&lock);
    return fd;
}

JNIEXPORT void JNICALL Java_drives_nvme_Native_CloseDevice(JNIEnv *env, jobject self, jint handle)
{
    close(handle);
}

JNIEXPORT jint JNICALL Java_drives_nvme_Native_GetDeviceNamespaceId(JNIEnv *env, jobject self, jint handle)
{
    return fcntl(handle, F_GETFD) < 0 ? -1 : NSID;
}

JNIEXPORT jint JNICALL Java_drives_nvme_Native_ResetController(JNIEnv *env, jobject self, jint handle)
{
    return fcntl(handle, F_GETFD) < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_drives_nvme_Native_IdentifyCommand(JNIEnv *env, jobject self, jint handle, jint nsid,
                                                               jbyte cns, jobject buffer)
{
    uint8_t *data = buffer_of(env, buffer, IDENTIFY_SIZE);
    struct stat st;
    char text[41];
    if (!data || fstat(handle, &st))
        return -1;
    memset(data, 0, IDENTIFY_SIZE);
    if (cns == 0x01) {
        put_le(data, VID, 2);
        put_le(data + 2, VID, 2);
        snprintf(text, sizeof text, "IMG%017llX", (unsigned long long)st.st_ino);
        put_text(data + 4, text, 20);
        snprintf(text, sizeof text, "Image NVMe %llu MB", (unsigned long long)(st.st_size >> 20));
        put_text(data + 24, text, 40);
        put_text(data + 64, "1.0", 8);
        data[77] = MDTS;
        put_le(data + 516, 1, 4);
        return 0;
    }
    if (cns != 0x00)
        return STATUS_INVALID_FIELD;
    if (nsid != NSID)
        return STATUS_INVALID_NAMESPACE;
    for (int i = 0; i < 3; i++)
        put_le(data + 8 * i, st.st_size / LBA_SIZE, 8);
    put_le(data + 128, LBA_DATA_SIZE_POWER << 16, 4);
    return 0;
}

static int smart_log(int fd, uint8_t *data, jlong length)
{
    uint8_t log[LOG_SIZE] = {0};
    if (fcntl(fd, F_GETFD) < 0)
        return -1;
    pthread_mutex_lock(&lock);
    put_le(log + 1, KELVIN_40C, 2);
    log[3] = 100;
    log[4] = 10;
    /* data units are thousands of 512-byte units, rounded up */
    put_le(log + 32, (health.units_read + 999) / 1000, 8);
    put_le(log + 48, (health.units_written + 999) / 1000, 8);
    put_le(log + 64, health.read_commands, 8);
    put_le(log + 80, health.write_commands, 8);
    put_le(log + 96, health.busy_ns / 60000000000ull, 8);
    put_le(log + 112, 1, 8);
    put_le(log + 128, (time(NULL) - health.powered_on) / 3600, 8);
    put_le(log + 200, KELVIN_40C, 2);
    pthread_mutex_unlock(&lock);
    memcpy(data, log, length < LOG_SIZE ? length : LOG_SIZE);
    return 0;
}

JNIEXPORT jint JNICALL Java_drives_nvme_Native_ExecuteAdminCommand(JNIEnv *env, jobject self, jint handle, jbyte opcode,
                                                                   jlong nsid, jlong length, jlong dw10, jlong dw11,
                                                                   jobject buffer)
{
    uint8_t *data = buffer_of(env, buffer, length);
    if (!data)
        return -1;
    if ((uint8_t)opcode != ADMIN_GET_LOG_PAGE)
        return STATUS_INVALID_OPCODE;
    if ((dw10 & 0xFF) != LOG_SMART_HEALTH)
        return STATUS_INVALID_FIELD;
    /* NUMDL: the dwords to transfer, 0-based */
    jlong dwords = ((dw10 >> 16) & 0xFFF) + 1;
    return smart_log(handle, data, dwords * 4 < length ? dwords * 4 : length);
}

JNIEXPORT jint JNICALL Java_drives_nvme_Native_ReadControllerSmart(JNIEnv *env, jobject self, jint handle, jobject buffer)
{
    uint8_t *data = buffer_of(env, buffer, LOG_SIZE);
    return data ? smart_log(handle, data, LOG_SIZE) : -1;
}

/* the count is the number of LBAs (the library sends it 0-based on the wire) */
JNIEXPORT jint JNICALL Java_drives_nvme_Native_ExecuteIoCommand(JNIEnv *env, jobject self, jint handle, jobject buffer,
                                                                jobject metadata, jbyte opcode, jlong lba, jshort count,
                                                                jshort control, jint dsm, jint ref_tag,
                                                                jshort app_tag_mask, jshort app_tag)
{
    uint64_t lbas = (uint16_t)count;
    size_t length = lbas * LBA_SIZE;
    uint8_t *data = buffer_of(env, buffer, length);
    struct timespec start, end;
    ssize_t done;
    if (!data)
        return -1;
    if (opcode != IO_READ && opcode != IO_WRITE)
        return STATUS_INVALID_OPCODE;
    if (lba < 0 || lba + lbas > lba_count(handle))
        return STATUS_LBA_OUT_OF_RANGE;
    clock_gettime(CLOCK_MONOTONIC, &start);
    if (opcode == IO_READ)
        done = pread(handle, data, length, lba * LBA_SIZE);
    else
        done = pwrite(handle, data, length, lba * LBA_SIZE);
    if (done != (ssize_t)length || (opcode == IO_WRITE && (control & CONTROL_FUA) && fdatasync(handle)))
        return -1;
    clock_gettime(CLOCK_MONOTONIC, &end);
    pthread_mutex_lock(&lock);
    if (opcode == IO_READ) {
        health.units_read += lbas;
        health.read_commands++;
    } else {
        health.units_written += lbas;
        health.write_commands++;
    }
    health.busy_ns += (end.tv_sec - start.tv_sec) * 1000000000ull + end.tv_nsec - start.tv_nsec;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_drives_nvme_Native_NvmeFlush(JNIEnv *env, jobject self, jint handle, jint nsid)
{
    if (nsid != NSID)
        return STATUS_INVALID_NAMESPACE;
    return fdatasync(handle) ? -1 : 0;
}

/* CAP: MQES 1023, contiguous queues, 10 s timeout, the NVM command set, MPSMIN = MPSMAX = 4 KiB; VS 1.4 */
JNIEXPORT jobject JNICALL Java_drives_nvme_Native_MapRegistersBuffer(JNIEnv *env, jobject self, jlong address)
{
    put_le(registers, 1023 | 1ull << 16 | 20ull << 24 | 1ull << 37, 8);
    put_le(registers + 8, 0x00010400, 4);
    return (*env)->NewDirectByteBuffer(env, registers, sizeof registers);
}
