/*
 * A console driver for the language-server client. main opens a Project on the given folder and
 * subscribes one ConsoleListener to four topics of the project's message bus, so server starts,
 * diagnostics, log and trace messages and refresh requests are printed. It then reads input lines
 * and passes each to ExampleHost.run. run switches to the EDT and carries out the command through
 * the IDE's editor, document, rename and description APIs. A failing command prints its exception
 * and the loop goes on. quit or the end of input ends the loop, after which the project is
 * disposed and the process exits.
 */
package dev.ide.lsp.example

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ConsoleInput
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.ElementDescriptionUtil
import com.intellij.refactoring.rename.Renamer
import com.intellij.usageView.UsageViewTypeLocation
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import java.io.File
import kotlin.system.exitProcess

/** The IDE's part for the example plugin: prints what the IDE would show. */
class ConsoleListener : LanguageServerManagerListener, LanguageServerPushDiagnosticsListener, LanguageServerLogMessageListener,
    LanguageServerRefreshListener {
    /**
     * The server's reported name is added in parentheses only when it sent one; otherwise orEmpty
     * adds nothing.
     */
    override fun serverStarted(configuration: LanguageServerConfiguration<*>) = println("server started: ${configuration.id}" + configuration.serverInfo?.name?.let { " ($it)" }.orEmpty())

    override fun serverRestarted(configuration: LanguageServerConfiguration<*>) = println("server restarted: ${configuration.id}")

    override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, failureCode: Int, error: Throwable) =
        println("server failed: ${descriptor.id} (code $failureCode): ${error.message}")

    override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
        println("diagnostics ${params.uri}: ${params.diagnostics.size}")
        params.diagnostics.forEach { println("  ${it.range.start.line + 1}:${it.range.start.character + 1} ${it.severity} ${it.message}") }
    }

    override fun logMessage(params: MessageParams) = println("log [${params.type}] ${params.message}")

    override fun logTraceMessage(params: LogTraceParams) = println("trace ${params.message}")

    /**
     * A null uri stands for a refresh of every document and is printed as "(all)".
     */
    override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: LanguageServerRefreshListener.EditorRefreshReason, uri: DocumentUri?) =
        println("refresh ${configuration.id} $reason ${uri?.clientUri ?: "(all)"}")
}

class ExampleHost(val project: Project) {
    /**
     * Paths are taken relative to the project's base path. A missing file throws here, and main's
     * loop prints that as "error: …".
     */
    private fun file(path: String): VirtualFile =
        LocalFileSystem.getInstance().findFileByPath(File(project.basePath).resolve(path).path) ?: error("no file $path")

    /**
     * The file is opened and focused with the caret at offset, so the returned context's editor
     * points at that place. The context answers only the project, editor and file keys, matched by
     * name, and null for any other key.
     */
    private fun dataContext(file: VirtualFile, offset: Int): DataContext {
        val editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, offset), true)
        return DataContext {
            when (it) {
                CommonDataKeys.PROJECT.name -> project
                CommonDataKeys.EDITOR.name -> editor
                CommonDataKeys.VIRTUAL_FILE.name -> file
                else -> null
            }
        }
    }

    /** Runs one command on the event thread; false for `quit`. */
    suspend fun run(line: String): Boolean = withContext(Dispatchers.EDT) {
        // With limit 5 the fifth word keeps its inner spaces, so "edit a.py 0 3 x y" gives
        // words[4] = "x y" as the replacement text. A command missing a word throws when that
        // index is read, and main prints the error.
        val words = line.trim().split(' ', limit = 5)
        when (words[0]) {
            "open" -> FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file(words[1])), true)
            "edit" -> FileDocumentManager.getInstance().getDocument(file(words[1]))!!
                .replaceString(words[2].toInt(), words[3].toInt(), words.getOrElse(4) { "" }.replace("\\n", "\n"))
            "save" -> FileDocumentManager.getInstance().saveAllDocuments()
            "close" -> FileEditorManager.getInstance(project).closeFile(file(words[1]))
            "rename" -> Renamer.createRenamers(dataContext(file(words[1]), words[2].toInt())).first().performRename()
            "describe" -> {
                // describe uses the first running configuration whose descriptor supports the
                // file. It gets the identifier range at the given offset from that descriptor's
                // syntax support. With no such server, or no identifier at the offset, it prints
                // "nothing to describe".
                val file = file(words[1])
                val document = FileDocumentManager.getInstance().getDocument(file)!!
                val configuration = LanguageServerManager.getInstance(project).findServerConfigurations { it.descriptor.isSupported(file) }.firstOrNull()
                val range = configuration?.descriptor?.clientCustomization?.languageSyntaxSupport?.findIdentifierRange(document, words[2].toInt(), null)
                if (range == null) println("nothing to describe")
                else println("usage type: " + ElementDescriptionUtil.getElementDescription(
                    LanguageServerUsageTargetElement(configuration, file, range), UsageViewTypeLocation.INSTANCE))
            }
            "settings" -> LanguageServerDescriptor.EP_NAME.extensionList.forEach { it.clientConfiguration.setSettings(line.trim().removePrefix("settings")) }
            "show" -> println(FileDocumentManager.getInstance().getDocument(file(words[1]))!!.text)
            "cancel" -> ProgressIndicator.running.lastOrNull()?.cancel() ?: println("no progress to cancel")
            "quit" -> return@withContext false
            "" -> {}
            else -> println("unknown command: ${words[0]}")
        }
        // Every command except quit keeps the loop going.
        true
    }
}

fun main(args: Array<String>) {
    // The path is canonicalized, so a relative argument becomes an absolute workspace folder.
    val folder = File(args.firstOrNull() ?: error("usage: ExampleHost WORKSPACE_FOLDER")).canonicalPath
    val project = Project(folder)
    val console = ConsoleListener()
    // One connection carries all four subscriptions, and the same listener object serves each
    // topic.
    project.messageBus.connect().run {
        subscribe(LanguageServerManagerListener.TOPIC, console)
        subscribe(LanguageServerPushDiagnosticsListener.TOPIC, console)
        subscribe(LanguageServerLogMessageListener.TOPIC, console)
        subscribe(LanguageServerRefreshListener.TOPIC, console)
    }
    val host = ExampleHost(project)
    println("workspace $folder; commands: open, edit, save, close, rename, describe, settings, show, cancel, quit")
    // runBlocking is needed because run suspends while it moves to the EDT. readLine returning
    // null, at the end of input, ends the loop just as quit does.
    runBlocking {
        while (true) {
            val line = ConsoleInput.readLine(forDialog = false) ?: break
            // A command's exception is printed and counted as "go on", so a bad command never ends
            // the session.
            val goOn = try {
                host.run(line)
            } catch (e: Exception) {
                println("error: $e")
                true
            }
            if (!goOn) break
        }
    }
    // The project is disposed before exitProcess so its disposables run. exitProcess then ends the
    // JVM even if threads are still alive.
    Disposer.dispose(project)
    println("stopped")
    exitProcess(0)
}
