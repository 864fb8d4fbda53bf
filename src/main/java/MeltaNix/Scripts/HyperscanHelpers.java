/*
 * Turns space-separated hex bytes into regex byte literals; repeated spaces are skipped and each
 * token is appended as it stands.
 */
package MeltaNix.Scripts;

import com.google.common.base.Splitter;

public class HyperscanHelpers
{
    /**
     * "41 42" becomes "\x41\x42": each byte a literal of the pattern.
     */
    public static String HexStringToRegexLiteralsString(String hexString)
    {
        StringBuilder result = new StringBuilder();
        // Empty or all-space input gives an empty string.
        for (String hexByte : Splitter.on(' ').omitEmptyStrings().split(hexString))
        {
            result.append("\\x").append(hexByte);
        }
        return result.toString();
    }
}
