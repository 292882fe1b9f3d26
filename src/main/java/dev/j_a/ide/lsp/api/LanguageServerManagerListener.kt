package dev.j_a.ide.lsp.api

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/** Told on the project's message bus when a server started, started again after it ended, or failed to start. */
interface LanguageServerManagerListener {
    fun serverStarted(configuration: LanguageServerConfiguration<*>) {}

    fun serverRestarted(configuration: LanguageServerConfiguration<*>) {}

    /**
     * Called in place of serverStarted, with the descriptor because no configuration exists.
     */
    fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, failureCode: Int, error: Throwable) {}

    /**
     * This is a project-level topic, subscribed to through the project's message bus.
     */
    companion object {
        @JvmField
        val TOPIC = Topic("language server manager", LanguageServerManagerListener::class.java)
    }
}
