/*
 * Stands in for the unit's GPIO boards behind DalmeTix.GPIO.Native (library GPIO): the main board (port power and
 * power-fault lines, operation LEDs, write-protect switch, IP-reset button, IDE-module line, beeper, 2x16 HD44780
 * LCD, per-port current meter) and the IDE module (power, power fault and current meter of gpio index 8).
 * Lines keep what is set; the outside world sees and pokes the board through the folder named by GPIO_BOARD_DIR:
 * it reads "lcd" (the two visible rows) and "beep" (the last sound), and creates "write-protect", "ip-reset",
 * "ide-module" (the IDE module plugged in) or "fault<gpio index>" (a short circuit on that port) to press, plug or
 * short. Without GPIO_BOARD_DIR nothing is pressed, plugged or shorted and nothing is shown.
 * A powered port draws what is on it: a drive 500 mA on 5 V and 550 mA on 12 V, or while the folder holds
 * "load<gpio index>" ("<5 V mA> <12 V mA>", a test load, or nothing: "0 0") what that says; an unpowered port draws
 * nothing. The meter takes one sample per measure interval (in microseconds) of the selected port.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define LINE_COUNT 64
#define LINE_POWER 0
#define LINE_POWER_FAULT 16
#define LINE_WRITE_PROTECT 48
#define LINE_IP_RESET 49
#define LINE_IDE_MODULE 50
#define LCD_CLEAR 0x01
#define LCD_RETURN_HOME 0x02
#define LCD_SET_ADDRESS 0x80
#define LCD_COLUMNS 16
#define LCD_ROW_ADDRESS 0x40
#define LCD_ROW_LENGTH 0x28
#define MA_PER_RAW 1.25
#define I5_MA 500
#define I12_MA 550

struct board {
    jboolean lines[LINE_COUNT];
    int measure_index;
    int measure_interval_us;
    int measuring;
    long long measure_start_us;
    long long records_read;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct board boards[2];
static unsigned char ddram[LCD_ROW_ADDRESS + LCD_ROW_LENGTH] = { [0 ... LCD_ROW_ADDRESS + LCD_ROW_LENGTH - 1] = ' ' };
static int address_counter;

static int board_file(const char *name, char *path, size_t size)
{
    const char *dir = getenv("GPIO_BOARD_DIR");
    if (dir == NULL || *dir == 0)
        return 0;
    snprintf(path, size, "%s/%s", dir, name);
    return 1;
}

static int file_exists(const char *name)
{
    char path[4096];
    return board_file(name, path, sizeof path) && access(path, F_OK) == 0;
}

static void write_file(const char *name, const void *data, size_t size)
{
    char path[4096];
    FILE *file;
    if (!board_file(name, path, sizeof path) || (file = fopen(path, "wb")) == NULL)
        return;
    fwrite(data, 1, size, file);
    fclose(file);
}

static int ide_attached(void)
{
    return file_exists("ide-module");
}

static struct board *board_of(jboolean is_main)
{
    return is_main || ide_attached() ? &boards[is_main ? 1 : 0] : NULL;
}

static jboolean read_line(jboolean is_main, int line)
{
    char name[32];
    struct board *board = board_of(is_main);
    if (board == NULL || line < 0 || line >= LINE_COUNT)
        return JNI_FALSE;
    switch (line) {
    case LINE_WRITE_PROTECT:
        return file_exists("write-protect");
    case LINE_IP_RESET:
        return file_exists("ip-reset");
    case LINE_IDE_MODULE:
        return ide_attached();
    }
    if (line >= LINE_POWER_FAULT && line < LINE_POWER_FAULT + 16) {
        snprintf(name, sizeof name, "fault%d", line - LINE_POWER_FAULT);
        return board->lines[LINE_POWER + line - LINE_POWER_FAULT] && file_exists(name);
    }
    return board->lines[line];
}

static long long now_us(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

static void put_raw(jbyte *record, int ma)
{
    int raw = (int)(ma / MA_PER_RAW);
    record[0] = (jbyte)(raw >> 8);
    record[1] = (jbyte)raw;
}

static void show_lcd(void)
{
    char text[2 * (LCD_COLUMNS + 1)];
    memcpy(text, ddram, LCD_COLUMNS);
    text[LCD_COLUMNS] = '\n';
    memcpy(text + LCD_COLUMNS + 1, ddram + LCD_ROW_ADDRESS, LCD_COLUMNS);
    text[2 * LCD_COLUMNS + 1] = '\n';
    write_file("lcd", text, sizeof text);
}

JNIEXPORT jboolean JNICALL Java_DalmeTix_GPIO_Native_GetLine(JNIEnv *env, jclass cls, jboolean is_main, jint line)
{
    pthread_mutex_lock(&lock);
    jboolean value = read_line(is_main, line);
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT void JNICALL Java_DalmeTix_GPIO_Native_SetLine(JNIEnv *env, jclass cls, jboolean is_main, jint line,
        jboolean value)
{
    pthread_mutex_lock(&lock);
    struct board *board = board_of(is_main);
    if (board != NULL && line >= 0 && line < LINE_COUNT)
        board->lines[line] = value;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_DalmeTix_GPIO_Native_SelectMeasure(JNIEnv *env, jclass cls, jboolean is_main,
        jint gpio_index, jint interval_us)
{
    pthread_mutex_lock(&lock);
    struct board *board = board_of(is_main);
    if (board != NULL && interval_us > 0) {
        board->measure_index = gpio_index;
        board->measure_interval_us = interval_us;
    }
    pthread_mutex_unlock(&lock);
    return board != NULL && interval_us > 0;
}

JNIEXPORT jboolean JNICALL Java_DalmeTix_GPIO_Native_SwitchMeasure(JNIEnv *env, jclass cls, jboolean is_main,
        jboolean start)
{
    pthread_mutex_lock(&lock);
    struct board *board = board_of(is_main);
    if (board != NULL) {
        board->measuring = start && board->measure_interval_us > 0;
        board->measure_start_us = now_us();
        board->records_read = 0;
    }
    pthread_mutex_unlock(&lock);
    return board != NULL && (!start || board->measuring);
}

/* Fills the buffer with the records sampled since the last read: big-endian I5 raw, I12 raw (mA = raw * 1.25). */
JNIEXPORT jint JNICALL Java_DalmeTix_GPIO_Native_ReadMeasure(JNIEnv *env, jclass cls, jboolean is_main,
        jbyteArray buffer)
{
    int count = 0;
    pthread_mutex_lock(&lock);
    struct board *board = board_of(is_main);
    if (board == NULL || !board->measuring) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    long long due = (now_us() - board->measure_start_us) / board->measure_interval_us - board->records_read;
    int capacity = (*env)->GetArrayLength(env, buffer) / 4;
    count = due < capacity ? (int)due : capacity;
    int powered = board->lines[LINE_POWER + board->measure_index], i5 = I5_MA, i12 = I12_MA;
    char name[32], path[4096];
    FILE *load;
    snprintf(name, sizeof name, "load%d", board->measure_index);
    if (board_file(name, path, sizeof path) && (load = fopen(path, "r")) != NULL) {
        fscanf(load, "%d %d", &i5, &i12);
        fclose(load);
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    for (int i = 0; i < count; i++) {
        put_raw(bytes + 4 * i, powered ? i5 : 0);
        put_raw(bytes + 4 * i + 2, powered ? i12 : 0);
    }
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, 0);
    board->records_read += count;
    pthread_mutex_unlock(&lock);
    return count * 4;
}

