/*
 * Notifies the server's text document service that the document at the given URI was closed; no
 * file content is sent.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/** [textDocument/didClose] notifications. This has no return value. */
internal suspend fun SuspendingLanguageServer<out LanguageServer>.didClose(
    uri: DocumentUri,
) {
    // The URI is wrapped as an identifier, the only field these params carry.
    textDocumentService.didClose(DidCloseTextDocumentParams(DocumentUris.asIdentifier(uri)))
}
