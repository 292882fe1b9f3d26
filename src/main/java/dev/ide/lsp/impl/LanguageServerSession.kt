package dev.ide.lsp.impl

import com.google.gson.JsonArray
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap

/** Takes the partial results that the server sends for one request's token. */
interface PartialResultHandler {
    val scope: CoroutineScope

    /** The server sent an empty partial result: ask again. */
    suspend fun refresh()

    /**
     * Gets the items of one partial result that the server sent for this handler's token.
     */
    suspend fun apply(items: JsonArray)
}

/** One connection to a server: the scope its calls run in, and the partial-result handlers by token. */
class LanguageServerSession<T : LanguageServer>(@Suppress("UNUSED_PARAMETER") server: T, val serverScope: CoroutineScope) {
    /**
     * Keyed by the partial-result token, which the protocol allows to be a string or an integer.
     * The map is concurrent, so tokens can be added and removed from any thread.
     */
    val handlers = ConcurrentHashMap<Either<String, Int>, PartialResultHandler>()
}
