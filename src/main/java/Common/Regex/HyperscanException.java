/*
 * Reports a Hyperscan failure with its HsResult and, when raised by the native library, the
 * failing expression's details.
 */
package Common.Regex;

public class HyperscanException extends Exception {

    /**
     * Hyperscan's hs_compile_error_t: the expression that failed (-1 when the failure is not one expression's).
     */
    public static class CompileError {
        private final int __ExpressionNumber;
        private final String __Message;

        CompileError(int expressionNumber, String message) {
            __ExpressionNumber = expressionNumber;
            __Message = message;
        }

        public int ExpressionNumber() {
            return __ExpressionNumber;
        }

        public String Message() {
            return __Message;
        }
    }

    private final HsResult __Result;
    private final CompileError __Error;

    /**
     * Java-side failures have no code, so the result is HS_UNKNOWN_ERROR and Error() returns null.
     */
    public HyperscanException(String message) {
        super(message);
        __Result = HsResult.HS_UNKNOWN_ERROR;
        __Error = null;
    }

    // thrown by the native library
    HyperscanException(int result, int expressionNumber, String message) {
        // Without a native message, the code's own message is used. The CompileError repeats the
        // exception's final message text.
        super(message == null ? HsResult.FromValue(result).Message() : message);
        __Result = HsResult.FromValue(result);
        __Error = new CompileError(expressionNumber, getMessage());
    }

    public HsResult Result() {
        return __Result;
    }

    public CompileError Error() {
        return __Error;
    }
}
