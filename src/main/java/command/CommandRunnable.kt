package command

import android.app.Activity
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs [command] as a process on this machine and answers [result] exactly once on [activity]'s main
 * thread: success with a map of "exitCode" and "output" (stdout and stderr together), or an error when the
 * process cannot start. A process still running after [timeoutSeconds] is killed and answered with TIMEOUT.
 */
class CommandRunnable(
    private val activity: Activity,
    private val command: List<String>,
    private val result: Result,
    private val timeoutSeconds: Int,
) : Runnable {
    override fun run() {
        val answer: () -> Unit = try {
            val output = File.createTempFile("command", ".out", activity.cacheDir)
            try {
                val process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start()
                if (process.waitFor(timeoutSeconds.toLong(), TimeUnit.SECONDS)) {
                    val reply = mapOf("exitCode" to process.exitValue(), "output" to output.readText())
                    fun() = result.success(reply)
                } else {
                    process.destroyForcibly()
                    fun() = result.error("TIMEOUT", "Command did not finish within $timeoutSeconds s", null)
                }
            } finally {
                output.delete()
            }
        } catch (e: Exception) {
            fun() = result.error("EXEC_ERROR", "Failed to run command: ${e.message}", null)
        }
        activity.runOnUiThread(answer)
    }
}
