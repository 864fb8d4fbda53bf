/* Stands in for an ATA disk drive: an image file answers IDENTIFY DEVICE, READ/WRITE DMA (EXT), READ/WRITE SECTORS (EXT),
 * READ VERIFY (EXT),
 * READ NATIVE MAX ADDRESS (EXT), SET MAX ADDRESS (EXT), FLUSH CACHE (EXT) and SMART (with the SCT temperature history
 * through the SMART logs E0h/E1h), any other command is aborted. An SCT long sector write (E0h, then the long sector
 * to E1h) marks the LBA uncorrectable: a read or verify ends there with UNC until the LBA is written again. */
#define _GNU_SOURCE
#include "drive.h"

#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define SECTOR 512
#define STATUS_OK 0x50
#define STATUS_ERR 0x51
#define ERROR_ABRT 0x04
#define ERROR_IDNF 0x10
#define ERROR_UNC 0x40
#define SMART_KEY 0xC24F
#define TEMPERATURE 40
#define HISTORY 128

enum { READ_ERRORS, REALLOCATED, POWER_ON_HOURS, POWER_CYCLES, LBAS_WRITTEN, LBAS_READ, ATTRIBUTES };

static const struct { uint8_t id, threshold; uint16_t flags; } attribute[ATTRIBUTES] = {
    {1, 6, 0x000F}, {5, 36, 0x0033}, {9, 0, 0x0032}, {12, 0, 0x0032}, {241, 0, 0x0032}, {242, 0, 0x0032}};

struct drive {
    int fd;
    pthread_mutex_t lock;
    uint64_t native_max, max, max_non_volatile;
    int native_max_read, smart_enabled, sct_table, sct_long_write;
    uint64_t sct_lba, *marked;
    size_t marks;
    char serial[21], firmware[9], model[41];
    time_t powered_on;
    uint64_t raw[ATTRIBUTES];
};

struct drive *drive_open(const char *path)
{
    struct stat st;
    if (stat(path, &st) || st.st_size < SECTOR)
        return NULL;
    int fd = open(path, st.st_mode & 0222 ? O_RDWR : O_RDONLY);
    if (fd < 0)
        return NULL;
    struct drive *d = calloc(1, sizeof *d);
    d->fd = fd;
    pthread_mutex_init(&d->lock, NULL);
    d->native_max = d->max = d->max_non_volatile = st.st_size / SECTOR - 1;
    d->smart_enabled = 1;
    snprintf(d->serial, sizeof d->serial, "IMG%017llX", (unsigned long long)st.st_ino);
    snprintf(d->firmware, sizeof d->firmware, "1.0");
    snprintf(d->model, sizeof d->model, "Image Drive %llu MB", (unsigned long long)(st.st_size >> 20));
    d->powered_on = time(NULL);
    d->raw[POWER_CYCLES] = 1;
    return d;
}

void drive_close(struct drive *d)
{
    close(d->fd);
    free(d->marked);
    pthread_mutex_destroy(&d->lock);
    free(d);
}

void drive_reset(struct drive *d)
{
    pthread_mutex_lock(&d->lock);
    d->max = d->max_non_volatile;
    d->native_max_read = 0;
    pthread_mutex_unlock(&d->lock);
}

static void put_word(uint8_t *data, int word, uint16_t value)
{
    data[word * 2] = value;
    data[word * 2 + 1] = value >> 8;
}

static void put_string(uint8_t *data, int word, int words, const char *text)
{
    size_t length = strlen(text);
    for (int i = 0; i < words * 2; i++)
        data[word * 2 + (i ^ 1)] = i < (int)length ? text[i] : ' ';
}

static void put_checksum(uint8_t *data)
{
    uint8_t sum = 0;
    for (int i = 0; i < SECTOR - 1; i++)
        sum += data[i];
    data[SECTOR - 1] = -sum;
}

static void identify(struct drive *d, uint8_t *data)
{
    uint64_t sectors = d->max + 1;
    uint32_t sectors28 = sectors > 0x0FFFFFFF ? 0x0FFFFFFF : sectors;
    uint32_t cylinders = sectors28 / (16 * 63) > 16383 ? 16383 : sectors28 / (16 * 63);

    memset(data, 0, SECTOR);
    put_word(data, 0, 0x0040);
    put_word(data, 1, cylinders);
    put_word(data, 3, 16);
    put_word(data, 6, 63);
    put_string(data, 10, 10, d->serial);
    put_string(data, 23, 4, d->firmware);
    put_string(data, 27, 20, d->model);
    put_word(data, 49, 0x0300);
    put_word(data, 53, 0x0007);
    put_word(data, 54, cylinders);
    put_word(data, 55, 16);
    put_word(data, 56, 63);
    put_word(data, 57, cylinders * 16 * 63);
    put_word(data, 58, cylinders * 16 * 63 >> 16);
    put_word(data, 60, sectors28);
    put_word(data, 61, sectors28 >> 16);
    put_word(data, 63, 0x0007);
    put_word(data, 64, 0x0003);
    for (int word = 65; word <= 68; word++)
        put_word(data, word, 120);
    put_word(data, 76, 0x0006);
    put_word(data, 80, 0x01F0);
    put_word(data, 82, 0x0421);
    put_word(data, 83, 0x7400);
    put_word(data, 84, 0x4000);
    put_word(data, 85, 0x0420 | d->smart_enabled);
    put_word(data, 86, 0x3400);
    put_word(data, 87, 0x4000);
    put_word(data, 88, 0x203F);
    for (int word = 100; word <= 103; word++)
        put_word(data, word, sectors >> (word - 100) * 16);
    put_word(data, 106, 0x4000);
    put_word(data, 206, 0x0023);
    data[510] = 0xA5;
    put_checksum(data);
}

