package dev.ide.lsp.impl

import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolTag

/** The value sets that the client declares: all that lsp4j knows. */
object CapabilityConstants {
    /**
     * lsp4j's enum entries, so a newer lsp4j widens the declared sets with no change here.
     */
    @JvmField
    val symbolKinds: List<SymbolKind> = SymbolKind.entries

    @JvmField
    val symbolTags: List<SymbolTag> = SymbolTag.entries

    @JvmField
    val completionItemKinds: List<CompletionItemKind> = CompletionItemKind.entries

    @JvmField
    val diagnosticTags: List<DiagnosticTag> = DiagnosticTag.entries
}
