/*
 * Log row severity; StressTest logs each mprime result as Info or Error.
 */
package ralmeLor.progress.log

enum class LogType {
    Info,
    Error,
    Success,
    Warning
}
