/*
 * Holds five parallel SMART arrays (ids, normalized, worst, threshold and raw values), each
 * replaced whole by its setter and returned as the same array it was given.
 */
package DalmeTix;

// the SMART attributes indexed by their id, -1 where a drive has none
public class SmartTableHolder
{
    /**
     * Null until its setter runs, so every getter returns null before then.
     */
    private int[] __SmartAttributesId;
    private long[] __SmartNormalizedValues;
    private long[] __SmartWorstValues;
    private long[] __SmartThresholds;
    private long[] __SmartRawValues;

    public int[] SmartAttributesId() { return __SmartAttributesId; }

    public void SetSmartAttributesId(int[] ids) { __SmartAttributesId = ids; }

    public long[] SmartNormalizedValues() { return __SmartNormalizedValues; }

    public void SetSmartNormalizedValues(long[] values) { __SmartNormalizedValues = values; }

    public long[] SmartWorstValues() { return __SmartWorstValues; }

    public void SetSmartWorstValues(long[] values) { __SmartWorstValues = values; }

    public long[] SmartThresholds() { return __SmartThresholds; }

    public void SetSmartThresholds(long[] thresholds) { __SmartThresholds = thresholds; }

    public long[] SmartRawValues() { return __SmartRawValues; }

    public void SetSmartRawValues(long[] values) { __SmartRawValues = values; }
}
