package dev.j_a.ide.lsp.api.descriptor

import com.intellij.util.messages.Topic
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams

/** Told on the project's message bus of a server's `window/logMessage` and `$/logTrace`. */
interface LanguageServerLogMessageListener {
    fun logMessage(params: MessageParams) {}

    fun logTraceMessage(params: LogTraceParams) {}

    companion object {
        @JvmField
        val TOPIC = Topic("language server log", LanguageServerLogMessageListener::class.java)
    }
}
