/*
 * Carries out a server's workspace edit in the IDE. Each entry is either a list of text edits,
 * applied to the file's document, or a create, rename or delete of a file through the local file
 * system. URIs from the server are mapped to client URIs by the configuration and then looked up
 * as virtual files. Failing to find a file, document or folder throws IOException, and the entries
 * after it are not applied.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import java.io.IOException
import java.nio.file.Path

/** Applies a server's workspace edit: text edits to the documents, open or not, and file operations. Run it in a write command. */
object WorkspaceEditApplier {
    fun apply(configuration: LanguageServerConfiguration<*>, edit: WorkspaceEdit) = applyWorkspaceEdit(configuration, edit)

    fun applyWorkspaceEdit(configuration: LanguageServerConfiguration<*>, edit: WorkspaceEdit) {
        // documentChanges are applied in their listed order, so a file created by one entry can be
        // edited by a later one; changes is read only when documentChanges is absent.
        edit.documentChanges?.forEach { change ->
            if (change.isLeft) applyTextEdits(configuration, change.left.textDocument.uri, change.left.edits)
            else applyResourceOperation(configuration, change.right)
        }
        if (edit.documentChanges == null) edit.changes?.forEach { (uri, edits) -> applyTextEdits(configuration, uri, edits) }
    }

    private fun path(configuration: LanguageServerConfiguration<*>, uri: String) =
        configuration.uriFromServer(uri).clientUri.removePrefix("file://")

    /**
     * For example, with edits in the order insert "a" at 5, insert "b" at 5, replace 5..8 with
     * "X", the reversed list sorts stably to X, b, a, which leaves "abX" at offset 5. Working from
     * the end keeps the offsets of the edits not yet applied valid.
     */
    private fun applyTextEdits(configuration: LanguageServerConfiguration<*>, uri: String, edits: List<TextEdit>) {
        val file = VirtualFileManager.getInstance().findFileByUrl(configuration.uriFromServer(uri).clientUri)
            ?: throw IOException("No file for $uri")
        val document = FileDocumentManager.getInstance().getDocument(file) ?: throw IOException("No document for $uri")
        // from the end; at one offset the replacement goes first, then the inserts from the last, so they read in the edit's order
        edits.asReversed().map { configuration.positionEncoding.rangeToTextRange(document, it.range) to it.newText }
            .sortedWith(compareByDescending<Pair<TextRange, String>> { it.first.startOffset }.thenByDescending { it.first.endOffset })
            .forEach { (range, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
    }

    private fun applyResourceOperation(configuration: LanguageServerConfiguration<*>, operation: ResourceOperation) {
        val files = LocalFileSystem.getInstance()
        when (operation) {
            is CreateFile -> {
                val path = Path.of(path(configuration, operation.uri))
                val existing = files.findFileByPath(path.toString())
                // With overwrite, an existing file is emptied through its document rather than
                // created again. With neither flag set, it falls through to the create branch.
                if (existing != null && operation.options?.overwrite == true) FileDocumentManager.getInstance().getDocument(existing)?.setText("")
                else if (existing == null || operation.options?.ignoreIfExists != true) {
                    val parent = files.findFileByPath(path.parent.toString()) ?: throw IOException("No folder for ${operation.uri}")
                    parent.createChildData(this, path.fileName.toString())
                }
            }
            is RenameFile -> {
                val file = files.findFileByPath(path(configuration, operation.oldUri)) ?: throw IOException("No file for ${operation.oldUri}")
                val target = Path.of(path(configuration, operation.newUri))
                val existing = files.findFileByPath(target.toString())
                if (existing != null) {
                    // return leaves the whole operation, so the file stays where it is.
                    if (operation.options?.ignoreIfExists == true) return
                    if (operation.options?.overwrite == true) existing.delete(this)
                }
                // Moving and renaming are separate steps: the file first moves to the target
                // folder, then takes the target name where that differs.
                if (target.parent != file.toNioPath().parent) {
                    file.move(this, files.findFileByPath(target.parent.toString()) ?: throw IOException("No folder for ${operation.newUri}"))
                }
                if (target.fileName.toString() != file.name) file.rename(this, target.fileName.toString())
            }
            is DeleteFile -> {
                val file = files.findFileByPath(path(configuration, operation.uri))
                if (file != null) file.delete(this)
                else if (operation.options?.ignoreIfNotExists != true) throw IOException("No file for ${operation.uri}")
            }
        }
    }
}
