/*
 * Names the client capabilities that the library checks, each as a test over ClientCapabilities.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/** A feature that the client may declare in its capabilities. */
class ClientFeature(private val name: String, private val declared: (ClientCapabilities) -> Boolean?) {
    /**
     * A test may return null where the capability is absent; only true counts as declared.
     */
    fun isDeclared(capabilities: ClientCapabilities): Boolean = declared(capabilities) == true

    override fun toString() = name
}

/**
 * Lets callers write feature in capabilities.
 */
operator fun ClientCapabilities.contains(feature: ClientFeature): Boolean = feature.isDeclared(this)

object ClientFeatures {
    object TextDocument {
        val rename = ClientFeature("textDocument.rename") { it.textDocument?.rename != null }
        val linkedEditingRanges = ClientFeature("textDocument.linkedEditingRange") { it.textDocument?.linkedEditingRange != null }
    }

    object Workspace {
        val didChangeConfiguration = ClientFeature("workspace.didChangeConfiguration") { it.workspace?.didChangeConfiguration != null }
    }

    object Window {
        /**
         * Unlike the others, this test returns the flag itself, so a workDoneProgress sent as
         * false is not declared.
         */
        val workDoneProgressCreate = ClientFeature("window.workDoneProgress") { it.window?.workDoneProgress }
    }
}
