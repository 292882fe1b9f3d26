package dev.j_a.ide.lsp.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUriProvider
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/** What [LanguageServerConfiguration.server] is: the running server with suspending calls. */
typealias SuspendingIdeLanguageServer = SuspendingLanguageServer<out LanguageServer>

/** One running language server of a project: what it was started with and what it answered to `initialize`. */
class LanguageServerConfiguration<T : LanguageServer>(
    val project: Project,
    val descriptor: LanguageServerDescriptor<out T>,
    val client: IdeLanguageClient,
    private val remoteServer: T,
    val initializeResult: InitializeResult,
    private val clientCapabilities: ClientCapabilities,
    private val serverCapabilities: ServerCapabilitiesStore,
    private val uriProvider: DocumentUriProvider,
    val disposable: Disposable,
) {
    val id: String get() = descriptor.id
    // This is the descriptor's logger, whose category is `#lsp.` followed by the id.
    val logger: Logger get() = descriptor.serverSupport.logger
    // Null where the server sent no serverInfo.
    val serverInfo: ServerInfo? get() = initializeResult.serverInfo
    // Read once from the `initialize` result. It is UTF-16 where the server named no encoding or
    // an unknown one, and every range of this server is converted with it.
    val positionEncoding: PositionEncoding = PositionEncoding.of(initializeResult.capabilities.positionEncoding)
    // Made once, so every caller shares the same wrapper around the remote server.
    val server: SuspendingIdeLanguageServer = SuspendingLanguageServer(remoteServer)

    // Gives the URI pair for a file of the IDE. The server gets the serverUri part.
    fun uriFromClient(file: VirtualFile): DocumentUri = uriProvider.fromClient(file)

    // Maps a URI that came from the server back to the pair. Its clientUri is the IDE's file URL.
    fun uriFromServer(uri: String): DocumentUri = uriProvider.fromServer(uri)

    /** Whether the server handles [serverFeature] (for [file], where given) and the client declared [clientFeature]. */
    fun isSupported(file: VirtualFile?, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean =
        (file == null || descriptor.isSupported(file)) &&
            (clientFeature == null || clientCapabilities.contains(clientFeature)) &&
            (serverFeature.isStaticallySupported(initializeResult.capabilities) || serverCapabilities.isRegistered(serverFeature, file))

    /** Sends a notification to the server right away. */
    fun sendRequest(block: T.() -> Unit) = remoteServer.block()

    /** Runs a request against the server and returns what [block] makes of its answer. */
    suspend fun <R> sendRequestAsync(block: suspend (T) -> R): R = block(remoteServer)
}
