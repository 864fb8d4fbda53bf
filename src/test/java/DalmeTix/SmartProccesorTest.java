/*
 * Runs SmartProccesor against the drive that port 0 of SourceSataController presents over a
 * 2048-sector image. It covers the attribute table parsed from the SMART data and thresholds, the
 * temperature history, attribute names by drive family, and the pass or fail verdict of the text
 * table. AttachDrive names the image in ds.sata.port0 and identifies the drive before each test,
 * and DetachDrive clears the property afterwards.
 */
package DalmeTix;

import DalmeTix.AHCI.SourceSataController;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.DriveFamily;
import DalmeTix.Enums.IOMode;

import Common.Result;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SmartProccesorTest
{
    @TempDir
    Path __Folder;

    private final ATAChannel __Port0 = new SourceSataController().Channels().get(0);
    private ATADisk __Disk;

    // the stand-in drive's attributes: 1 (threshold 6), 5 (36), 9, 12, 241, 242, each value and worst 100
    @BeforeEach
    void AttachDrive() throws Exception
    {
        System.setProperty("ds.sata.port0", Files.write(__Folder.resolve("port0.img"), new byte[2048 * 512]).toString());
        __Disk = ATADiskHelper.CreateDetectedDisk(__Port0, ATADeviceLocation.dlMaster, __Port0.MasterDevice(), __Port0.IdentifyDevice(ATADeviceLocation.dlMaster, 1000));
    }

    @AfterEach
    void DetachDrive()
    {
        System.clearProperty("ds.sata.port0");
    }

    @Test
    void TableHolderAndTemperatureHistoryComeFromTheDrive() throws Exception
    {
        // Three sectors are read before the SMART data is taken, and the test then expects raw
        // value 3 for attribute 242.
        __Disk.ReadSectors(0, 3, IOMode.DMA, 1000);
        SmartTableHolder table = SmartProccesor.GetSmartTableHolder(__Disk.ReadSmartFeatureReadData().Bytes(), __Disk.ReadSmartFeatureThreshold().Bytes());
        // The arrays are indexed by attribute ID, and an ID the drive lacks, such as 4, holds -1.
        assertEquals(5, table.SmartAttributesId()[5]);
        assertEquals(-1, table.SmartAttributesId()[4]);
        assertEquals(100, table.SmartNormalizedValues()[5]);
        assertEquals(100, table.SmartWorstValues()[5]);
        assertEquals(36, table.SmartThresholds()[5]);
        assertEquals(1, table.SmartRawValues()[12]);
        assertEquals(3, table.SmartRawValues()[242]);

        byte[] history = SmartProccesor.SmartHDATemperatureHistory(__Disk).Bytes();
        assertEquals((byte)0x80, history[35]);
        assertEquals(40, history[34]);
    }

    @Test
    void NamesFollowTheFamilyElseFallBack()
    {
        assertFalse(__Disk.IsSSD());
        // With no family set, 183 gets the generic name while 5 has a standard one; setting
        // SeagateSt3 gives 183 a name of its own.
        assertEquals("Vendor specific", SmartProccesor.GetSmartAttributeName(__Disk, 183));
        assertEquals("Reallocated sectors count", SmartProccesor.GetSmartAttributeName(__Disk, 5));
        __Disk.SetFamily(DriveFamily.SeagateSt3);
        assertEquals("Runtime bad block", SmartProccesor.GetSmartAttributeName(__Disk, 183));
    }

    @Test
    void AttributeAtItsThresholdFails()
    {
        // Passes every custom command through but patches SMART READ DATA (feature 0xD0 in ATA).
        // Byte 5, the normalized value of the first attribute in the ATA SMART data layout,
        // becomes 6, equal to attribute 1's threshold.
        ATADisk worn = new ATADisk(__Port0, ATADeviceLocation.dlMaster, 0, __Disk.IdentifyData())
        {
            @Override
            public Result ProcessCustomCommand(long command, long features, long lba, long sectorCount, byte[] data, DataDirection dataDirection)
            {
                Result result = super.ProcessCustomCommand(command, features, lba, sectorCount, data, dataDirection);
                if (features == 0xD0)
                    result.Bytes()[5] = 6;
                return result;
            }
        };
        String table = SmartProccesor.SmartTable(worn).Text();
        // An attribute whose value equals its threshold (6 and 6) is reported as Fail, while
        // attribute 5, at 100 against a threshold of 36, stays OK.
        assertTrue(table.matches("(?s).*\n1 +Read error rate +6 +100 +6 +0 +Fail.*"), table);
        assertTrue(table.matches("(?s).*\n5 +Reallocated sectors count +100 +100 +36 +0 +OK.*"), table);
    }
}
