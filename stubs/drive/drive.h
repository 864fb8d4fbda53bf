/* Stands in for an ATA disk drive: an image file answers the ATA commands sent to it (shared by the stand-ins of the
 * drive libraries). The task file is 12 bytes: the host writes features..command and the 48-bit "previous" bytes,
 * and reads back error (in place of features), count, LBA, device and status (in place of command). */
#ifndef DRIVE_H
#define DRIVE_H

#include <stddef.h>
#include <stdint.h>

enum { TF_FEATURE, TF_COUNT, TF_LBA_LOW, TF_LBA_MID, TF_LBA_HIGH, TF_DEVICE, TF_COMMAND,
       TF_FEATURE_EXP, TF_COUNT_EXP, TF_LBA_LOW_EXP, TF_LBA_MID_EXP, TF_LBA_HIGH_EXP, TF_SIZE };
#define TF_ERROR TF_FEATURE
#define TF_STATUS TF_COMMAND

struct drive;

/* Powers up a drive on the image file at path; NULL when the file cannot be opened. A file without write permission
 * is a write-protected drive: its writes fail. */
struct drive *drive_open(const char *path);
void drive_close(struct drive *drive);
/* Hardware reset: volatile SET MAX values are dropped. */
void drive_reset(struct drive *drive);
/* Runs the command in tf and leaves the drive's registers in it; data holds length bytes for the transfer.
 * Returns the number of bytes transferred. */
size_t drive_command(struct drive *drive, uint8_t tf[TF_SIZE], uint8_t *data, size_t length);

#endif