/* HD44780 instructions: clear display, return home, set DDRAM address; the others change nothing that is shown. */
JNIEXPORT void JNICALL Java_DalmeTix_GPIO_Native_DisplayCommand(JNIEnv *env, jclass cls, jbyte command)
{
    unsigned char instruction = (unsigned char)command;
    pthread_mutex_lock(&lock);
    if (instruction == LCD_CLEAR)
        memset(ddram, ' ', sizeof ddram);
    if (instruction == LCD_CLEAR || instruction == LCD_RETURN_HOME)
        address_counter = 0;
    else if (instruction & LCD_SET_ADDRESS)
        address_counter = instruction & (LCD_SET_ADDRESS - 1);
    show_lcd();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_DalmeTix_GPIO_Native_DisplayData(JNIEnv *env, jclass cls, jbyteArray data)
{
    int length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < length; i++) {
        if (address_counter % LCD_ROW_ADDRESS < LCD_ROW_LENGTH && address_counter < (int)sizeof ddram)
            ddram[address_counter] = (unsigned char)bytes[i];
        address_counter++;
        if (address_counter == LCD_ROW_LENGTH)
            address_counter = LCD_ROW_ADDRESS;
        else if (address_counter >= LCD_ROW_ADDRESS + LCD_ROW_LENGTH)
            address_counter = 0;
    }
    show_lcd();
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_DalmeTix_GPIO_Native_Beep(JNIEnv *env, jclass cls, jbyteArray sound)
{
    int length = (*env)->GetArrayLength(env, sound);
    jbyte *bytes = (*env)->GetByteArrayElements(env, sound, NULL);
    pthread_mutex_lock(&lock);
    write_file("beep", bytes, length);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, sound, bytes, JNI_ABORT);
}
