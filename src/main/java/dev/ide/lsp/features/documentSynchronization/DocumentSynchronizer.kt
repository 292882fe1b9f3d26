/*
 * Connects one server's session to the IDE's event sources. These are the project's editor-manager
 * topic, the application's document-save and VFS-change topics, and the EditorFactory multicaster
 * for edits in any document. Every subscription is tied to configuration.disposable, so the
 * listeners go away when the configuration is disposed. Each event becomes a notification launched
 * on the session's serverScope, and managedUri filters out files this server has not opened. The
 * watchers list is rebuilt from the capability store's workspace/didChangeWatchedFiles
 * registrations, and after() matches every VFS event against it.
 */
package dev.ide.lsp.features.documentSynchronization

import com.google.gson.Gson
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.VirtualFileManager
import dev.ide.lsp.impl.LanguageServerSession
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.FileSystemWatcher
import org.eclipse.lsp4j.TextDocumentSaveReason
import org.eclipse.lsp4j.WatchKind
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps one server's documents in step with the IDE: the editors' open and close, the documents' changes and
 * saves, and the file events that match the server's registered watchers. Each notification goes out in order.
 */
internal class DocumentSynchronizer(
    private val configuration: LanguageServerConfiguration<*>,
    session: LanguageServerSession<*>,
    private val store: ServerCapabilitiesStore,
    private val gson: Gson,
) : FileEditorManagerListener, DocumentListener, FileDocumentManagerListener, BulkFileListener {
    /**
     * kind is a bit set of LSP WatchKind values: Create 1, Change 2, Delete 4.
     */
    class Watcher(val matcher: PathMatcher, val kind: Int)

    private val server = configuration.server
    private val scope: CoroutineScope = session.serverScope
    /**
     * A copy-on-write list, so after() can iterate on a VFS thread while reloadWatchers clears and
     * refills it. The rebuild itself is serialized by synchronizing on the list.
     */
    private val watchers = CopyOnWriteArrayList<Watcher>()

    /**
     * Launches the notification and returns at once. The caller never waits for the server.
     */
    private fun send(block: suspend () -> Unit) {
        scope.launch { block() }
    }

    /**
     * Returns null for a missing file, or for one whose URI the client does not currently manage,
     * meaning no open has been sent or it has been closed again.
     */
    private fun managedUri(file: VirtualFile?): DocumentUri? =
        file?.let(configuration::uriFromClient)?.takeIf { configuration.client.isManaged(it) }

    /**
     * Must be called once, after the configuration exists. It ends by replaying the editors that
     * are already open as fileOpened calls, because the listener was not subscribed when they
     * opened.
     */
    fun start() {
        val disposable = configuration.disposable
        configuration.project.messageBus.connect(disposable).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, this)
        ApplicationManager.getApplication().messageBus.connect(disposable).run {
            subscribe(FileDocumentManagerListener.TOPIC, this@DocumentSynchronizer)
            subscribe(VirtualFileManager.VFS_CHANGES, this@DocumentSynchronizer)
        }
        EditorFactory.getInstance().eventMulticaster.addDocumentListener(this, disposable)
        // The change listener is added before the first load, so a registration change during
        // startup still causes a reload.
        store.addChangeListener(disposable) { reloadWatchers() }
        reloadWatchers()
        val editors = FileEditorManager.getInstance(configuration.project)
        editors.openFiles.forEach { fileOpened(editors, it) }
    }

    // the watchers of all current registrations, made again after each change of the registrations
    private fun reloadWatchers() = synchronized(watchers) {
        watchers.clear()
        // registerOptions is stored as an untyped value. It is turned into a JSON tree and read
        // back with gson, which yields the typed watcher options.
        for (registration in store.registrations(METHOD)) {
            val options = gson.fromJson(gson.toJsonTree(registration.registerOptions), DidChangeWatchedFilesRegistrationOptions::class.java)
            WatchedFilesRegistration(this, configuration, options).register()
        }
    }

    /**
     * Returns the live list, not a copy. Anything added to it is matched by after() from then on.
     */
    fun watcherTarget(): MutableList<Watcher> = watchers

    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        // Only the descriptor's file check applies here. Whether the file becomes managed is
        // decided inside the launched call.
        if (configuration.descriptor.isSupported(file)) send { server.didOpen(configuration, file) }
    }

    override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
        send {
            // checked in turn: an open sent just before manages the file
            val uri = managedUri(file) ?: return@send
            // didClose goes out before the URI is unmanaged, so a change queued after it finds the
            // file unmanaged and is dropped.
            server.didClose(uri)
            configuration.client.unmanage(uri)
        }
    }

    /**
     * Edits to any document in the IDE arrive here. Documents without a file return at once, and
     * the launched check drops files this server does not manage.
     */
    override fun documentChanged(event: DocumentEvent) {
        val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
        // checked in turn: a close sent just before unmanages the file
        send { if (managedUri(file) != null) server.didChange(configuration, file) }
    }

    /**
     * The save reason is always reported as Manual.
     */
    override fun beforeDocumentSaving(document: Document) {
        val uri = managedUri(FileDocumentManager.getInstance().getFile(document)) ?: return
        send { server.willSave(WillSaveTextDocumentParams(DocumentUris.asIdentifier(uri), TextDocumentSaveReason.Manual)) }
    }

    override fun afterDocumentSaved(document: Document) {
        val uri = managedUri(FileDocumentManager.getInstance().getFile(document)) ?: return
        val sync = configuration.initializeResult.capabilities.textDocumentSync
        // Text is sent only when textDocumentSync is the options form (Right) and its save field
        // is the SaveOptions form with includeText true. A plain sync kind, a boolean save or
        // includeText null all give false, and the text is then left out.
        val includeText = sync?.takeIf { it.isRight }?.right?.save?.run { isRight && right.includeText == true } == true
        val params = DidSaveTextDocumentParams(DocumentUris.asIdentifier(uri), if (includeText) document.text else null)
        send { DidSaveNotification(server, params).send() }
    }

    /**
     * Each event type maps to an LSP change type and a watch kind. Any event that is neither a
     * create nor a content change is taken as a delete.
     */
    override fun after(events: List<VFileEvent>) {
        val fileEvents = events.mapNotNull { event ->
            val (type, kind) = when (event) {
                is VFileCreateEvent -> FileChangeType.Created to WatchKind.Create
                is VFileContentChangeEvent -> FileChangeType.Changed to WatchKind.Change
                else -> FileChangeType.Deleted to WatchKind.Delete
            }
            val path = Path.of(event.path)
            // The infix and binds tighter than !=, so this tests (kind and kind) != 0. A watcher
            // with kind 5 (Create|Delete) matches creations and deletions of matching paths, but
            // not content changes.
            if (watchers.none { it.kind and kind != 0 && it.matcher.matches(path) }) null
            else FileEvent(path.toUri().toString(), type)
        }
        // Every matching event of the batch goes into a single notification, and none is sent when
        // nothing matched.
        if (fileEvents.isNotEmpty()) send { WatchedFilesNotification(server, fileEvents).send() }
    }

    companion object {
        private const val METHOD = "workspace/didChangeWatchedFiles"

        fun registerWatchers(
            synchronizer: DocumentSynchronizer,
            configuration: LanguageServerConfiguration<*>,
            target: MutableList<Watcher>,
            watchers: List<FileSystemWatcher>,
        ) {
            for (watcher in watchers) {
                val pattern = watcher.globPattern
                val glob = if (pattern.isLeft) pattern.left else {
                    val base = pattern.right.baseUri.run { if (isLeft) left.uri else right }
                    Path.of(URI(base)).resolve(pattern.right.pattern).toString()
                }
                // A watcher without a kind watches all three kinds, 1|2|4 = 7.
                target.add(Watcher(FileSystems.getDefault().getPathMatcher("glob:$glob"), watcher.kind ?: (WatchKind.Create or WatchKind.Change or WatchKind.Delete)))
            }
        }
    }
}
