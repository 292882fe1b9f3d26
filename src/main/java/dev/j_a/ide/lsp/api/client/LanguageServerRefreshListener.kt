package dev.j_a.ide.lsp.api.client

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri

/** Told on the project's message bus when what the editors show of a server must be asked again. */
interface LanguageServerRefreshListener {
    enum class EditorRefreshReason {
        /**
         * Tells the listener which kind of data of the server must be asked for again.
         */
        TextDocumentPushDiagnostics, SemanticTokens, CodeLenses, InlayHints, InlayValues, WorkspaceDiagnostics
    }

    /** [uri] is the one document to refresh, or null for all of the server's. */
    fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?)

    companion object {
        @JvmField
        val TOPIC = Topic("language server refresh", LanguageServerRefreshListener::class.java)

        // syncPublisher calls every subscribed listener on this thread before returning.
        fun publishRefresh(project: Project, configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) =
            project.messageBus.syncPublisher(TOPIC).refreshRequested(configuration, reason, uri)
    }
}
