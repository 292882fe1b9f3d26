package dev.j_a.ide.lsp.kotlin.services

import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/** A running server for coroutine callers: its services, which send notifications without waiting. */
class SuspendingLanguageServer<T : LanguageServer>(val server: T) {
    /**
     * Read from server on each access rather than kept.
     */
    val textDocumentService: TextDocumentService get() = server.textDocumentService
    val workspaceService: WorkspaceService get() = server.workspaceService
}
