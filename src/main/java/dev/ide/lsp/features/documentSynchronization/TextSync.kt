/*
 * One function carries a document's whole text to the server. The first time the client starts
 * managing the file it sends didOpen with the language id. Every later call sends didChange with a
 * single full-content change. The document comes from the IDE's in-memory copy, so unsaved edits
 * are included.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

/** Brings the server's copy of a document up to the IDE's: the version is the document's modification stamp. */
internal object TextSync {
    suspend fun synchronize(server: SuspendingLanguageServer<out LanguageServer>, configuration: LanguageServerConfiguration<*>, file: VirtualFile) {
        // A file without a document is skipped and sends nothing.
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        val uri = configuration.uriFromClient(file)
        // The Long stamp is truncated to Int.
        val version = document.modificationStamp.toInt()
        val text = document.text
        // A true result from manage leads to didOpen, and false to a change notification for a
        // file already open.
        if (configuration.client.manage(file)) {
            val item = TextDocumentItem(uri.serverUri, configuration.descriptor.getLanguageId(file), version, text)
            server.textDocumentService.didOpen(DidOpenTextDocumentParams(item))
        } else {
            // The change event carries no range, so the server replaces the entire content.
            DidChangeNotification(server, VersionedTextDocumentIdentifier(uri.serverUri, version), listOf(TextDocumentContentChangeEvent(text))).send()
        }
    }
}
