/*
 * Forwards a textDocument/willSave notification, with parameters built by the caller, straight to
 * the server's text document service.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/** [textDocument/willSave] notifications. This has no return value. */
internal suspend fun SuspendingLanguageServer<out LanguageServer>.willSave(
    params: WillSaveTextDocumentParams,
) {
    // Params pass through unchanged, so the document and save reason come from the caller.
    textDocumentService.willSave(params)
}
