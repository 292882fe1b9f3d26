package dev.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUriProvider
import java.net.URI
import java.nio.file.Path

/** Local files: the IDE's file URL on one side, the file's `file:` URI on the server's. */
class DocumentUriMapper : DocumentUriProvider {
    /**
     * toNioPath works only for local files; others throw.
     */
    override fun fromClient(file: VirtualFile) = DocumentUri(file.url, file.toNioPath().toUri().toString())

    override fun fromServer(uri: String) = DocumentUri("file://" + Path.of(URI(uri)), uri)
}
