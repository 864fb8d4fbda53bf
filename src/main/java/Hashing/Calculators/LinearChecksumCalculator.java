/*
 * Adds nothing of its own, because each Update passes straight to BaseChecksumCalculator.
 */
package Hashing.Calculators;

import Common.Buffers.CopyBuffer;

import Hashing.HashType;

public class LinearChecksumCalculator extends BaseChecksumCalculator
{
    public LinearChecksumCalculator(int hashObjectIndex, HashType hashType)
    {
        super(hashObjectIndex, hashType);
    }

    @Override
    public void Update(CopyBuffer copyBuffer, int bufferOffset, int size, long lba, boolean canFree)
    {
        super.Update(copyBuffer, bufferOffset, size, lba, canFree);
    }

}
