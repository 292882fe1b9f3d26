/*
 * Wraps one text-change notification for a language server. It holds a versioned document
 * identifier and its content changes, and send passes both to the server's text document service
 * in a single parameters object.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class DidChangeNotification(
    private val server: SuspendingLanguageServer<out LanguageServer>,
    private val identifier: VersionedTextDocumentIdentifier,
    private val changes: List<TextDocumentContentChangeEvent>
) {
    suspend fun send() {
        server.textDocumentService.didChange(
            DidChangeTextDocumentParams(identifier, changes)
        )
    }

}
