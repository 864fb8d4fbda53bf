/*
 * Declares a public class that has no fields and no methods.
 */
package Common;

public class CopyBufferComparer {
}
