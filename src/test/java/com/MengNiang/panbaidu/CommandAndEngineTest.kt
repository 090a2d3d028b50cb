/*
 * Runs real processes and a real listening socket. exec goes through sendToWorker, so each answer
 * is awaited and must arrive on the main thread, as a success map or an error code. The download
 * engine test binds a port, connects to it, stops the engine and checks that connections are then
 * refused.
 */
package com.MengNiang.panbaidu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ConnectException
import java.net.Socket

/** Jobs 9 and 12: a command and the download engine, each run for real on this machine. */
@RunWith(RobolectricTestRunner::class)
class CommandAndEngineTest {
    private val activity = launch()

    private fun exec(vararg command: String) = activity.sendToWorker("command_executor", "exec", mapOf("command" to command.toList()))

    @Test
    fun execAnswersTheExitCodeAndOutputOnce() {
        assertEquals(mapOf("exitCode" to 0, "output" to "hello\n"), exec("echo", "hello").value)
        // stderr is merged into output after stdout, and a non-zero exit code is still a success
        // answer carrying that code.
        assertEquals(mapOf("exitCode" to 3, "output" to "out\nerr\n"), exec("sh", "-c", "echo out; echo err >&2; exit 3").value)
        // A program that cannot be started is an error, not an exit code.
        assertEquals("EXEC_ERROR", exec("no-such-program").code)
        // sleep 30 outlasts the call's 4 s timeout, so the process is killed and the call answered
        // TIMEOUT.
        assertEquals("killed after the call's 4 s", "TIMEOUT", exec("sleep", "30").code)
        // An empty command is refused before anything runs, so plain send is enough here.
        assertEquals("INVALID_ARGUMENT", activity.send("command_executor", "exec", mapOf("command" to emptyList<String>())).code)
    }

    @Test
    fun downloadEngineListensWhereTheCfgSaysUntilStopped() {
        // Port 0 lets the system pick a free port, and start answers the port that was actually
        // bound.
        val port = activity.send("download_engine", "start", mapOf("cfg" to """{"address":"127.0.0.1:0"}""")).value as Int
        Socket("127.0.0.1", port).close()
        assertEquals("success" to null, activity.send("download_engine", "stop").answers.single())
        // After stop, nothing listens on that port any more.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", port) }

        // A missing cfg, text that is not JSON, and an address with a bad port are each answered
        // ERROR.
        listOf(null, "not json", """{"address":"127.0.0.1:x"}""").forEach {
            assertEquals(it, "ERROR", activity.send("download_engine", "start", mapOf("cfg" to it)).code)
        }
    }
}
