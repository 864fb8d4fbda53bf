/*
 * Tests port 0 of SourceSataController against a plain file image named by the ds.sata.port0
 * system property: detection, sector reads and writes, and the set-max-address commands. Each test
 * writes a zero-filled image into a temporary folder and names it in the property. DetachDrives
 * clears the property afterwards, so the port reads as empty again.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.ATADiskHelper;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IOMode;

import Common.Enums.DiskResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class AHCIChannelTest
{
    @TempDir
    Path __Folder;

    /**
     * The port is created before any image is named, and the first test expects it to find an
     * image attached later, when IdentifyDevice is called.
     */
    private final ATAChannel __Port0 = new SourceSataController().Channels().get(0);

    @AfterEach
    void DetachDrives()
    {
        System.clearProperty("ds.sata.port0");
    }

    private Path AttachImage(int sectors) throws Exception
    {
        Path image = Files.write(__Folder.resolve("port0.img"), new byte[sectors * 512]);
        System.setProperty("ds.sata.port0", image.toString());
        return image;
    }

    private ATADisk Identify()
    {
        // Asserts detection before building the disk, so a missing image fails here rather than in
        // a later call.
        ATAIdentifyStatusWithData result = __Port0.IdentifyDevice(ATADeviceLocation.dlMaster, 1000);
        assertEquals(ATAIdentifyStatus.idsDiskDetected, result.Status());
        return ATADiskHelper.CreateDetectedDisk(__Port0, ATADeviceLocation.dlMaster, __Port0.MasterDevice(), result);
    }

    @Test
    void IdentifyDeviceFindsTheImageOnlyOnAPortThatHasOne() throws Exception
    {
        assertEquals(ATAIdentifyStatus.idsNotDetected, __Port0.IdentifyDevice(ATADeviceLocation.dlMaster, 1000).Status());
        assertFalse(__Port0.ReadStatusImmediate(ATADeviceLocation.dlMaster).IsReady());

        AttachImage(3000);
        ATADisk disk = Identify();
        assertEquals(3000, disk.SectorCount());
        assertTrue(disk.LBA48Supported());
        assertTrue(__Port0.ReadStatusImmediate(ATADeviceLocation.dlMaster).IsReady());
    }

    @Test
    void SectorsWrittenAreReadBackFromTheImage() throws Exception
    {
        Path image = AttachImage(64);
        ATADisk disk = Identify();
        byte[] data = new byte[3 * 512];
        new Random(1).nextBytes(data);

        assertEquals(DiskResult.Ok, disk.WriteSectors(data, 5, 3).DiskResult());
        byte[] read = new byte[data.length];
        disk.ReadSectors(5, 3, IOMode.DMA, 1000).Buffer().get(0, read);
        assertArrayEquals(data, read);
        assertArrayEquals(data, Arrays.copyOfRange(Files.readAllBytes(image), 5 * 512, 8 * 512));

        // On a 64-sector image, sectors 62–64 and 63–64 both run one past the last sector, 63, so
        // both must fail.
        assertEquals(DiskResult.Error, disk.WriteSectors(data, 62, 3).DiskResult());
        assertEquals(DiskResult.Error, disk.ReadSectors(63, 2, IOMode.DMA, 1000).Result().DiskResult());
    }

    @Test
    void SetMaxAddressHidesTheEndButNotFromReadNativeMax() throws Exception
    {
        AttachImage(2048);
        ATADisk disk = Identify();
        // The registers carry 0x37, the ATA SET MAX ADDRESS EXT opcode. Sent on its own it must
        // fail, while SetMaxAddress below succeeds.
        ATARegisters setMax = new ATARegisters(0, 1, 99, 0, 0, 0x40, 0x37);
        assertFalse(__Port0.ProcessATACommand48(setMax, new ATARegisters(0, 0, 0, 0, 0, 0, 0), null, DataDirection.ddNone, 1000, 0).IsOK());

        // After SetMaxAddress(999) the drive identifies with 1000 sectors (0 to 999), while the
        // native maximum stays 2047 for the 2048-sector image. A verify at 999 passes and one at
        // 1000 fails.
        assertTrue(disk.SetMaxAddress(999).IsOK());
        assertEquals(2047, disk.ReadNativeMaxAddressExt().LBA());
        assertEquals(1000, Identify().SectorCount());
        assertFalse(disk.ReadVerify(1000, (short)1, 1000).IsOK());
        assertTrue(disk.ReadVerify(999, (short)1, 1000).IsOK());
    }
}
