/*
 * Puts lsp4j's future-based client interface on top of a suspending client, and supplies a message
 * wrapper that reports the server's cancellations. Requests become futures run in the scope, so
 * the server gets the client's answer or its failure. Most notifications are launched there and
 * not awaited. telemetryEvent, notifyProgress and logTrace call the client at once on lsp4j's
 * thread. The wrapper sits in front of the endpoint's consumer, only looks at each message and
 * passes every one on unchanged.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.api.IdeLanguageClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.messages.CancelParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/** Told of the server's `$/cancelRequest`. */
interface CancellationListener {
    /**
     * JSON-RPC ids are strings or numbers, so the id arrives as one or the other.
     */
    fun requestCancelled(id: Either<String, Int>)
}

/** Hands a server's `$/cancelRequest` to [listener] before the endpoint handles it; for `Launcher.Builder.wrapMessages`. */
fun cancellationWrapper(listener: CancellationListener) = java.util.function.Function<MessageConsumer, MessageConsumer> { consumer ->
    MessageConsumer { message ->
        val params = (message as? NotificationMessage)?.takeIf { it.method == "\$/cancelRequest" }?.params as? CancelParams
        // rawId holds a string or a Number; a number is narrowed with toInt so that the listener
        // sees the same Either shape as the client's request ids.
        params?.rawId?.let { id -> listener.requestCancelled(if (id.isLeft) Either.forLeft(id.left) else Either.forRight(id.right.toInt())) }
        // The listener runs first, so it hears of the cancellation before the endpoint acts on it.
        consumer.consume(message)
    }
}

/** lsp4j's [LanguageClient] on top of the suspending [IdeLanguageClient]: each call runs in [scope]. */
class LanguageClientAdapter(private val client: IdeLanguageClient, private val scope: CoroutineScope) : LanguageClient {
    /**
     * The future completes with the block's result, or exceptionally when the block throws, and
     * lsp4j sends that back as the reply.
     */
    private fun <R> request(block: suspend () -> R): CompletableFuture<R> = scope.future { block() }

    /**
     * lsp4j types these replies as Void futures, which can only complete with null.
     */
    private fun unit(block: suspend () -> Unit): CompletableFuture<Void?> = scope.future { block(); null }

    private fun notification(block: suspend () -> Unit) {
        // Nothing is returned to the server, so it does not wait and a failure here does not reach
        // it.
        scope.launch { block() }
    }

    override fun registerCapability(params: RegistrationParams): CompletableFuture<Void?> = unit { client.registerCapability(params) }
    override fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void?> = unit { client.unregisterCapability(params) }
    override fun applyEdit(params: ApplyWorkspaceEditParams) = request { client.applyEdit(params) }
    /**
     * Runs synchronously on the caller's thread, outside scope, unlike the launched notifications.
     */
    override fun telemetryEvent(`object`: Any?) = client.telemetryEvent(`object`)
    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) = notification { client.publishDiagnostics(diagnostics) }
    override fun showMessage(messageParams: MessageParams) = notification { client.showMessage(messageParams) }
    override fun showMessageRequest(requestParams: ShowMessageRequestParams) = request { client.showMessageRequest(requestParams) }
    override fun showDocument(params: ShowDocumentParams) = request { client.showDocument(params) }
    override fun workspaceFolders() = request { client.workspaceFolders() }
    /**
     * lsp4j calls this request configuration; the suspending client names it
     * workspaceConfiguration.
     */
    override fun configuration(configurationParams: ConfigurationParams) = request { client.workspaceConfiguration(configurationParams) }
    override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void?> = unit { client.createProgress(params) }
    /**
     * Called directly, so progress updates reach the client in the order the server sent them.
     */
    override fun notifyProgress(params: ProgressParams) = client.notifyProgress(params)
    override fun logMessage(message: MessageParams) = notification { client.logMessage(message) }
    override fun logTrace(params: LogTraceParams) = client.logTrace(params)
    override fun refreshSemanticTokens(): CompletableFuture<Void?> = unit { client.refreshSemanticTokens() }
    override fun refreshCodeLenses(): CompletableFuture<Void?> = unit { client.refreshCodeLenses() }
    override fun refreshInlayHints(): CompletableFuture<Void?> = unit { client.refreshInlayHints() }
    override fun refreshInlineValues(): CompletableFuture<Void?> = unit { client.refreshInlineValues() }
    override fun refreshDiagnostics(): CompletableFuture<Void?> = unit { client.refreshDiagnostics() }
}
