package ralmeLor.progress.log

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

//Generalized type of log row
open class LogRow(
    val Message: String,
    val Type: LogType,
    val Time: String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))
)
