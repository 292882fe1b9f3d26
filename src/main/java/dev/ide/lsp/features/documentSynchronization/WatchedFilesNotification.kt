/*
 * Reports a batch of file events to a language server. Send wraps the stored list in one
 * parameters object for the workspace service rather than the text document service.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.services.LanguageServer

internal class WatchedFilesNotification(
    private val server: SuspendingLanguageServer<out LanguageServer>,
    private val events: List<FileEvent>
) {
    suspend fun send() {
        server.workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams(events))
    }

}
