/*
 * Declares what the IDE does for each request and notification a server sends, plus the
 * bookkeeping of which documents are open on it. Requests that answer the server or wait on the
 * IDE are suspending; telemetryEvent, notifyProgress and logTrace are plain calls.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder

/** The IDE's side of the protocol: what a server asks of the client, with suspending calls. */
interface IdeLanguageClient {
    val workDoneSequence: IntWorkDoneSequence

    fun isManaged(uri: DocumentUri): Boolean

    /** Marks the file as open on the server; false where it already was. */
    fun manage(file: VirtualFile): Boolean

    /**
     * Counterpart of manage, keyed by the document URI rather than the file.
     */
    fun unmanage(uri: DocumentUri): Boolean

    suspend fun registerCapability(params: RegistrationParams)

    suspend fun unregisterCapability(params: UnregistrationParams)

    /**
     * Answers workspace/applyEdit; the response tells the server whether the edit was applied.
     */
    suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse

    fun telemetryEvent(event: Any?)

    suspend fun publishDiagnostics(params: PublishDiagnosticsParams)

    suspend fun showMessage(params: MessageParams)

    /**
     * The chosen action, or null where none was chosen.
     */
    suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem?

    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult

    /**
     * The folders answered to workspace/workspaceFolders.
     */
    suspend fun workspaceFolders(): List<WorkspaceFolder>

    // `workspace/configuration`; not named `configuration`, which would clash with the implementation's property of that name
    suspend fun workspaceConfiguration(params: ConfigurationParams): List<Any?>

    /**
     * Answers window/workDoneProgress/create; the progress itself then arrives through
     * notifyProgress.
     */
    suspend fun createProgress(params: WorkDoneProgressCreateParams)

    fun notifyProgress(params: ProgressParams)

    suspend fun logMessage(params: MessageParams)

    fun logTrace(params: LogTraceParams)

    /**
     * Each refresh call answers the matching workspace refresh request of the server.
     */
    suspend fun refreshSemanticTokens()

    suspend fun refreshCodeLenses()

    suspend fun refreshInlayHints()

    suspend fun refreshInlineValues()

    suspend fun refreshDiagnostics()
}
