/*
 * Tells a language server that a document was closed. The stored URI becomes a text document
 * identifier only when send runs, and that identifier goes in the close parameters.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

internal class DidCloseNotification(
    private val server: SuspendingLanguageServer<out LanguageServer>,
    private val uri: DocumentUri
) {
    suspend fun send() {
        server.textDocumentService.didClose(
            DidCloseTextDocumentParams(DocumentUris.asIdentifier(uri))
        )
    }

}
