/*
 * Collects serialized match records into fixed-size, little-endian direct packets, all under one
 * lock. Each packet starts with an int count of its records. AddOne appends a record to the last
 * packet and opens a new packet when the record does not fit. When the queue already holds the
 * maximum number of packets, AddOne drops the record instead. FlushPacket hands out the oldest
 * packet, flipped for reading. The deque is never left empty, so AddOne always has a last packet
 * to write into.
 */
package MeltaNix.Imaging.Artifacts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;

class ArtifactsDeque
{

    /**
     * A record is written in two steps: MatchSize is read first to decide where the record goes,
     * then Serialize writes that many bytes at the packet's current position.
     */
    abstract static class AbstractMatchSerializer
    {
        abstract void Serialize(ByteBuffer dest);

        abstract int MatchSize();
    }

    private final Object __Lock = new Object();

    private ByteBuffer Allocate()
    {
        // element count header, payload follows it
        return ByteBuffer.allocateDirect(__PacketSize).order(ByteOrder.LITTLE_ENDIAN).putInt(0);
    }
    
    private static final int ARTIFACTS_PAYLOAD_OFFSET = 0;
    
    private final Deque<ByteBuffer> __Packets = new ArrayDeque<>();
    private final int __PacketSize;
    private final int __MaxQueueSize;

    ArtifactsDeque(int maxPacketSize, int maxQueueSize)
    {
        // The packet holds the four-byte count header plus the payload; with the facade's 2 MiB
        // limit, that is 2,097,156 bytes.
        __PacketSize = ARTIFACTS_PAYLOAD_OFFSET + Integer.BYTES + maxPacketSize;
        __Packets.add(Allocate());
        __MaxQueueSize = maxQueueSize;
    }

    void AddOne(ArtifactsDeque.AbstractMatchSerializer serializer)
    {
        synchronized (__Lock)
        {
            ByteBuffer last = __Packets.getLast();
            // Resets the limit to the full capacity, so the fit check compares the record against
            // the whole packet.
            last.limit(last.capacity());
            if (last.position() + serializer.MatchSize() > last.limit())
            {
                if (__Packets.size() >= __MaxQueueSize)
                {
                    // consumer can't process artifacts fast enought, just drop it.
                    return;
                }

                last = Allocate();
                __Packets.addLast(last);
                // The count is written with an absolute put, so the position stays just after the
                // header, where the first record goes.
                last.putInt(ARTIFACTS_PAYLOAD_OFFSET, 1);
            } else
            {
                // The record fits, so the count stored at the header offset is read and
                // incremented.
                int elementsInPacket = last.getInt(ARTIFACTS_PAYLOAD_OFFSET);
                last.putInt(ARTIFACTS_PAYLOAD_OFFSET, elementsInPacket + 1);
            }

            serializer.Serialize(last);
        }
    }

    ByteBuffer FlushPacket()
    {
        synchronized (__Lock)
        {
            ByteBuffer packet = __Packets.removeFirst();
            // Keeps one writable packet. If the packet handed out was the one being filled, later
            // records go to the new packet.
            if (__Packets.isEmpty())
            {
                ByteBuffer newPacket = Allocate();
                __Packets.addLast(newPacket);
            }
            // Flip makes the packet readable from the count header up to the end of the last
            // record.
            packet.flip();

            return packet;
        }
    }

}
