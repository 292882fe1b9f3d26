/*
 * Gives tests a throwaway project. TestProject writes the given files into a new temp folder,
 * makes a Project on the folder's real path, and subscribes listeners that turn manager events,
 * trace messages, refresh requests and notifications into strings in `events`. Server log messages
 * go into `log` instead. Tests open files, poll with `await` until an expected string appears, and
 * call `close`, which disposes the project and deletes the folder. `edt` runs a block on the Swing
 * event thread while the caller blocks, and `await` re-checks a condition every 50 ms until it
 * holds or the timeout passes.
 */
package dev.ide.lsp

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/** A project on a new folder with [files], recording the manager's events and the servers' log messages. */
class TestProject(vararg files: Pair<String, String>) : AutoCloseable {
    /**
     * A new, uniquely named folder under the system temp directory for each TestProject.
     */
    val folder = Files.createTempDirectory("lsp-test")
    val project: Project
    /**
     * Listeners may append while a test thread reads the list in `await`, so a copy-on-write list
     * keeps the reads consistent.
     */
    val events = CopyOnWriteArrayList<String>()
    /**
     * Holds only `logMessage` text. Trace messages are recorded in `events` with a "trace "
     * prefix.
     */
    val log = CopyOnWriteArrayList<String>()

    init {
        files.forEach { (name, text) -> Files.writeString(folder.resolve(name), text) }
        // The project's base path has symbolic links resolved, but `file()` looks files up under
        // `folder` as it was created.
        project = Project(folder.toRealPath().toString())
        project.messageBus.connect().run {
            subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
                override fun serverStarted(configuration: LanguageServerConfiguration<*>) { events += "started ${configuration.id}" }
                override fun serverRestarted(configuration: LanguageServerConfiguration<*>) { events += "restarted ${configuration.id}" }
                override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, failureCode: Int, error: Throwable) {
                    events += "failed ${descriptor.id} $failureCode"
                }
            })
            subscribe(LanguageServerLogMessageListener.TOPIC, object : LanguageServerLogMessageListener {
                override fun logMessage(params: MessageParams) { log += params.message }
                override fun logTraceMessage(params: LogTraceParams) { events += "trace ${params.message}" }
            })
            subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
                override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {
                    // A refresh without a document records the literal text "null" in place of the
                    // URI.
                    events += "refresh $reason ${uri?.clientUri}"
                }
            })
        }
        ApplicationManager.getApplication().messageBus.connect(project).subscribe(Notifications.TOPIC, object : Notifications {
            override fun notify(notification: Notification) { events += "notification ${notification.title}: ${notification.content}" }
        })
    }

    /**
     * The `!!` turns a missing file into a NullPointerException.
     */
    fun file(name: String): VirtualFile = LocalFileSystem.getInstance().findFileByPath(folder.resolve(name).toString())!!

    fun document(name: String) = FileDocumentManager.getInstance().getDocument(file(name))!!

    /**
     * The editor is opened on the event thread while the caller waits. The `offset` becomes the
     * caret position, and the `!!` fails if the file has no document.
     */
    fun open(name: String, offset: Int = 0) = edt { FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file(name), offset), true)!! }

    fun server(id: String): LanguageServerConfiguration<*> {
        // Polls until the manager knows a configuration with this id. The second lookup then uses
        // `single()`, which throws if two configurations share the id.
        await("server $id") { LanguageServerManager.getInstance(project).findServerConfigurations { it.id == id }.isNotEmpty() }
        return LanguageServerManager.getInstance(project).findServerConfigurations { it.id == id }.single()
    }

    fun awaitLog(prefix: String): String {
        // The timeout message includes the current log, so a failure shows what did arrive.
        await("log $prefix in $log") { log.any { it.startsWith(prefix) } }
        // Returns the earliest match, so older lines with the same prefix win unless the test
        // clears `log` first.
        return log.first { it.startsWith(prefix) }
    }

    /** Has the recording server run [command] against the client; its answer. */
    fun command(command: String, argument: String? = null): Any? = runBlocking {
        // A null argument gives an empty argument list. Otherwise it is the only argument. The
        // calling thread blocks until the server answers.
        server("recording").sendRequestAsync { it.workspaceService.executeCommand(ExecuteCommandParams(command, listOfNotNull(argument))).await() }
    }

    override fun close() {
        // The project is disposed before its folder is deleted.
        Disposer.dispose(project)
        folder.toFile().deleteRecursively()
    }
}

/**
 * The calling thread blocks until the block has finished on the event thread.
 */
fun <T> edt(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.EDT) { block() } }

/**
 * With the default of 30 000 ms and 50 ms sleeps, this is about 600 polls before `check` throws
 * IllegalStateException. A condition that is already true returns at once.
 */
fun await(what: String, timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}
