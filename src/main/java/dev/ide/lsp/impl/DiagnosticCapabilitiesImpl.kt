package dev.ide.lsp.impl

import org.eclipse.lsp4j.DiagnosticCapabilities
import org.eclipse.lsp4j.DiagnosticsTagSupport
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** Pull diagnostics' client capabilities with the fields of LSP 3.18 that lsp4j's class lacks. */
class DiagnosticCapabilitiesImpl : DiagnosticCapabilities() {
    /**
     * Each stays null, and is left out of the sent capabilities, until set.
     */
    var codeDescriptionSupport: Boolean? = null
    var dataSupport: Boolean? = null
    var relatedInformation: Boolean? = null
    var tagSupport: Either<Boolean, DiagnosticsTagSupport>? = null
}
