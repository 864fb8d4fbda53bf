/*
 * Runs an external command synchronously with stderr merged into stdout, then wraps the exit
 * status, output bytes and any thrown exception in a result with derived text and ok/blank flags.
 */
package common

import java.io.ByteArrayInputStream

class SystemCommandResult(
   val Status: Int,
   val Bytes: ByteArray,
   val Exception: Throwable? = null
) {
   val Text by lazy {
      ByteArrayInputStream(Bytes).bufferedReader().lineSequence().joinToString("\n")
   }

   val IsOk = Status == 0 && Exception == null

   val IsNotOk = !IsOk

   /**
    * Initialized eagerly, so it forces the lazy Text during construction.
    */
   val IsBlank = Text.isBlank()

   val IsNotOkOrBlank = IsNotOk || IsBlank
}

fun RunSystemCommandBlocking(vararg args: String): SystemCommandResult =
   try {
      val process = ProcessBuilder(*args).redirectErrorStream(true).start()
      // Output is read fully before waitFor, so the child cannot stall on a full pipe.
      val bytes = process.inputStream.readBytes()
      SystemCommandResult(process.waitFor(), bytes)
   } catch (ex: Exception) {
      // A failed launch gets status -1 and the exception message as its output.
      SystemCommandResult(-1, (ex.message ?: "").toByteArray(), ex)
   }

fun RunBashCommandBlocking(command: String) = RunSystemCommandBlocking("bash", "-c", command)
