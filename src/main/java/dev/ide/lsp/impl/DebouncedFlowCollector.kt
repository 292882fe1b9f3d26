package dev.ide.lsp.impl

import kotlinx.coroutines.flow.debounce

internal class DebouncedFlowCollector(private val manager: LanguageServerManager2) {
    suspend fun run() {
        // Only the latest value after 3 seconds of quiet reaches the collector
        manager
            .flow
            .debounce(3000L)
            .collect(ManagerFlowCollector(manager))
    }
}
