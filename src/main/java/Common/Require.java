/*
 * Argument checks that throw IllegalArgumentException with a fixed message when a value is null or
 * a condition is false.
 */
package Common;

public final class Require {
    public static void NotNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("value is null");
        }
    }

    public static void Require(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("requirement failed");
        }
    }
}
