/*
 * Makes the recording server send each kind of server-to-client request and notification through
 * executeCommand, and checks what the IDE shows or answers. Every test starts from a project with
 * a.rec open and waits for didOpen, so the server has been initialized. Messages, documents,
 * workspace folders, settings, registrations, progress, workspace edits, refreshes and partial
 * results are covered.
 */
package dev.ide.lsp

import com.google.gson.JsonArray
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressIndicator
import dev.ide.lsp.impl.LanguageServerManager2
import dev.ide.lsp.impl.PartialResultHandler
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

class ServerRequestsTest {
    private fun recording(vararg files: Pair<String, String>, test: (TestProject) -> Unit) = TestProject("a.rec" to "hello", *files).use {
        val descriptor = RecordingDescriptor()
        LanguageServerDescriptor.EP_NAME.registerExtension(descriptor, it.project)
        it.open("a.rec")
        // didOpen follows initialization, so commands sent after it reach a ready server.
        it.awaitLog("didOpen")
        test(it)
    }

    @Test
    fun `messages, trace and documents are shown as the client's customization says`() = recording {
        // The log-type message does not become an event, unlike the warning below.
        it.command("message", "Log")
        it.command("message", "Warning")
        it.command("trace")
        // The message request gets no choice of action in tests, so its answer is null.
        assertNull(it.command("request"))
        assertEquals(true, it.command("document", it.file("a.rec").toNioPath().toUri().toString()))
        // Showing a file that does not exist answers false.
        assertEquals(false, it.command("document", it.folder.resolve("missing.rec").toUri().toString()))
        await("events") { it.events.size == 3 }
        assertEquals(setOf("started recording", "notification Language Server: a Warning message", "trace a trace"), it.events.toSet())
        val selection = FileEditorManager.getInstance(it.project).getEditor(it.file("a.rec"))!!.selectionModel
        // The server's range 0:2 to 0:4 on the single line hello becomes the selection 2 to 4.
        assertEquals(2 to 4, selection.selectionStart to selection.selectionEnd)
    }

    @Test
    fun `folders, settings and registrations are the client's answers`() = recording {
        assertEquals("[{\"uri\":\"${it.folder.toRealPath().toUri()}\",\"name\":\"${it.folder.fileName}\"}]", it.command("folders"))
        val descriptor = it.server("recording").descriptor
        descriptor.clientConfiguration.setSettings("""{"a":{"b":1}}""")
        // Changing the settings sends didChangeConfiguration with the new object.
        it.awaitLog("settings {\"a\":{\"b\":1}}")
        assertEquals("[1]", it.command("configuration", "a.b"))
        // A missing section still gives one entry per item, as null.
        assertEquals("[null]", it.command("configuration", "a.c"))
        // The predicate false means the static capabilities never offer this feature, so only a
        // registration can turn it on.
        val watching = ServerFeature("workspace/didChangeWatchedFiles", { false })
        assertFalse(it.server("recording").isSupported(null, watching, null))
        it.command("register")
        assertTrue(it.server("recording").isSupported(it.file("a.rec"), watching, null))
        it.command("unregister")
        assertFalse(it.server("recording").isSupported(null, watching, null))
    }

    @Test
    fun `work done progress is shown, cancelled by the user or the server and ended with the server`() = recording {
        // A progress that ends leaves no indicator running.
        it.command("progress", "end")
        assertTrue(ProgressIndicator.running.isEmpty())
        it.command("progress")
        val indicator = ProgressIndicator.running.single()
        // The title comes from the begin notification; the text and fraction come from the report,
        // with percentage 50 giving 0.5.
        assertEquals(Triple("Indexing", "half", 0.5), Triple(indicator.title, indicator.text, indicator.fraction))
        indicator.cancel()
        // Cancelling in the IDE sends window/workDoneProgress/cancel, which the server logs.
        it.awaitLog("cancelProgress p")
        // The server's $/cancelRequest with the same id also stops the indicator.
        it.command("cancelRequest", "p")
        await("the server's cancel") { ProgressIndicator.running.isEmpty() }
        it.command("progress")
        // Closing the project ends any progress still running.
        it.close()
        assertTrue(ProgressIndicator.running.isEmpty())
    }

    @Test
    fun `a workspace edit changes documents and files in one command`() = recording("b.rec" to "one two", "gone.rec" to "") {
        val uri = { name: String -> it.folder.resolve(name).toUri().toString() }
        val edit = """{"documentChanges":[
            {"textDocument":{"uri":"${uri("a.rec")}","version":null},"edits":[{"range":{"start":{"line":0,"character":0},"end":{"line":0,"character":0}},"newText":"<"},
              {"range":{"start":{"line":0,"character":0},"end":{"line":0,"character":1}},"newText":"J"},
              {"range":{"start":{"line":0,"character":5},"end":{"line":0,"character":5}},"newText":"!"},
              {"range":{"start":{"line":0,"character":5},"end":{"line":0,"character":5}},"newText":"?"}]},
            {"textDocument":{"uri":"${uri("b.rec")}","version":null},"edits":[{"range":{"start":{"line":0,"character":4},"end":{"line":0,"character":7}},"newText":"2"}]},
            {"kind":"create","uri":"${uri("new.rec")}"},
            {"kind":"rename","oldUri":"${uri("b.rec")}","newUri":"${uri("c.rec")}"},
            {"kind":"delete","uri":"${uri("gone.rec")}"}]}"""
        // The command answers whether the client applied the whole edit.
        assertEquals(true, it.command("edit", edit))
        assertEquals("<Jello!?", it.document("a.rec").text, "edits at one offset in their order")
        assertEquals("one 2", it.document("c.rec").text)
        assertTrue(it.file("new.rec").isValid)
        assertNull(com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(it.folder.resolve("gone.rec").toString()))
    }

    @Test
    fun `refreshes and partial results reach their listeners and handlers`() = recording {
        // Each refresh future is awaited by the server, so every one must complete.
        it.command("refresh")
        val handled = CopyOnWriteArrayList<String>()
        val session = (LanguageServerManager.getInstance(it.project) as LanguageServerManager2).servers.single().session!!
        // Handlers are keyed by the progress token, as the server sends it.
        for (token in listOf("t", "empty")) session.handlers[Either.forLeft(token)] = object : PartialResultHandler {
            override val scope = CoroutineScope(Dispatchers.Default)
            override suspend fun refresh() { handled += "refresh $token" }
            override suspend fun apply(items: JsonArray) { handled += "apply $token $items" }
        }
        // A token with no handler is ignored.
        it.command("partial", "unknown")
        it.command("partial", "t")
        // The argument empty makes the server send an empty array, which asks for a refresh, not
        // an apply.
        it.command("partial", "empty")
        await("partial results") { handled.size == 2 }
        assertEquals(setOf("apply t [1]", "refresh empty"), handled.toSet())
        // The event names are checked in the order the server sent the five refreshes.
        assertEquals(listOf("SemanticTokens", "CodeLenses", "InlayHints", "InlayValues", "WorkspaceDiagnostics"),
            it.events.filter { e -> e.startsWith("refresh") }.map { e -> e.split(' ')[1] })
    }
}
