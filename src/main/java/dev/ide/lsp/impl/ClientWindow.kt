/*
 * Helpers that show a server's window requests in the IDE: notifications, choice dialogs and
 * opening documents. findConfiguration works back from a client instance to its configuration by
 * searching the managers of all open projects for the configuration whose client is that exact
 * object. The results go back as LSP values, such as a ShowDocumentResult of false whenever a step
 * fails.
 */
package dev.ide.lsp.impl

import com.intellij.notification.NotificationType
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.WorkspaceFolder

// The open project whose manager runs [client], with the client's configuration
private fun findConfiguration(client: IdeLanguageClientImpl): LanguageServerConfiguration<*>? =
    ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { project: Project ->
        LanguageServerManager.getInstance(project).findServerConfigurations { it.client === client }.firstOrNull()
    }

/**
 * Only Error and Warning keep their severity. Info, Log and any other type become INFORMATION. The
 * notification is given a null project when the client's configuration is not found.
 */
internal fun showMessageOnEdt(
    params: MessageParams,
    @Suppress("UNUSED_PARAMETER") messageType: ClientWindowUserInterfaceSupport.MessageDisplayType,
    support: ClientWindowUserInterfaceSupport,
    serverName: String,
    client: IdeLanguageClientImpl,
) {
    val type = when (params.type) {
        MessageType.Error -> NotificationType.ERROR
        MessageType.Warning -> NotificationType.WARNING
        else -> NotificationType.INFORMATION
    }
    support.getMessageGroup(LanguageServerMessageGroupType.ServerMessage)
        .createNotification(serverName, params.message, type)
        .notify(findConfiguration(client)?.project)
}

/**
 * showDialog returns the index of the pressed button, with button 0 as the default. getOrNull
 * turns an index with no matching action, such as that of a dismissed dialog, into null. A request
 * with no actions shows a dialog without buttons and always returns null.
 */
internal fun showMessageRequestOnEdt(params: ShowMessageRequestParams, client: IdeLanguageClientImpl, serverName: String): MessageActionItem? {
    val actions = params.actions.orEmpty()
    val chosen = Messages.showDialog(params.message, serverName, actions.map { it.title }.toTypedArray(), 0, null)
    return actions.getOrNull(chosen)
}

/** Opens the document in an editor of the client's project, with the selection where one is asked for. */
internal fun showDocumentOnEdt(params: ShowDocumentParams, client: IdeLanguageClientImpl): ShowDocumentResult {
    // Each failure returns false: no configuration for the client, a URI that cannot be mapped
    // (the exception is caught by runCatching), no file for that URL, or no text editor.
    val configuration = findConfiguration(client) ?: return ShowDocumentResult(false)
    val file = runCatching { VirtualFileManager.getInstance().findFileByUrl(configuration.uriFromServer(params.uri).clientUri) }.getOrNull()
        ?: return ShowDocumentResult(false)
    val editor = FileEditorManager.getInstance(configuration.project)
        .openTextEditor(OpenFileDescriptor(configuration.project, file), params.takeFocus ?: false)
        ?: return ShowDocumentResult(false)
    // The selection is converted with the server's position encoding. When it converts, the range
    // is selected and the caret is moved to its start. When it does not, the file is still opened
    // and true is returned.
    params.selection?.let { configuration.positionEncoding.rangeToTextRange(editor.document, it) }?.let {
        editor.selectionModel.setSelection(it.startOffset, it.endOffset)
        editor.caretModel.moveToOffset(it.startOffset)
    }
    return ShowDocumentResult(true)
}

/**
 * Returns null for anything that is not a directory.
 */
internal fun VirtualFile.toWorkspaceFolder(configuration: LanguageServerConfiguration<*>): WorkspaceFolder? =
    if (isDirectory) WorkspaceFolder(configuration.uriFromClient(this).serverUri, name) else null
