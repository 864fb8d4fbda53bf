/*
 * Tests Helper's sector fillers, result conversions and index derivation, the CopyBufferManager
 * pool, boot-device file access, and ShellHelper under heavy standard error output. The
 * boot-device test sets a system property to a temporary file and clears it in finally, so later
 * tests do not see it.
 */
package Common;

import static org.junit.jupiter.api.Assertions.*;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelperTest {
    /**
     * Prefills all size / 512 sectors, 8 for 4096 bytes, so each later fill has old data to
     * overwrite.
     */
    private static ByteBuffer Dirty(int size) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        Helper.FillByteBufferWithPattern(buffer, "FF", size / 512, 512);
        return buffer;
    }

    @Test
    void FillsEverySectorFromItsStart() {
        ByteBuffer buffer = Dirty(4096);
        Helper.FillByteBufferWithPattern(buffer, "0xBADBAD", 2, 512);
        // Sector two starts with the pattern's first byte 0xBA, and its byte 511 is 0xDB, the
        // second byte, as 511 mod 3 = 1: the pattern restarts in each sector.
        assertEquals(1024, buffer.limit());
        assertEquals((byte) 0xBA, buffer.get(512));
        assertEquals((byte) 0xDB, buffer.get(512 + 511));

        Helper.FillByteBufferWithLBANumber(buffer, 8, 4, 512);
        // Each sector from 8 starts with its decimal number: 8 and 9 are followed by a zero byte,
        // 10 fills both bytes, and byte 100 of sector three reads zero.
        assertEquals("8\0", Text(buffer, 0));
        assertEquals("9\0", Text(buffer, 512));
        assertEquals("10", Text(buffer, 1024));
        assertEquals(0, buffer.get(1024 + 100));
        Helper.FillByteBufferWithLBANumberOnly(buffer, 98, 3, 512);
        assertEquals("99", Text(buffer, 512));
        assertEquals("100", new String(Helper.GetBytesFromByteBuffer(buffer, 1024 + 3), 1024, 3));
    }

    private static String Text(ByteBuffer buffer, int at) {
        return new String(Helper.GetBytesFromByteBuffer(buffer, at + 2), at, 2);
    }

    @Test
    void ConvertsResultsAndDerivesIndexes() {
        ATAResultWithData timeout = Helper.ConvertToATAResultWithMillitime(new Result(DiskResult.Timeout).SetElapsedTime(5, TimeUnit.MILLISECONDS));
        assertEquals(ATAResult.ataDRQTimeout, timeout.Result());
        // 5 ms comes back from Time() as 5_000_000 nanoseconds.
        assertEquals(5_000_000, timeout.Time());
        assertEquals(ATAResult.ataUserAborted, Helper.ConvertToATAResultWithMillitime(new Result(DiskResult.Aborted)).Result());
        assertEquals(ATAResult.ataERR, Helper.ConvertToATAResultWithMillitime(Result.Error).Result());
        ATAResultWithData ok = Helper.ConvertToATAResultWithData(DiskResultWithData.Create(DiskResult.Ok, 7));
        assertTrue(ok.IsOK());
        assertEquals(7, ok.SectorInfo());
        assertFalse(Helper.ConvertToATAResultWithData(DiskResultWithData.CreateEmpty()).IsOK());

        // Fits a start of first × 8 followed by second consecutive values: 2 × 8 = 16 gives 16,
        // 17, 18.
        assertArrayEquals(new int[] {16, 17, 18}, Helper.DeriveIndexes(2, 3));
        assertEquals(8, Helper.DeriveIndexes(1, 1)[0]);
    }

    @Test
    void CopyBuffersGoBackToThePoolOnce() {
        CopyBufferManager manager = CopyBufferManager.Instance();
        CopyBuffer first;
        try (CopyBuffer buffer = manager.Allocate(this)) {
            first = buffer;
            assertEquals(CopyBufferManager.BUFFER_SIZE, buffer.Size());
        }
        // Closing the buffer returned it to the pool, so Allocate gives back the same object.
        CopyBuffer again = manager.Allocate(this);
        assertSame(first, again);
        manager.Free(again);
        // Freeing it twice must not pool it twice: once it is handed out again, a new buffer
        // follows.
        manager.Free(again);
        assertSame(first, manager.Allocate(this));
        CopyBuffer second = manager.Allocate(this);
        assertNotSame(first, second);
        manager.FreeAll(this);
        manager.Free(new CopyBuffer(16));
        // The buffer made outside the pool is not among the next two; Set.of also throws if both
        // Allocates return the same buffer.
        assertEquals(Set.of(first, second), Set.of(manager.Allocate(null), manager.Allocate(null)));
    }

    @Test
    void BootDeviceIsTheStandInImage(@TempDir File folder) throws Exception {
        File image = new File(folder, "boot.img");
        Files.write(image.toPath(), new byte[1024]);
        System.setProperty(Helper.BOOT_DEVICE_PROPERTY, image.getPath());
        try (RandomAccessFile file = Helper.GetBootDeviceFile()) {
            assertEquals("boot.img", Helper.FindBootDevice());
            file.seek(512);
            file.write(Helper.ConvertToBytes(1500));
            Helper.RemountRootRW();
        } finally {
            System.clearProperty(Helper.BOOT_DEVICE_PROPERTY);
        }
        // 1500 written at offset 512 reads back in ByteBuffer's default big-endian order, so
        // ConvertToBytes must give big-endian bytes.
        assertEquals(1500, ByteBuffer.wrap(Files.readAllBytes(image.toPath()), 512, 4).getInt());
    }

    @Test
    void ShellCommandWritingMuchToStandardErrorEnds() {
        // Undrained standard error would fill its pipe and could block the command; the preemptive
        // timeout then fails the test instead of letting it hang.
        ShellResult result = assertTimeoutPreemptively(Duration.ofSeconds(30),
            () -> ShellHelper.RunShellCommandFull("yes error | head -n 20000 >&2; echo done"));
        assertEquals(0, result.ExitCode());
        assertEquals("done", result.StdOut().trim());
        assertEquals(20000, result.StdErr().lines().count());
    }
}
