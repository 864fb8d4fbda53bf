/*
 * Maps each HashType to a checksum string through an EnumMap.
 */
package Hashing;

import java.util.EnumMap;

public class ChecksumCollection extends EnumMap<HashType, String>
{
    public ChecksumCollection()
    {
        super(HashType.class);
    }

}
