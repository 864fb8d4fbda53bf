/*
 * Checks Digest for every HashType: the digest of "abc" is compared with known values, and a state
 * saved with GetState is resumed in a new Digest.
 */
package Hashing;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DigestTest {
    /**
     * Fills a direct buffer of size bytes whose values depend on their position, so a misplaced
     * offset changes the digest.
     */
    private static ByteBuffer Data(int size) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        for (int i = 0; i < size; i++) {
            buffer.put(i, (byte) (i * 7 + i / 256));
        }
        return buffer;
    }

    @Test
    void GivesTheStandardDigests() {
        // Expected hex digests of "abc". Each HashType needs an entry here, or its assertion
        // compares against null.
        Map<HashType, String> abc = Map.of(
                HashType.htMD5, "900150983cd24fb0d6963f7d28e17f72",
                HashType.htSHA1, "a9993e364706816aba3e25717850c26c9cd0d89d",
                HashType.htSHA224, "23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7",
                HashType.htSHA256, "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                HashType.htSHA384, "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7",
                HashType.htSHA512, "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
                HashType.htSHA3_256, "3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532");
        // "abc" sits at offset 1 of a 4-byte direct buffer, so the zero at offset 0 must not be
        // hashed.
        ByteBuffer buffer = ByteBuffer.allocateDirect(4).put(1, "abc".getBytes());
        for (HashType type : HashType.values()) {
            Digest digest = new Digest(type);
            digest.UpdateByteBuffer(buffer, 1, 3);
            assertEquals(abc.get(type), digest.GetFinalDigest(), type.toString());
            // Reading GetFinalDigest a second time must give the same value.
            assertEquals(abc.get(type), digest.GetFinalDigest(), type + " read twice");
        }
    }

    @Test
    void ResumesASavedStateInANewDigest() {
        ByteBuffer data = Data(1000);
        for (HashType type : HashType.values()) {
            Digest whole = new Digest(type);
            whole.UpdateByteBuffer(data, 0, 1000);

            Digest first = new Digest(type);
            first.UpdateByteBuffer(data, 0, 333);
            DigestState state = first.GetState();
            // Updating first after GetState must leave the saved state as it was at 333 bytes.
            first.UpdateByteBuffer(data, 0, 5);
            Digest resumed = new Digest(type);
            resumed.Resume(state);
            // 333 + 667 = 1000, so the resumed digest sees the rest of the data and must match the
            // digest of the whole.
            resumed.UpdateByteBuffer(data, 333, 667);
            assertEquals(whole.GetFinalDigest(), resumed.GetFinalDigest(), type.toString());
        }
    }
}
