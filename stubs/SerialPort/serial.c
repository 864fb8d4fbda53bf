/*
 * Stands in for the unit's serial port /dev/ttyUSB0 (ralmeLor.ComPort; -Dds.serialPort=<link> points the program at
 * it): a pseudo-terminal whose slave is linked at <link>, with one of two things on the port.
 * "loopback": the bare port; what is sent comes back while its RX and TX pins are connected, that is while the folder
 * named by GPIO_BOARD_DIR holds "rx-tx".
 * "octopus": the octopus test board. It answers each command byte with the byte, bit 7 set while the fan port's
 * overcurrent protection has tripped. Bits 5-6 choose the load (A, B, C, short circuit), bits 0-4 what it goes on:
 * 0 clears the board, 27 the fan port, 28 connects its drives to all ports, (gpio index + 1) * 2 a port's 5 V rail
 * and the next code its 12 V rail (ralmeLor.octopus.ToMask). A port's load is written to GPIO_BOARD_DIR/load<gpio
 * index> ("<5 V mA> <12 V mA>"), which the GPIO stand-in's current meter reads; a short circuit is its
 * fault<gpio index>. Loads draw 60, 400 and 850 mA; a cleared board draws nothing, its drives draw as a drive does.
 * Usage: serial loopback|octopus <link>
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define PORT_COUNT 10
#define CODE_CLEAR 0
#define CODE_FAN 27
#define CODE_ALL_PORTS 28
#define LOAD_SHORT_CIRCUIT 3

static const int load_ma[] = { 60, 400, 850 };
static int shorted = -1;

static const char *board_file(const char *name, int index)
{
    static char path[4096];
    const char *dir = getenv("GPIO_BOARD_DIR");
    snprintf(path, sizeof path, index < 0 ? "%s/%s" : "%s/%s%d", dir ? dir : ".", name, index);
    return path;
}

static void set_load(int index, int i5, int i12)
{
    char path[4096], written[4100];
    FILE *file;
    snprintf(path, sizeof path, "%s", board_file("load", index));
    snprintf(written, sizeof written, "%s.new", path);
    if (i5 < 0) {
        unlink(path);
    } else if ((file = fopen(written, "w")) != NULL) {
        fprintf(file, "%d %d\n", i5, i12);
        fclose(file);
        rename(written, path);
    }
}

/* A short circuit of the board's own on a port without one, taken off by set_all */
static void make_short(int index)
{
    const char *path = board_file("fault", index);
    if (access(path, F_OK) != 0) {
        close(open(path, O_CREAT | O_WRONLY, 0644));
        shorted = index;
    }
}

static void set_all(int ma)
{
    for (int i = 0; i < PORT_COUNT; i++)
        set_load(i, ma, ma);
    if (shorted >= 0)
        unlink(board_file("fault", shorted));
    shorted = -1;
}

static unsigned char octopus(unsigned char command)
{
    static int tripped;
    int code = command & 0x1F, load = (command >> 5) & 3, index = code / 2 - 1;
    if (code == CODE_CLEAR) {
        tripped = 0;
        set_all(0);
    } else if (code == CODE_FAN) {
        tripped |= load == LOAD_SHORT_CIRCUIT;
    } else if (code == CODE_ALL_PORTS) {
        set_all(-1);
    } else if (index >= 0 && index < PORT_COUNT) {
        set_all(0);
        if (load == LOAD_SHORT_CIRCUIT)
            make_short(index);
        else
            set_load(index, code & 1 ? 0 : load_ma[load], code & 1 ? load_ma[load] : 0);
    }
    return (command & 0x7F) | (tripped ? 0x80 : 0);
}

int main(int argc, char **argv)
{
    struct termios raw;
    unsigned char byte;
    int is_octopus = argc == 3 && strcmp(argv[1], "octopus") == 0;
    int master = posix_openpt(O_RDWR | O_NOCTTY);
    if (argc != 3 || master < 0 || grantpt(master) != 0 || unlockpt(master) != 0) {
        fprintf(stderr, "usage: %s loopback|octopus <link>\n", argv[0]);
        return 1;
    }
    int slave = open(ptsname(master), O_RDWR | O_NOCTTY);
    tcgetattr(slave, &raw);
    cfmakeraw(&raw);
    tcsetattr(slave, TCSANOW, &raw);
    unlink(argv[2]);
    if (symlink(ptsname(master), argv[2]) != 0) {
        perror(argv[2]);
        return 1;
    }
    if (is_octopus)
        set_all(0);
    while (read(master, &byte, 1) == 1) {
        if (is_octopus)
            byte = octopus(byte);
        else if (access(board_file("rx-tx", -1), F_OK) != 0)
            continue;
        write(master, &byte, 1);
    }
    return 0;
}
