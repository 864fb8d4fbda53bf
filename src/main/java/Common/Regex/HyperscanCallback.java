package Common.Regex;

/**
 * The offsets form a half-open range, so toExclusive - from is the match length.
 */
public interface HyperscanCallback {

    /**
     * @return true to stop the scan
     */
    boolean OnMatch(long from, long toExclusive);
}
