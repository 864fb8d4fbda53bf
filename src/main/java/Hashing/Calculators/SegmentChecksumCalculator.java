/*
 * Adds FinishSegment, which closes one segment's checksum and starts the next.
 */
package Hashing.Calculators;

import Hashing.HashType;

public class SegmentChecksumCalculator extends LinearChecksumCalculator
{
    public SegmentChecksumCalculator(int hashObjectIndex, HashType hashType)
    {
        super(hashObjectIndex, hashType);
    }

    public String FinishSegment()
    {
        // The checksum is read before Reset, so each segment's value covers only the data since
        // the previous finish.
        String checksum = GetChecksum();
        Reset();
        return checksum;
    }

}
