/*
 * Passes prebuilt save parameters unchanged to a language server's text document service; send
 * suspends, so callers must run it from a coroutine.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

internal class DidSaveNotification(
    private val server: SuspendingLanguageServer<out LanguageServer>,
    private val params: DidSaveTextDocumentParams
) {
    suspend fun send() {
        server.textDocumentService.didSave(params)
    }

}