/* the first LBA of lba..lba+count-1 marked uncorrectable, UINT64_MAX for none; a write clears the marks instead */
static uint64_t uncorrectable(struct drive *d, uint64_t lba, uint32_t count, int write)
{
    uint64_t first = UINT64_MAX;
    for (size_t i = 0; i < d->marks; i++)
        if (d->marked[i] >= lba && d->marked[i] < lba + count) {
            if (write)
                d->marked[i--] = d->marked[--d->marks];
            else if (d->marked[i] < first)
                first = d->marked[i];
        }
    return first;
}

static uint8_t transfer(struct drive *d, uint8_t command, uint64_t *lba, uint32_t count, uint8_t *data, size_t length,
                        size_t *transferred)
{
    int write = command == 0xCA || command == 0x35 || command == 0x30 || command == 0x34, verify = command == 0x40 || command == 0x42;
    size_t bytes = (size_t)count * SECTOR, done = 0;
    ssize_t n = 1;

    if (*lba + count > d->max + 1) {
        if (*lba <= d->max)
            *lba = d->max + 1;
        return ERROR_IDNF;
    }
    if (!verify && length < bytes)
        return ERROR_ABRT;
    uint64_t bad = uncorrectable(d, *lba, count, write);
    if (bad != UINT64_MAX)
        bytes = (bad - *lba) * SECTOR;
    uint8_t *buffer = verify ? malloc(bytes) : data;
    /* zeros written to a sparse image stay holes, so a drive of many gigabytes costs no disk space */
    if (write && bytes && buffer[0] == 0 && !memcmp(buffer, buffer + 1, bytes - 1)
        && fallocate(d->fd, FALLOC_FL_PUNCH_HOLE | FALLOC_FL_KEEP_SIZE, *lba * SECTOR, bytes) == 0)
        done = bytes;
    while (done < bytes && n > 0) {
        n = write ? pwrite(d->fd, buffer + done, bytes - done, *lba * SECTOR + done)
                  : pread(d->fd, buffer + done, bytes - done, *lba * SECTOR + done);
        if (n > 0)
            done += n;
    }
    if (verify)
        free(buffer);
    d->raw[write ? LBAS_WRITTEN : LBAS_READ] += done / SECTOR;
    if (done < bytes) {
        *lba += done / SECTOR;
        d->raw[READ_ERRORS] += !write;
        return write ? ERROR_ABRT : ERROR_UNC;
    }
    if (bad != UINT64_MAX) {
        *lba = bad;
        d->raw[READ_ERRORS]++;
        return ERROR_UNC;
    }
    if (!verify)
        *transferred = bytes;
    return 0;
}

/* SCT data table 2: a sample a minute since power-up, the drive at TEMPERATURE degrees C */
static void temperature_history(struct drive *d, uint8_t *data)
{
    uint64_t samples = (time(NULL) - d->powered_on) / 60 + 1;
    memset(data, 0, SECTOR);
    put_word(data, 0, 2);
    put_word(data, 1, 1);
    put_word(data, 2, 1);
    data[6] = 60, data[7] = 70;
    put_word(data, 15, HISTORY);
    put_word(data, 16, (samples - 1) % HISTORY);
    memset(data + 34, 0x80, HISTORY);
    memset(data + 34, TEMPERATURE, samples < HISTORY ? samples : HISTORY);
}

