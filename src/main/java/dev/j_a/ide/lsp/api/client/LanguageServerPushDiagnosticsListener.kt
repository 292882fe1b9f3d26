package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.PublishDiagnosticsParams

/** Told on the project's message bus of the diagnostics a server pushes, before and after the editors refresh. */
interface LanguageServerPushDiagnosticsListener {
    /**
     * Called before the editors are asked to refresh. afterReceivedPushDiagnostics follows once
     * they have been asked.
     */
    fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    /**
     * This is a project-level topic, subscribed to through the project's message bus.
     */
    companion object {
        @JvmField
        val TOPIC = Topic("language server push diagnostics", LanguageServerPushDiagnosticsListener::class.java)
    }
}
