/*
 * Drives a test project's editors and files and reads back the lines that the recording server
 * logs, checking the order and content of document synchronization, file watching through dynamic
 * registration, and pyright's pushed diagnostics. The server answers from its own process, so
 * every check first waits for the log line or event it expects.
 */
package dev.ide.lsp

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

class DocumentSynchronizationTest {
    @Test
    fun `open, edit, save and close reach the server in order`() {
        // c.txt is not a .rec file, so opening it must not reach the recording server.
        TestProject("a.rec" to "one", "b.rec" to "two", "c.txt" to "none").use {
            LanguageServerDescriptor.EP_NAME.registerExtension(RecordingDescriptor(), it.project)
            it.open("c.txt")
            it.open("a.rec")
            val uri = it.file("a.rec").toNioPath().toUri()
            // The log line is uri, language id, version and text, which gives language id text and
            // version 0 on open.
            assertEquals("didOpen $uri text 0 one", it.awaitLog("didOpen"))
            edt { it.document("a.rec").insertString(3, "!") }
            edt { it.document("a.rec").insertString(0, "+") }
            // Two edits give version 2, and with full sync the change carries the whole new text.
            assertEquals("didChange 2 +one!", it.awaitLog("didChange 2"))
            // The server asked for willSave and for the text on save, so saving logs willSave and
            // then didSave with the content.
            edt { FileDocumentManager.getInstance().saveAllDocuments() }
            it.awaitLog("didSave +one!")
            edt { FileEditorManager.getInstance(it.project).closeFile(it.file("a.rec")) }
            // a.rec is closed, so this edit must send no didChange, as the expected sequence below
            // shows.
            edt { it.document("a.rec").insertString(0, "-") }
            // Opening and closing b.rec gives one didOpen and didClose pair before it is opened
            // again below.
            edt { FileEditorManager.getInstance(it.project).run { openTextEditor(OpenFileDescriptor(it.project, it.file("b.rec")), true); closeFile(it.file("b.rec")) } }
            it.open("b.rec")
            val b = it.file("b.rec").toNioPath().toUri()
            await("b.rec opened again") { it.log.count { line -> line.startsWith("didOpen $b") } == 2 }
            // The initialize line carries the client's capabilities and is not part of the
            // sequence.
            val log = it.log.filter { line -> !line.startsWith("initialize") }
            assertEquals(listOf("didOpen", "didChange", "didChange", "willSave", "didSave", "didClose", "didOpen", "didClose", "didOpen"), log.map { line -> line.substringBefore(' ') })
            // A reopened document starts over at version 0 with its current text.
            assertEquals(listOf("didOpen $uri text 0 one") + List(2) { "didOpen $b text 0 two" }, log.filter { line -> line.startsWith("didOpen") })
        }
    }

    @Test
    fun `watched files matching a registered watcher reach the server until it unregisters`() {
        TestProject("a.rec" to "x", "old.txt" to "x").use {
            LanguageServerDescriptor.EP_NAME.registerExtension(RecordingDescriptor(), it.project)
            it.open("a.rec")
            it.command("register")
            edt { it.file("a.rec").parent!!.createChildData(this, "new.txt") }
            edt { it.file("new.txt").setBinaryContent("changed".toByteArray()) }
            edt { it.file("old.txt").delete(this) }
            it.command("unregister")
            // This creation falls while no watcher is registered, so it must not reach the server.
            edt { it.file("a.rec").parent!!.createChildData(this, "later.txt") }
            it.command("register")
            edt { it.file("a.rec").parent!!.createChildData(this, "last.txt") }
            // Waiting for the last creation is enough here, because the earlier ones are expected
            // ahead of it in the log.
            it.awaitLog("watched Created last.txt")
            assertEquals(listOf("watched Created new.txt", "watched Deleted old.txt", "watched Created last.txt"), it.log.filter { line -> line.startsWith("watched") })
        }
    }

    @Test
    fun `pyright's diagnostics follow the edits`() {
        TestProject("a.py" to "print(undefined_name)\n").use {
            val diagnostics = CopyOnWriteArrayList<PublishDiagnosticsParams>()
            it.project.messageBus.connect().subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
                override fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
                    diagnostics += params
                }
            })
            it.open("a.py")
            // Waits until the latest publication holds the one message about the undefined name.
            await("diagnostic") { diagnostics.lastOrNull()?.diagnostics?.map { d -> d.message } == listOf("\"undefined_name\" is not defined") }
            assertEquals("refresh TextDocumentPushDiagnostics ${it.file("a.py").url}", it.events.last())
            // Defining the name first removes the only problem, so the next publication is
            // expected to be empty.
            edt { it.document("a.py").insertString(0, "undefined_name = 1\n") }
            await("diagnostics cleared") { diagnostics.last().diagnostics.isEmpty() }
        }
    }
}
