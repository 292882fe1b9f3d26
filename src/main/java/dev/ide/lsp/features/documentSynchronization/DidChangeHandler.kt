package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.services.LanguageServer

/** Hands the file over to [TextSync] for this server. This has no return value. */
internal suspend fun SuspendingLanguageServer<out LanguageServer>.didChange(
  configuration: LanguageServerConfiguration<*>,
  file: VirtualFile,
) {
  TextSync.synchronize(this, configuration, file)
}
