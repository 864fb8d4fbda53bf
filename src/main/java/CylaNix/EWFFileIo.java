/*
 * Keeps a byte cursor over an IReadable source and reads from it in raw, checksum-verified or
 * zlib-compressed form. Callers set the cursor with SetPosition before a read, and each successful
 * read moves it forward by the number of source bytes it consumed. InitializeBuffers sizes the
 * shared compressed-input buffer and decompression buffer from a chunk size. ReadCompressed reads
 * through those buffers, and AllocateReadCompressed initialises them when it needs to. Requests
 * larger than these buffers get direct buffers allocated just for that call.
 */
package CylaNix;

import Common.IReadable;
import Common.Native;
import Common.Require;

import RalriTix.Checked.EWFIoException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EWFFileIo
{
    private final IReadable __Source;
    /**
     * Absolute offset in the source; the source's Read takes an explicit position, so the cursor
     * is kept here.
     */
    private long __Position;
    private ByteBuffer __CompressionBuffer;
    private ByteBuffer __ReadBuffer;

    public EWFFileIo(IReadable deviceio) {
        this.__Source = deviceio;
    }

    /**
     * Turns negative zlib return codes into exceptions that carry the code; Z_BUF_ERROR is skipped
     * when hidden, and other codes return normally so the caller can return 0.
     */
    private void ProcessZlibError(int bufferLength, int error, boolean hideNotEnoughSpaceException) throws EWFIoException
    {
        // zlib Z_MEM_ERROR
        if (error == -4)
        {
            throw new EWFIoException(this.__Position, bufferLength, error, "zlib - not enought memory");
        }

        // zlib Z_BUF_ERROR
        if (!hideNotEnoughSpaceException && error == -5)
        {
            throw new EWFIoException(this.__Position, bufferLength, error, "zlib - not enough space in destination buffer");
        }

        // zlib Z_DATA_ERROR
        if (error == -3)
        {
            throw new EWFIoException(this.__Position, bufferLength, error, "zlib - corrupted data");
        }
    }

    void InitializeBuffers(int bufferSize)
    {
        // The decompression buffer is sized by zlib's compress bound, which exceeds bufferSize,
        // leaving room for output larger than one chunk.
        int compressionBufferSize = Native.ZlibCompressBound(bufferSize);
        this.__CompressionBuffer = ByteBuffer.allocateDirect(compressionBufferSize);
        this.__ReadBuffer = ByteBuffer.allocateDirect(bufferSize);
    }

    /**
     * Reads at the cursor without moving it; an IOException is wrapped together with the position.
     */
    private int ReadInternal(ByteBuffer buffer) throws EWFIoException
    {
        Require.NotNull(buffer);

        try
        {
            return this.__Source.Read(buffer, this.__Position);
        }
        catch (IOException ex)
        {
            throw new EWFIoException(this.__Position, buffer.capacity(), "", ex);
        }
    }
    /**
     * Returns a new little-endian direct buffer filled from the cursor and rewound to its start;
     * the cursor advances by the bytes read.
     */
    ByteBuffer AllocateReadRaw(int length) throws EWFIoException
    {
        if (length <= 0)
        {
            throw new IllegalArgumentException("length <= 0");
        }

        ByteBuffer buff = ByteBuffer.allocateDirect(length);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.limit(length);
        ReadRaw(buff);
        buff.rewind();
        return buff;
    }

    public long GetPosition()
    {
        return this.__Position;
    }
    public void SetPosition(long pos)
    {
        this.__Position = pos;
    }

    int ReadRaw(ByteBuffer buffer) throws EWFIoException
    {
        int length = buffer.remaining();
        ReadInternal(buffer);
        // The cursor advances by the drop in remaining(), so a short read moves it only as far as
        // the bytes that actually arrived.
        this.__Position += length - buffer.remaining();
        return length - buffer.remaining();
    }

    /**
     *
     * @param dst buffer where to put bytes read, position and limit should be set corectly
     */
    int ReadWithChecksum(ByteBuffer dst) throws EWFIoException
    {
        Require.NotNull(dst);
        Require.Require(dst.remaining() > EWFData.ADLER32CHECKSUM_LEN);

        // The last 4 bytes of the window are the little-endian Adler-32 of the bytes before them,
        // e.g. a 32772-byte window checks 32768 data bytes.
        dst.order(ByteOrder.LITTLE_ENDIAN);
        int pos =  dst.position();
        int limit =  dst.limit();

        ReadRaw(dst);

        dst.position(limit - EWFData.ADLER32CHECKSUM_LEN);
        int adlerRead = dst.getInt();
        // Adler-32 starts from the initial value 1.
        int adlerComputed = Native.ZlibAdler32(1, dst, pos, limit - pos - EWFData.ADLER32CHECKSUM_LEN);

        if (adlerRead != adlerComputed)
        {
            throw new EWFIoException(this.__Position, limit - pos, "checksum mismatch");
        }

        // On success the window is shrunk to exclude the checksum, so the returned count is the
        // data length only.
        dst
                .position(pos)
                .limit(limit - EWFData.ADLER32CHECKSUM_LEN);

        return dst.remaining();
    }

    public ByteBuffer AllocateReadWithChecksum(int length) throws EWFIoException
    {
        // Returns a little-endian slice that covers only the verified data bytes, without the
        // checksum.
        Require.Require(length > EWFData.ADLER32CHECKSUM_LEN);
        ByteBuffer buff = ByteBuffer.allocateDirect(length);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        ReadWithChecksum(buff);
        return buff.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reads compressedLength bytes at the cursor and inflates them, either straight into dst or,
     * when staging is needed, into a scratch buffer from which uncompressedOffset onward is copied
     * into dst; returns the bytes delivered, capped at dst.remaining().
     */
    int ReadCompressed(ByteBuffer dst,int compressedLength, int uncompressedOffset, int expectedUncompressedLength, boolean hideNotEnoughSpaceException) throws EWFIoException
    {
        Require.NotNull(dst);
        Require.Require(uncompressedOffset >= 0);
        Require.Require(compressedLength > 0);
        Require.Require(expectedUncompressedLength > 0);

        int bufferLength = dst.remaining();
        int bufferOffset = dst.position();

        ByteBuffer bufferForUncompressedData = dst.slice().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer bufferForCompressedData = this.__ReadBuffer;
        bufferForCompressedData.rewind();

        int requiredMinSizeOfBufferForUncompressedData = Native.ZlibCompressBound(compressedLength);
        // A staging buffer is used when the expected output exceeds the space in dst or the
        // compress bound of the input exceeds the expected output.
        if (expectedUncompressedLength > bufferLength || requiredMinSizeOfBufferForUncompressedData > expectedUncompressedLength)
        {
            bufferForUncompressedData = this.__CompressionBuffer;
            bufferForUncompressedData.rewind();
            if (requiredMinSizeOfBufferForUncompressedData > this.__CompressionBuffer.capacity())
            {
                bufferForUncompressedData = ByteBuffer.allocateDirect(requiredMinSizeOfBufferForUncompressedData);
            }
        }

        // Input larger than the shared read buffer gets a one-off buffer for this call.
        if (compressedLength > this.__ReadBuffer.capacity())
        {
            bufferForCompressedData = ByteBuffer.allocateDirect(compressedLength);
        }

        try
        {
            bufferForCompressedData.position(0);
            bufferForCompressedData.limit(compressedLength);
            this.__Source.Read(bufferForCompressedData, this.__Position);
        }
        catch (IOException ex)
        {
            throw new EWFIoException(this.__Position, compressedLength, "", ex);
        }

        dst.position(bufferOffset);
        int destLen = expectedUncompressedLength;

        int bufferForUncompressedDataOffset = bufferForUncompressedData.position();
        if ((destLen = Native.ZlibUncompress(bufferForUncompressedData, bufferForUncompressedDataOffset, destLen, bufferForCompressedData, 0, compressedLength)) < 0)
        {
            ProcessZlibError(expectedUncompressedLength, destLen, hideNotEnoughSpaceException);
            // A suppressed zlib error returns 0 without advancing the cursor, so the same
            // compressed bytes can be read again.
            return 0;
        }

        if (expectedUncompressedLength > bufferLength || requiredMinSizeOfBufferForUncompressedData > expectedUncompressedLength)
        {
            dst.position(bufferOffset);
            bufferForUncompressedData.limit(bufferForUncompressedData.capacity());
            bufferForUncompressedData.position(bufferForUncompressedDataOffset + uncompressedOffset);
            bufferForUncompressedData.limit(bufferForUncompressedData.position() + dst.remaining());
            dst.put(bufferForUncompressedData);
        }

        dst.limit(bufferOffset + Math.min(destLen, bufferLength));
        // The cursor moves by the full compressed length, whatever amount was delivered.
        this.__Position += compressedLength;

        return Math.min(destLen, bufferLength);
    }

    /**
     * Decompresses a chunk of unknown output size by doubling the output buffer, 2×, then 4×, then
     * 8× compressedLength and so on, until it fits, and returns a buffer of exactly the
     * decompressed length.
     */
    public ByteBuffer AllocateReadCompressed(int compressedLength) throws EWFIoException
    {
        if (compressedLength <= 0)
        {
            throw new IllegalArgumentException("compressedLength <= 0");
        }

        int bufLen = compressedLength;

        do
        {
            bufLen *= 2;

            ByteBuffer readBuf = ByteBuffer.allocateDirect(bufLen);

            // Grows the shared buffers when they are absent or too small for the compressed input.
            if (this.__ReadBuffer == null || compressedLength > this.__ReadBuffer.capacity())
            {
                InitializeBuffers(bufLen);
            }

            try
            {
                int read = ReadCompressed(readBuf, compressedLength, 0, readBuf.capacity(), true);

                // A 0 result means a suppressed error; because the cursor has not moved, the next
                // pass rereads the same bytes into a larger buffer.
                if (read == 0)
                {
                    continue;
                }

                ByteBuffer resultBuffer = ByteBuffer.allocateDirect(read);
                resultBuffer.put(readBuf);
                resultBuffer.rewind();
                return resultBuffer;
            }
            catch (EWFIoException e)
            {
                // zlib Z_BUF_ERROR: retry with a larger buffer
                if (e.GetCode() == -5)
                {
                    continue;
                }

                throw e;
            }
        }while (true);
    }

    public boolean IsEof()
    {
        return this.__Position >= this.__Source.Size();
    }
}
