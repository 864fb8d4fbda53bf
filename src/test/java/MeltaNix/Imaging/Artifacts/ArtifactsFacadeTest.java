/*
 * Feeds a 4 KiB disk in 1 KiB blocks to ArtifactsFacade and checks what it finds: keywords,
 * regexes, expressions of the second list (reported as "som") and an EXIF GPS position, each at
 * its disk offset. Flush returns a little-endian packet, which Records turns into text for a set
 * comparison.
 */
package MeltaNix.Imaging.Artifacts;

import static org.junit.jupiter.api.Assertions.*;

import Common.Block;
import common.TalvodorCharset;
import Common.Pair;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ArtifactsFacadeTest {
    private static final int BLOCK = 1024;

    // A record as text: the type, its offsets and the bytes of its window without the zeros around them.
    private static Set<String> Records(ByteBuffer packet) {
        Set<String> records = new HashSet<>();
        // The packet is a record count followed by records. Type 2 holds an offset and two
        // doubles; type 1 an offset and a short window length; type 0 an index, an offset and a
        // fixed 100-byte window; any other type an index, two offsets and a short window length.
        for (int i = packet.getInt(); i > 0; i--) {
            byte type = packet.get();
            if (type == 2) {
                records.add(String.format("exif %d %.4f %.4f", packet.getLong(), packet.getDouble(), packet.getDouble()));
                continue;
            }
            String head = type == 1 ? "keyword " + packet.getLong() : type == 0 ? "regex " + packet.getShort() + " " + packet.getLong()
                    : "som " + packet.getShort() + " " + packet.getLong() + " " + packet.getLong();
            byte[] window = new byte[type == 0 ? 100 : packet.getShort()];
            packet.get(window);
            String text = new String(window).replace('\0', ' ');
            // The text's position in its window: a keyword at 1020 reported with 20 means its
            // window starts 20 bytes before the keyword.
            records.add(head + " " + text.indexOf(text.trim()) + " " + text.trim());
        }
        return records;
    }

    @Test
    void FindsKeywordsAndRegexesAtTheirOffsetsAcrossBlocks() throws Exception {
        byte[] disk = new byte[4 * BLOCK];
        Set<String> expected = new HashSet<>();
        for (int at : new int[] {1020, 2500}) {
            System.arraycopy("secret".getBytes(), 0, disk, at, 6);
            expected.add("keyword " + at + " 20 secret");
        }
        System.arraycopy("555-1234".getBytes(), 0, disk, 2030, 8);
        // Regexes report the end of the match, 2030 + 8 = 2038; the position 72 puts the window's
        // start at 1958.
        expected.add("regex 0 2038 72 555-1234");
        // Bytes 3070 to 3076 cross into the last block at 3072; this record holds the match's
        // start and end.
        System.arraycopy("ab123cd".getBytes(), 0, disk, 3070, 7);
        expected.add("som 0 3070 3077 0 ab123cd");
        // a JPEG whose EXIF GPS position is 48°51'24" N, 2°17'40" W
        ByteBuffer.wrap(disk, 2560, 12).put(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, (byte) 140}).put("Exif\0\0".getBytes());
        ByteBuffer tiff = ByteBuffer.wrap(disk, 2572, 128).slice().order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian TIFF: IFD0 at offset 8 holds one entry, the GPS IFD pointer with offset
        // 26, and no next IFD.
        tiff.put("II".getBytes()).putShort((short) 42).putInt(8).putShort((short) 1).putShort((short) 0x8825).putShort((short) 4).putInt(1).putInt(26).putInt(0);
        tiff.putShort((short) 4);
        // Tags 1 to 4 are the latitude reference, the latitude, the longitude reference and the
        // longitude. The references are two ASCII bytes held in the entry itself; the positions
        // are three rationals at offsets 80 and 104.
        for (int tag = 1; tag <= 4; tag++) {
            tiff.putShort((short) tag).putShort((short) (tag % 2 == 1 ? 2 : 5)).putInt(tag % 2 == 1 ? 2 : 3).putInt(new int[] {'N', 80, 'W', 104}[tag - 1]);
        }
        tiff.putInt(0);
        // 48 + 51/60 + 24/3600 = 48.8567 and 2 + 17/60 + 40/3600 = 2.2944, which turns negative
        // for W; the record's offset is the JPEG's start.
        for (int value : new int[] {48, 1, 51, 1, 2400, 100, 2, 1, 17, 1, 4000, 100}) {
            tiff.putInt(value);
        }
        expected.add("exif 2560 48.8567 -2.2944");

        try (ArtifactsFacade facade = new ArtifactsFacade(new ArrayList<>(List.of("[0-9]{3}-[0-9]{4}")),
                new ArrayList<>(List.of("ab[0-9]+cd")), new ArrayList<>(List.of("secret")), TalvodorCharset.ASCII, true, 512)) {
            for (int block = 0; block < 4; block++) {
                // Block n covers LBAs 2n and 2n + 1, only the last block is flagged, and each Feed
                // is awaited before the next one.
                ByteBuffer data = ByteBuffer.allocateDirect(BLOCK).put(0, disk, block * BLOCK, BLOCK);
                facade.Feed(data, new Block(block * 2, 2), block == 3).get();
            }
            assertEquals(expected, Records(facade.Flush().order(ByteOrder.LITTLE_ENDIAN)));
        }
    }

    @Test
    void ReportsInvalidExpressionsAndSearchesForNothing() throws Exception {
        // Only "(" and the back-reference "(a)\1" are reported, by their indexes 1 and 3.
        Pair<Integer, String>[] invalid = ArtifactsFacade.ValidateExpressions(new String[] {"abc", "(", "[0-9]+x", "(a)\\1"});
        assertEquals(2, invalid.length);
        assertEquals(1, invalid[0].GetFirst());
        assertEquals(3, invalid[1].GetFirst());
        assertTrue(invalid[0].GetSecond().contains("parenthes"), invalid[0].GetSecond());

        try (ArtifactsFacade facade = new ArtifactsFacade(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), TalvodorCharset.ASCII, false, 512)) {
            // With no expressions, a fed block yields a packet whose record count is 0.
            facade.Feed(ByteBuffer.allocateDirect(512), new Block(0, 1), true).get();
            assertEquals(0, facade.Flush().getInt(0));
        }
    }
}
