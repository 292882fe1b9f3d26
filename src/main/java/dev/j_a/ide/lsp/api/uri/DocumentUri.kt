package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.TextDocumentIdentifier

/** A document's URI as the IDE names it ([clientUri], a file URL) and as it is sent to the server ([serverUri]). */
data class DocumentUri(val clientUri: String, val serverUri: String)

object DocumentUris {
    /**
     * The identifier carries the serverUri, the form of the URI that the server knows.
     */
    fun asIdentifier(uri: DocumentUri) = TextDocumentIdentifier(uri.serverUri)
}

/** Maps files to the URIs a server uses, and back. */
interface DocumentUriProvider {
    fun fromClient(file: VirtualFile): DocumentUri

    fun fromServer(uri: String): DocumentUri
}
