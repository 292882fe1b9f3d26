/*
 * A language server for tests that runs in its own JVM from the test classpath, so the client
 * talks to it over a process's streams like any real server. One object implements the server,
 * text document and workspace services, and tells the client of each notification it gets as a
 * window/logMessage line, which the tests read as a log. executeCommand lets a test make the
 * server send a chosen request or notification to the client. main connects the launcher over
 * standard input and output, keeping the remote endpoint for raw notifications.
 */
package dev.ide.lsp

import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.messages.CancelParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageClientAware
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import java.util.concurrent.CompletableFuture

/** Serves `*.rec` files with [RecordingServer], started as its own process like any server. */
open class RecordingDescriptor(id: String = "recording", private val command: List<String>? = null) :
    LanguageServerDescriptor<LanguageServer>(id, LanguageServer::class.java) {
    /**
     * Without command, starts the same Java executable with the current classpath on this file's
     * main function.
     */
    override fun createCommandLine(project: Project) =
        command ?: listOf(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"), "dev.ide.lsp.RecordingServerKt")

    override fun isSupported(file: VirtualFile) = file.extension == "rec"

    /**
     * The language id appears in the logged didOpen line, which tests compare word for word.
     */
    override fun getLanguageId(file: VirtualFile) = "text"
}

/**
 * A server that tells the client each notification it gets as a log message, and plays the server's side of a
 * request to the client when asked with `workspace/executeCommand`.
 */
class RecordingServer : LanguageServer, LanguageClientAware, TextDocumentService, WorkspaceService {
    /**
     * Set by connect before the launcher listens, so every logging handler finds it.
     */
    private lateinit var client: LanguageClient
    /**
     * lsp4j's own Gson, which carries the type adapters for its Either and enum types.
     */
    private val gson = MessageJsonHandler(emptyMap()).gson

    private fun log(text: String) = client.logMessage(MessageParams(MessageType.Info, text))

    override fun connect(client: LanguageClient) {
        this.client = client
    }

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        // Full sync makes every didChange carry a single change with the whole text, which
        // didChange relies on; willSave and save with text make saving log both steps.
        val capabilities = ServerCapabilities().apply {
            setTextDocumentSync(TextDocumentSyncOptions().apply {
                openClose = true; change = TextDocumentSyncKind.Full; willSave = true; save = Either.forRight(SaveOptions(true))
            })
            setRenameProvider(true)
        }
        // The capabilities are logged from the common pool while the result is built.
        return CompletableFuture.supplyAsync {
            log("initialize " + gson.toJson(params.capabilities))
            InitializeResult(capabilities)
        }
    }

    override fun shutdown(): CompletableFuture<Any> = CompletableFuture.completedFuture(null)
    override fun exit() = System.exit(0)
    override fun getTextDocumentService() = this
    override fun getWorkspaceService() = this
    /**
     * get returns whichever side the token holds, string or number.
     */
    override fun cancelProgress(params: WorkDoneProgressCancelParams) = log("cancelProgress ${params.token.get()}")
    override fun didOpen(params: DidOpenTextDocumentParams) = params.textDocument.run { log("didOpen $uri $languageId $version $text") }
    override fun didChange(params: DidChangeTextDocumentParams) = log("didChange ${params.textDocument.version} ${params.contentChanges.single().text}")
    override fun willSave(params: WillSaveTextDocumentParams) = log("willSave ${params.textDocument.uri}")
    override fun didSave(params: DidSaveTextDocumentParams) = log("didSave ${params.text}")
    override fun didClose(params: DidCloseTextDocumentParams) = log("didClose ${params.textDocument.uri}")
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) = log("settings ${params.settings}")
    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) =
        log("watched " + params.changes.joinToString { "${it.type} ${it.uri.substringAfterLast('/')}" })

    override fun rename(params: RenameParams): CompletableFuture<WorkspaceEdit> =
        CompletableFuture.failedFuture(ResponseErrorException(ResponseError(-32803, "can't rename <${params.newName}>", null)))

    /** Runs the named request or notification to the client; answers what the client answered. */
    override fun executeCommand(params: ExecuteCommandParams): CompletableFuture<Any?> = CompletableFuture.supplyAsync {
        // Arguments arrive as Gson elements; only the first is read, as a string, and is null when
        // there is none.
        val arg = params.arguments.orEmpty().firstOrNull()?.let { (it as JsonPrimitive).asString }
        // Each branch's value becomes the command's answer; branches that end with get wait for
        // the client's reply first.
        when (params.command) {
            "register" -> client.registerCapability(RegistrationParams(listOf(Registration("w", "workspace/didChangeWatchedFiles",
                DidChangeWatchedFilesRegistrationOptions(listOf(FileSystemWatcher(Either.forLeft("**/*.txt"), WatchKind.Create + WatchKind.Delete)))))))
                .get()
            "unregister" -> client.unregisterCapability(UnregistrationParams(listOf(Unregistration("w", "workspace/didChangeWatchedFiles")))).get()
            "folders" -> gson.toJson(client.workspaceFolders().get())
            "configuration" -> gson.toJson(client.configuration(ConfigurationParams(listOf(ConfigurationItem().apply { section = arg }))).get())
            "message" -> client.showMessage(MessageParams(MessageType.valueOf(arg!!), "a $arg message"))
            "request" -> client.showMessageRequest(ShowMessageRequestParams(listOf(MessageActionItem("Yes"))).apply { message = "?" }).get()
            "document" -> client.showDocument(ShowDocumentParams(arg).apply { selection = Range(Position(0, 2), Position(0, 4)) }).get().isSuccess
            "trace" -> client.logTrace(LogTraceParams("a trace", null))
            "progress" -> {
                // Waits for the client to accept token p before sending progress for it.
                client.createProgress(WorkDoneProgressCreateParams(Either.forLeft("p"))).get()
                val begin = WorkDoneProgressBegin().apply { title = "Indexing"; cancellable = true; percentage = 0 }
                client.notifyProgress(ProgressParams(Either.forLeft("p"), Either.forLeft(begin)))
                client.notifyProgress(ProgressParams(Either.forLeft("p"), Either.forLeft(WorkDoneProgressReport().apply { message = "half"; percentage = 50 })))
                // Only with the argument end does the progress finish; otherwise it stays open for
                // the test to cancel.
                if (arg == "end") client.notifyProgress(ProgressParams(Either.forLeft("p"), Either.forLeft(WorkDoneProgressEnd())))
            }
            "cancelRequest" -> endpoint.notify("\$/cancelRequest", CancelParams().apply { id = arg })
            "partial" -> client.notifyProgress(ProgressParams(Either.forLeft(arg), Either.forRight(JsonArray().apply { if (arg != "empty") add(1) })))
            "refresh" -> listOf(client.refreshSemanticTokens(), client.refreshCodeLenses(), client.refreshInlayHints(),
                client.refreshInlineValues(), client.refreshDiagnostics()).forEach { it.get() }
            "edit" -> client.applyEdit(ApplyWorkspaceEditParams(gson.fromJson(arg, WorkspaceEdit::class.java))).get().isApplied
            else -> throw ResponseErrorException(ResponseError(-32601, "unknown command", null))
        }
    }
}

/**
 * Kept at file level so that executeCommand can send $/cancelRequest, a notification the client
 * proxy has no method for.
 */
private lateinit var endpoint: RemoteEndpoint

fun main() {
    val server = RecordingServer()
    val launcher = LSPLauncher.createServerLauncher(server, System.`in`, System.out)
    endpoint = launcher.remoteEndpoint
    // Connected before listening starts, so the client is known when initialize arrives.
    server.connect(launcher.remoteProxy)
    // Blocks until the input stream ends, which keeps the process alive.
    launcher.startListening().get()
}
