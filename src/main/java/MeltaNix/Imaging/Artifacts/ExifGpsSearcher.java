/*
 * Scans the start of every sector in the data for a JPEG start-of-image marker. It walks the APPn
 * segments to the first APP1 Exif one. It then parses the TIFF structure inside it, finding IFD0,
 * the GPS IFD and its four reference and coordinate tags. ReadGps converts the coordinates to
 * signed degrees in the shared serializer, and Feed sets the file's absolute offset before adding
 * the record. Any read running past the buffer drops that candidate.
 */
package MeltaNix.Imaging.Artifacts;

import Common.Block;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Finds JPEG files (they begin at a sector) whose EXIF data holds a GPS position.
 * A record: type, absolute offset of the file, latitude and longitude in degrees (south and west negative).
 */
class ExifGpsSearcher extends ArtifactsSearcher
{
    /**
     * Compared, big-endian, with the four bytes after the APP1 marker and its length.
     */
    private static final int EXIF = 0x45786966;
    private static final int GPS_INFO_TAG = 0x8825;
    private static final int GPS_LATITUDE_REF_TAG = 1;
    private static final int GPS_LONGITUDE_REF_TAG = 3;

    /**
     * The record is 1 type byte, an 8-byte offset and two 8-byte doubles.
     */
    private static class ExifSerializer extends ArtifactsDeque.AbstractMatchSerializer
    {
        long Offset;
        double Latitude;
        double Longitude;

        @Override
        void Serialize(ByteBuffer dest)
        {
            dest.put((byte) ArtifactType.Exif.ordinal());
            dest.putLong(Offset);
            dest.putDouble(Latitude);
            dest.putDouble(Longitude);
        }

        @Override
        int MatchSize()
        {
            // 1 + 8 + 8 + 8 bytes.
            return 25;
        }
    }

    /**
     * One instance is reused for every match. ReadGps sets its coordinates and Feed sets its
     * offset just before AddOne.
     */
    private final ExifSerializer __Serializer = new ExifSerializer();

    ExifGpsSearcher(int sectorSize)
    {
        super(sectorSize);
    }

    @Override
    void Feed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts)
    {
        // The duplicate has its own order and bounds, so the caller's buffer is untouched. JPEG
        // markers are big-endian.
        ByteBuffer jpeg = data.duplicate().order(ByteOrder.BIG_ENDIAN);
        for (int sector = jpeg.position(); sector + 4 <= jpeg.limit(); sector += __SectorSize)
        {
            if (jpeg.getShort(sector) != (short) 0xFFD8)
            {
                continue;
            }
            try
            {
                // the APPn segments after the start of image, APP1 holds EXIF
                for (int segment = sector + 2; (jpeg.getShort(segment) & 0xFFF0) == 0xFFE0; segment += 2 + (jpeg.getShort(segment + 2) & 0xFFFF))
                {
                    // The TIFF header starts 10 bytes in: 2 for the marker, 2 for the length, and
                    // 6 for the Exif identifier and its padding.
                    if (jpeg.getShort(segment) == (short) 0xFFE1 && jpeg.getInt(segment + 4) == EXIF)
                    {
                        // The slice makes index 0 the TIFF header, the base that all TIFF offsets
                        // are relative to.
                        if (ReadGps(jpeg.duplicate().position(segment + 10).slice()))
                        {
                            // With a range LBA of 100, 512-byte sectors and a sector 1024 bytes
                            // past the position, the offset is 51200 + 1024 = 52224.
                            __Serializer.Offset = dataRange.LBA() * __SectorSize + sector - jpeg.position();
                            artifacts.AddOne(__Serializer);
                        }
                        // Only the first Exif APP1 is examined, whether or not it held a GPS
                        // position.
                        break;
                    }
                }
            } catch (IndexOutOfBoundsException e)
            {
                // the EXIF data goes on past this block
            }
        }
    }

    private boolean ReadGps(ByteBuffer tiff)
    {
        // Both bytes of the order mark are equal, so reading it in either order gives the same
        // value.
        tiff.order(tiff.getShort(0) == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        // Bytes 4 to 7 of the header hold the offset of IFD0.
        int gpsInfo = FindTag(tiff, tiff.getInt(4), GPS_INFO_TAG);
        if (gpsInfo < 0)
        {
            return false;
        }
        // An entry's value field, 8 bytes in, holds the offset of the GPS IFD.
        int gps = tiff.getInt(gpsInfo + 8);
        int latitudeRef = FindTag(tiff, gps, GPS_LATITUDE_REF_TAG);
        int longitudeRef = FindTag(tiff, gps, GPS_LONGITUDE_REF_TAG);
        // The coordinate tags directly follow their reference tags: 2 and 4.
        int latitude = FindTag(tiff, gps, GPS_LATITUDE_REF_TAG + 1);
        int longitude = FindTag(tiff, gps, GPS_LONGITUDE_REF_TAG + 1);
        if (latitudeRef < 0 || longitudeRef < 0 || latitude < 0 || longitude < 0)
        {
            return false;
        }
        __Serializer.Latitude = Degrees(tiff, latitudeRef, latitude);
        __Serializer.Longitude = Degrees(tiff, longitudeRef, longitude);
        return true;
    }

    // the position of the IFD entry of the tag, or -1
    private static int FindTag(ByteBuffer tiff, int ifd, int tag)
    {
        int count = tiff.getShort(ifd) & 0xFFFF;
        // Each entry is 12 bytes: tag, type, count and value. The count read above is unsigned.
        for (int entry = ifd + 2; entry < ifd + 2 + count * 12; entry += 12)
        {
            if ((tiff.getShort(entry) & 0xFFFF) == tag)
            {
                return entry;
            }
        }
        return -1;
    }

    // degrees, minutes and seconds as three rationals; the reference is 'N', 'S', 'E' or 'W'
    private static double Degrees(ByteBuffer tiff, int refEntry, int entry)
    {
        // The value field is the offset of three unsigned rationals of 8 bytes each.
        int rationals = tiff.getInt(entry + 8);
        double degrees = 0;
        for (int i = 0; i < 3; i++)
        {
            // Each term is divided by 60 to the power i, so 40/1, 30/1, 36/1 gives 40 + 0.5 + 0.01
            // = 40.51.
            degrees += Integer.toUnsignedLong(tiff.getInt(rationals + i * 8))
                    / (double) Integer.toUnsignedLong(tiff.getInt(rationals + i * 8 + 4)) / Math.pow(60, i);
        }
        // The reference letter sits inline in the entry's value field.
        byte ref = tiff.get(refEntry + 8);
        return ref == 'S' || ref == 'W' ? -degrees : degrees;
    }
}
