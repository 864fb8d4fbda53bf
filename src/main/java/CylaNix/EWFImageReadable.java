/*
 * Opens an image made of segment files in this format and exposes its media as a readable source.
 * Opening checks the first segment's header, then walks the chain of section descriptors, keeps
 * the sections that have a parsed form, and hands them with the shared file reader to the data
 * layer. Reads and size queries are then passed to that data layer.
 */
package CylaNix;

import Common.IReadable;
import Common.Require;

import RalriTix.Checked.EWFIoException;
import RalriTix.Checked.EWFParseException;
import RalriTix.Runtime.EWFVerificationException;

import CylaNix.Sections.EWFSection;
import CylaNix.Sections.EWFSectionDescription;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EWFImageReadable implements IReadable {
    private static final byte[] __EWFFileHeader = new byte[]{0x45, 0x56, 0x46, 0x09, 0x0D, 0x0A, (byte) 0xFF, 0x00};

    private EWFData __Data;
    private final List<EWFSection> __SectionList = new ArrayList<>();
    private final EWFFileIo __Io;

    /**
     * Steps run in this order because each one relies on the reader position left by the one
     * before it.
     */
    private EWFImageReadable(IReadable source) throws EWFIoException, EWFParseException {
        __Io = new EWFFileIo(source);

        ParseValidateHeader();

        ParseSections();

        __Data = new EWFData(__SectionList, __Io);
    }

    public static EWFImageReadable Open(IReadable source) throws EWFIoException, EWFParseException {
        return new EWFImageReadable(source);
    }

    /**
     * Reads 13 header bytes: the signature, one byte that is not checked, a segment number and a
     * trailing field that must be zero.
     */
    private void ParseValidateHeader() throws EWFIoException {
        __Io.SetPosition(0);

        ByteBuffer headerSeg = __Io.AllocateReadRaw(13);

        var header = new byte[__EWFFileHeader.length];

        headerSeg.get(header);
        if (!Arrays.equals(header, __EWFFileHeader))
            throw new EWFVerificationException("invalid segment file header");

        // Absolute positions 9 and 11 skip byte 8, which follows the eight-byte signature.
        headerSeg.position(9);
        short segmentNumber = headerSeg.getShort();
        // Only the first segment of a set can start an image, so any other segment number is
        // rejected.
        if (segmentNumber != 1)
            throw new EWFVerificationException("not first segment file");

        headerSeg.position(11);
        short endOfFields = headerSeg.getShort();
        if (endOfFields != 0)
            throw new EWFVerificationException("invalid segment file header");
    }

    /**
     * Each pass reads one descriptor at the current position, so the reader must sit at the start
     * of a section when the loop begins.
     */
    private void ParseSections() throws EWFIoException, EWFParseException {
        while (!__Io.IsEof()) {
            EWFSectionDescription desc = EWFSectionDescription.Parse(__Io);

            EWFSection sec = EWFSection.Create(__Io, desc);
            // A null result means the section type has no parsed form, so the reader jumps
            // straight to the next descriptor.
            if (sec != null)
                __SectionList.add(sec);
            else
                __Io.SetPosition(desc.NextOffset);

            // Done and Next both end the walk, even if the file still has bytes after them.
            if (desc.Type == SectionType.Done || desc.Type == SectionType.Next) {
                break;
            }
        }
    }

    @Override
    public int Read(ByteBuffer buffer, long offset) throws IOException {
        Require.NotNull(buffer);
        // An empty buffer returns 0 without touching the image data.
        if (buffer.remaining() == 0)
            return 0;

        try {
            return __Data.ReadData(buffer, offset);
        } catch (EWFIoException e) {
            throw new IOException(e);
        }
    }

    @Override
    public long Size() {
        return __Data.GetMediaSize();
    }
}
