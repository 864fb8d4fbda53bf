/*
 * Extension helpers that turn booleans into bit characters or 0/1, sanitize strings for file and
 * folder names, convert LocalDateTime to epoch values or a display string, and read a Guava
 * Stopwatch in milliseconds. The file-name and printable helpers share one private table of the
 * control characters U+0000 to U+001F plus U+FFFD.
 */
package common

import com.google.common.base.Stopwatch
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

private val _NonPrintableCharacters = arrayOf(
    '\u0000', '\u0001', '\u0002', '\u0003', '\u0004', '\u0005', '\u0006', '\u0007',
    '\u0008', '\u0009', '\u000A', '\u000B', '\u000C', '\u000D', '\u000E', '\u000F',
    '\u0010', '\u0011', '\u0012', '\u0013', '\u0014', '\u0015', '\u0016', '\u0017',
    '\u0018', '\u0019', '\u001A', '\u001B', '\u001C', '\u001D', '\u001E', '\u001F',
    '\uFFFD'
)

private val _InvalidCharsInFileNames = _NonPrintableCharacters +
        arrayOf('"', '<', '>', '|', ':', '*', '?', '\\', '/')

fun Boolean.ToBitChar(): Char {
    return if (this) '1' else '0'
}

/**
 * Case-insensitive; an empty string gives false because the pattern needs at least one digit,
 * while "1F" becomes "1f" and matches.
 */
fun String.IsHex(): Boolean {
    val value = lowercase()
    val hexString = Regex("[0-9a-f]+")
    return hexString.matches(value)
}

fun Boolean.toOneOrZero(): Int {
    return if (this) 1 else 0
}

fun String.ReplaceInvalidFileNameCharacters(): String {
    return map { char ->
        if (char in _InvalidCharsInFileNames) '.' else char
    }.joinToString("")
}

/**
 * Drops those characters instead of substituting them, so the result can be shorter than the
 * input.
 */
fun String.ReplaceNonPrintableCharacters(): String {
    return filter { char ->
        char !in _NonPrintableCharacters
    }
}

/**
 * validCharacters goes into a regex character class unescaped, so callers must escape ], - and
 * backslash themselves, as the folder-name list does.
 */
fun String.ReplaceNonLatinOrDigitCharacters(
    validCharacters: String = "", replacement: String = ""
): String = replace("[^a-zA-Z0-9$validCharacters]".toRegex(), replacement)

fun String.ReplaceInvalidFolderNameCharacters(): String {
    val validNameCharacters = " ~!,.@#$%^&()\\-+={}\\[\\];'"
    // Example: " a/b. " loses the slash to give " ab. ", trim gives "ab.", and trimEnd gives "ab".
    return ReplaceNonLatinOrDigitCharacters(
        validNameCharacters
    ).trim().trimEnd('.')
}

fun LocalDateTime.GetTimeStamp(
    zoneId: ZoneId = ZoneId.systemDefault()
): Long {
    return atZone(zoneId).toInstant().toEpochMilli()
}

fun LocalDateTime.ToUiString(): String {
    val formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")
    return format(formatter)
}

fun LocalDateTime.ToUnixTimeSeconds(): Long {
    return atZone(ZoneId.systemDefault()).toEpochSecond()
}

/**
 * Cuts only when the string is longer than endIndex: "abcdef" with (0, 3) gives "abc", but "ab"
 * comes back unchanged.
 */
fun String.SubstringIfCan(startIndex: Int, endIndex: Int): String {
    return if (length > endIndex) substring(startIndex, endIndex) else this
}

fun Stopwatch.ElapsedMS(): Long = elapsed(TimeUnit.MILLISECONDS)