static uint8_t smart(struct drive *d, uint8_t feature, uint64_t lba, uint8_t *data, size_t length, size_t *transferred)
{
    if ((lba >> 8 & 0xFFFF) != SMART_KEY)
        return ERROR_ABRT;
    if (feature == 0xD8 || feature == 0xD9) {
        d->smart_enabled = feature == 0xD8;
        return 0;
    }
    if (!d->smart_enabled)
        return ERROR_ABRT;
    if (feature == 0xDA)
        return 0;
    if (length < SECTOR)
        return ERROR_ABRT;
    /* SMART WRITE LOG of an SCT command to E0h, then SMART READ LOG of its data table from E1h */
    if (feature == 0xD6 && (lba & 0xFF) == 0xE0) {
        d->sct_table = data[0] == 5 && data[2] == 1 ? data[4] : 0;
        d->sct_long_write = data[0] == 1 && data[2] == 2;
        d->sct_lba = 0;
        for (int b = 5; b >= 0; b--)
            d->sct_lba = d->sct_lba << 8 | data[4 + b];
        *transferred = SECTOR;
        return 0;
    }
    if (feature == 0xD6 && (lba & 0xFF) == 0xE1 && d->sct_long_write) {
        d->sct_long_write = 0;
        if (d->sct_lba > d->max)
            return ERROR_IDNF;
        if (uncorrectable(d, d->sct_lba, 1, 0) == UINT64_MAX) {
            d->marked = realloc(d->marked, (d->marks + 1) * sizeof *d->marked);
            d->marked[d->marks++] = d->sct_lba;
        }
        *transferred = length;
        return 0;
    }
    if (feature == 0xD5 && (lba & 0xFF) == 0xE1 && d->sct_table == 2) {
        temperature_history(d, data);
        *transferred = SECTOR;
        return 0;
    }
    if (feature != 0xD0 && feature != 0xD1)
        return ERROR_ABRT;

    d->raw[POWER_ON_HOURS] = (time(NULL) - d->powered_on) / 3600;
    memset(data, 0, SECTOR);
    data[0] = 0x10;
    for (int i = 0; i < ATTRIBUTES; i++) {
        uint8_t *entry = data + 2 + i * 12;
        entry[0] = attribute[i].id;
        if (feature == 0xD1) {
            entry[1] = attribute[i].threshold;
            continue;
        }
        entry[1] = attribute[i].flags;
        entry[2] = attribute[i].flags >> 8;
        entry[3] = entry[4] = 100;
        for (int b = 0; b < 6; b++)
            entry[5 + b] = d->raw[i] >> b * 8;
    }
    if (feature == 0xD0)
        data[368] = 0x03;
    put_checksum(data);
    *transferred = SECTOR;
    return 0;
}

size_t drive_command(struct drive *d, uint8_t tf[TF_SIZE], uint8_t *data, size_t length)
{
    uint8_t command = tf[TF_COMMAND], error = 0;
    int ext = command == 0x24 || command == 0x25 || command == 0x27 || command == 0x34 || command == 0x35 ||
              command == 0x37 || command == 0x42 || command == 0xEA;
    uint64_t lba = tf[TF_LBA_LOW] | tf[TF_LBA_MID] << 8 | (uint64_t)tf[TF_LBA_HIGH] << 16;
    uint32_t count = tf[TF_COUNT];
    size_t transferred = 0;

    if (ext) {
        lba |= (uint64_t)tf[TF_LBA_LOW_EXP] << 24 | (uint64_t)tf[TF_LBA_MID_EXP] << 32 |
               (uint64_t)tf[TF_LBA_HIGH_EXP] << 40;
        count = (count | tf[TF_COUNT_EXP] << 8) ? (count | tf[TF_COUNT_EXP] << 8) : 65536;
    } else {
        lba |= (uint64_t)(tf[TF_DEVICE] & 0x0F) << 24;
        count = count ? count : 256;
    }

    pthread_mutex_lock(&d->lock);
    int native_max_read = d->native_max_read;
    d->native_max_read = 0;
    switch (command) {
    case 0xEC:
        if (length < SECTOR)
            error = ERROR_ABRT;
        else {
            identify(d, data);
            transferred = SECTOR;
        }
        break;
    case 0xC8: case 0x25: case 0xCA: case 0x35: case 0x40: case 0x42: case 0x20: case 0x24: case 0x30: case 0x34:
        error = transfer(d, command, &lba, count, data, length, &transferred);
        break;
    case 0xF8: case 0x27:
        lba = ext || d->native_max <= 0x0FFFFFFF ? d->native_max : 0x0FFFFFFF;
        d->native_max_read = 1;
        break;
    case 0xF9: case 0x37:
        if (!native_max_read || (!ext && tf[TF_FEATURE]))
            error = ERROR_ABRT;
        else if (lba > d->native_max)
            error = ERROR_IDNF;
        else {
            d->max = lba;
            if (tf[TF_COUNT] & 1)
                d->max_non_volatile = lba;
        }
        break;
    case 0xE7: case 0xEA:
        if (fdatasync(d->fd))
            error = ERROR_ABRT;
        break;
    case 0xB0:
        error = smart(d, tf[TF_FEATURE], lba, data, length, &transferred);
        break;
    default:
        error = ERROR_ABRT;
    }
    pthread_mutex_unlock(&d->lock);

    tf[TF_LBA_LOW] = lba;
    tf[TF_LBA_MID] = lba >> 8;
    tf[TF_LBA_HIGH] = lba >> 16;
    if (ext) {
        tf[TF_LBA_LOW_EXP] = lba >> 24;
        tf[TF_LBA_MID_EXP] = lba >> 32;
        tf[TF_LBA_HIGH_EXP] = lba >> 40;
    } else
        tf[TF_DEVICE] = (tf[TF_DEVICE] & 0xF0) | (lba >> 24 & 0x0F);
    tf[TF_ERROR] = error;
    tf[TF_STATUS] = error ? STATUS_ERR : STATUS_OK;
    return transferred;
}
