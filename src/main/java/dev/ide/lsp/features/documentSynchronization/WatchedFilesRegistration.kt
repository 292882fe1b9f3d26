/*
 * Applies a file-watcher registration. The register method passes the synchronizer, the
 * configuration, the synchronizer's own watcher target and the watcher list from the options to
 * the registerWatchers method called on DocumentSynchronizer itself.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.LanguageServerConfiguration

import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions

internal class WatchedFilesRegistration(
    private val synchronizer: DocumentSynchronizer,
    private val configuration: LanguageServerConfiguration<*>,
    private val options: DidChangeWatchedFilesRegistrationOptions
) {
    fun register() {
        DocumentSynchronizer.registerWatchers(
            synchronizer,
            configuration,
            synchronizer.watcherTarget(),
            options.watchers
        )
    }

}
