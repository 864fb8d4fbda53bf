/*
 * Maps Hyperscan status codes to enum constants that each carry a readable message.
 */
package Common.Regex;

/**
 * Hyperscan's hs_error_t: the value of a constant is minus its ordinal.
 */
public enum HsResult {
    /**
     * Constant order defines the codes, so inserting or moving a constant changes every later
     * mapping.
     */
    HS_SUCCESS("The engine completed normally."),
    HS_INVALID("A parameter passed to this function was invalid."),
    HS_NOMEM("A memory allocation failed."),
    HS_SCAN_TERMINATED("The engine was terminated by callback."),
    HS_COMIPLER_ERROR("The pattern compiler failed."),
    HS_DB_VERSION_ERROR("The given database was built for a different version of Hyperscan."),
    HS_DB_PLATFORM_ERROR("The given database was built for a different platform."),
    HS_DB_MODE_ERROR("The given database was built for a different mode of operation."),
    HS_BAD_ALIGN("A parameter passed to this function was not correctly aligned."),
    HS_BAD_ALLOC("The memory allocator did not correctly align memory."),
    HS_SCRATCH_IN_USE("The scratch region was already in use."),
    HS_ARCH_ERROR("Unsupported CPU architecture."),
    HS_INSUFFICIENT_SPACE("Provided buffer was too small."),
    HS_UNKNOWN_ERROR("Unexpected internal error.");

    private final String __Message;

    HsResult(String message) {
        __Message = message;
    }

    /**
     * Negates the code to index the constants, so 0 gives HS_SUCCESS and -2 gives HS_NOMEM.
     * Positive codes, or codes past the last constant, give HS_UNKNOWN_ERROR.
     */
    static HsResult FromValue(int value) {
        return -value >= 0 && -value < values().length ? values()[-value] : HS_UNKNOWN_ERROR;
    }

    public String Message() {
        return __Message;
    }
}
