/*
 * Log rows handed to the client as one list.
 */
package ralmeLor.clientDataModels

import ralmeLor.progress.log.LogRow

class LogData(val Rows: List<LogRow>)
