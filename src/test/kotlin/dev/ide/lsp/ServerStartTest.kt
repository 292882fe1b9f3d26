/*
 * Checks how the LSP client starts, fails to start and restarts a server for one `a.rec` file.
 * Each test builds a TestProject, registers a RecordingDescriptor against that project and opens
 * the file. It then polls the project's `events` or `log` strings for the expected result: the
 * capabilities sent in `initialize`, a failure code, or a restart after the server process is
 * killed. The event assertions compare whole lists, so any extra event fails them.
 */
package dev.ide.lsp

import dev.ide.lsp.impl.ClientCapabilitiesFactory
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.ClientCapabilities
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerStartTest {
    @Test
    fun `opening a supported file starts its server with the factory's capabilities`() { TestProject("a.rec" to "x").use {
        LanguageServerDescriptor.EP_NAME.registerExtension(RecordingDescriptor(), it.project)
        it.open("a.rec")
        // The rest of the first log message that starts with "initialize " is taken as the JSON
        // text of the capabilities the server received.
        val sent = it.awaitLog("initialize ").removePrefix("initialize ")
        val gson = MessageJsonHandler(emptyMap()).gson
        // as the server reads them
        val expected = gson.fromJson(gson.toJson(ClientCapabilitiesFactory.createClientCapabilities()), ClientCapabilities::class.java)
        assertTrue(gson.toJson(expected) == sent, "initialize carried other capabilities")
        await("started") { it.events == listOf("started recording") }
    } }

    @Test
    fun `a command that cannot start fails with -1`() { TestProject("a.rec" to "x").use {
        LanguageServerDescriptor.EP_NAME.registerExtension(RecordingDescriptor(command = listOf("/no/such/server")), it.project)
        it.open("a.rec")
        // The test expects -1 as the failure code when the process cannot be launched at all.
        await("failure") { it.events == listOf("failed recording -1") }
    } }

    @Test
    fun `a server that exits before it answers fails with its exit code`() { TestProject("a.rec" to "x").use {
        LanguageServerDescriptor.EP_NAME.registerExtension(RecordingDescriptor(command = listOf("sh", "-c", "exit 3")), it.project)
        it.open("a.rec")
        await("failure") { it.events == listOf("failed recording 3") }
    } }

    @Test
    fun `a killed server is started again and reopens the open files`() { TestProject("a.rec" to "x").use {
        LanguageServerDescriptor.EP_NAME.registerExtension(RecordingDescriptor(), it.project)
        it.open("a.rec")
        it.awaitLog("didOpen")
        // Clearing here lets the second `awaitLog("didOpen")` match only the didOpen sent after
        // the restart.
        it.log.clear()
        // `server` only waits until the configuration exists. The process is found among this
        // JVM's children by a command line containing RecordingServerKt, and `get()` throws if
        // there is none.
        val pid = it.server("recording").let { _ -> ProcessHandle.current().children().filter { p -> p.info().commandLine().orElse("").contains("RecordingServerKt") }.findFirst().get() }
        pid.destroyForcibly()
        // The first start stays in the list, so a restart must add exactly one "restarted
        // recording" and no second "started".
        await("restart") { it.events == listOf("started recording", "restarted recording") }
        it.awaitLog("didOpen")
    } }
}
