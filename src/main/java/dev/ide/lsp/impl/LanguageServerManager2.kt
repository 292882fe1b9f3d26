/*
 * Keeps one ServerHolder per descriptor in a concurrent map. fileOpened creates holders for the
 * descriptors that support a file, and runAll starts each one under its mutex. start runs the
 * process, connects an lsp4j launcher to its streams, performs initialize and initialized, and
 * stores the configuration and session in the holder. It then notifies listeners and starts
 * document synchronization. When the process exits, serverEnded disposes the configuration and
 * emits the ended holders into flow. The collector launched in init hands that list back into the
 * restart path. dispose marks every holder stopped before shutting servers down, which blocks any
 * further restart.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.features.documentSynchronization.DocumentSynchronizer
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp.kotlin.services.adapters.cancellationWrapper
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.services.ServiceEndpoints
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** The name that [ServerStartedNotifier] and [LanguageServerAction] give a running server's configuration. */
typealias LanguageServerHost = LanguageServerConfiguration<*>

/** One server of the manager: its process and configuration while it runs, and how often it was started. */
class ServerHolder<T : LanguageServer>(val descriptor: LanguageServerDescriptor<out T>) {
    // Serializes the checks and starts for this holder, so two files opened together cannot launch
    // two processes.
    val mutex = Mutex()
    // Counts every start, failed ones included. The flow filter uses attempts > 0 to skip holders
    // that were never started.
    var attempts = 0
    @Volatile var process: Process? = null
    @Volatile var configuration: LanguageServerConfiguration<T>? = null
    @Volatile var session: LanguageServerSession<*>? = null
    // Set only by dispose. Once true it blocks restarts and emissions into flow.
    @Volatile var stopped = false

    // False when no process has been recorded.
    val isRunning: Boolean get() = process?.isAlive == true
}

/**
 * Each emitted list of ended holders is passed straight to runAll.
 */
internal class ManagerFlowCollector(private val manager: LanguageServerManager2) : kotlinx.coroutines.flow.FlowCollector<List<ServerHolder<LanguageServer>>> {
    override suspend fun emit(value: List<ServerHolder<LanguageServer>>) = manager.runAll(value)
}

/** Starts the servers of the files opened in the project's editors. */
internal class ServerStartingFileListener(private val project: Project) : FileEditorManagerListener {
    /**
     * The cast holds only while the project's LanguageServerManager is a LanguageServerManager2.
     */
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) =
        (LanguageServerManager.getInstance(project) as LanguageServerManager2).fileOpened(file)
}

/** The project's language servers: one a descriptor, started for the files that it supports and again when it ends. */
class LanguageServerManager2(val project: Project) : LanguageServerManager, Disposable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val holders = ConcurrentHashMap<LanguageServerDescriptor<*>, ServerHolder<LanguageServer>>()
    /**
     * A gson configured with lsp4j's adapters for the client's methods. It is handed to the client
     * and the synchronizer for converting untyped JSON values.
     */
    private val gson = MessageJsonHandler(ServiceEndpoints.getSupportedMethods(LanguageClient::class.java)).gson

    val servers: Collection<ServerHolder<LanguageServer>> get() = holders.values

    /** The servers whose process ended without being stopped. */
    val flow = MutableSharedFlow<List<ServerHolder<LanguageServer>>>(extraBufferCapacity = 16)

    init {
        // Launched in the manager's scope at construction, so it lives until dispose cancels that
        // scope.
        scope.launch { DebouncedFlowCollector(this@LanguageServerManager2).run() }
    }

    /**
     * Only holders with a configuration are searched, so servers that are starting or have ended
     * never match.
     */
    override fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>> =
        holders.values.mapNotNull { it.configuration }.filter(predicate)

    /**
     * computeIfAbsent keeps exactly one holder per descriptor. Opening a second file of the same
     * language reuses that holder, and runAll then skips it while it is running.
     */
    fun fileOpened(file: VirtualFile) {
        val servers = LanguageServerDescriptor.EP_NAME.extensionList.filter { it.isSupported(file) }
            .map { holders.computeIfAbsent(it) { descriptor -> ServerHolder(descriptor) } }
        if (servers.isNotEmpty()) scope.launch { runAll(servers) }
    }

    suspend fun runAll(servers: List<ServerHolder<LanguageServer>>) {
        for (holder in servers) {
            holder.mutex.withLock {
                // The state is checked again under the lock, because a start queued earlier may
                // have just finished.
                if (!holder.isRunning && !holder.stopped && !project.isDisposed) start(holder)
            }
        }
    }

    private suspend fun start(holder: ServerHolder<LanguageServer>) {
        // The count goes up before anything can fail, so the first start reports 1 and a restart
        // 2.
        val attempt = ++holder.attempts
        val descriptor = holder.descriptor
        var process: Process? = null
        try {
            // The server runs in the project's base directory, and its stderr is discarded.
            process = ProcessBuilder(descriptor.createCommandLine(project)).directory(File(project.basePath))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val clientCapabilities = ClientCapabilitiesFactory.createClientCapabilities()
            val client = IdeLanguageClientImpl(project, descriptor, IntWorkDoneSequence(), clientCapabilities)
            // Each server gets its own scope, limited to one task at a time. Callbacks and queued
            // notifications for that server therefore run one after another.
            val serverScope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
            val launcher = Launcher.Builder<LanguageServer>()
                .setLocalService(LanguageClientAdapter(client, serverScope))
                .setRemoteInterface(descriptor.serverInterface)
                .setInput(process.inputStream)
                .setOutput(process.outputStream)
                .wrapMessages(cancellationWrapper(client))
                .create()
            // Listening starts before initialize is sent, so the reply can be read.
            launcher.startListening()
            val server = launcher.remoteProxy
            val session = LanguageServerSession(server, serverScope)
            val uriMapper = DocumentUriMapper()
            client.initialize(session, gson, uriMapper)

            val folders = descriptor.workspaceFolders.findWorkspaceFolders(project)
            val initializing = server.initialize(InitializeParams().apply {
                processId = ProcessHandle.current().pid().toInt()
                clientInfo = ClientInfo("lsp-client")
                capabilities = clientCapabilities
                initializationOptions = descriptor.initializationOptions
                // rootUri is the first workspace folder, or null when there are none.
                rootUri = folders.firstOrNull()?.let { uriMapper.fromClient(it).serverUri }
                workspaceFolders = folders.map { org.eclipse.lsp4j.WorkspaceFolder(uriMapper.fromClient(it).serverUri, it.name) }
            })
            val exited = process.onExit()
            // If the process exits before it replies, the pending request fails and await throws
            // into the catch below. After a reply has arrived, completeExceptionally has no
            // effect.
            exited.thenRun { initializing.completeExceptionally(LanguageServerException("The server ended before it answered initialize")) }
            val result = initializing.await()

            val disposable = Disposer.newDisposable("language server ${descriptor.id}")
            // Disposing the configuration cancels the server's scope, which ends its pending
            // notifications.
            Disposer.register(disposable) { serverScope.cancel() }
            val configuration = LanguageServerConfiguration(
                project, descriptor, client, server, result, clientCapabilities, client.serverCapabilities, uriMapper, disposable,
            )
            client.configure(configuration)
            // initialized is sent only after the client has its configuration, so server requests
            // that follow can be answered.
            server.initialized(InitializedParams())
            // The holder is filled in before listeners are told, so findServerConfigurations
            // already returns the new configuration when they run.
            holder.process = process
            holder.configuration = configuration
            holder.session = session
            ServerStartedNotifier(attempt, project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC), configuration).run()
            DocumentSynchronizer(configuration, session, client.serverCapabilities, gson).start()

            // Registered last, so an exit during startup goes to the catch path and not here. If
            // the process has already exited, thenRun runs at once.
            exited.thenRun { serverEnded(holder, configuration, client) }
        } catch (e: Exception) {
            // The reported code is the process's exit value when it has ended. It is -1 when there
            // was no process, or when the process was still alive and had to be killed.
            val code = process?.let { if (it.isAlive) it.destroyForcibly().let { -1 } else it.exitValue() } ?: -1
            ServerStartFailedNotifier(this, descriptor, code, e).run()
        }
    }

    // releases what a running server held, once, whether it ended by itself or was stopped; a second caller waits for it
    private fun serverEnded(holder: ServerHolder<LanguageServer>, configuration: LanguageServerConfiguration<*>, client: IdeLanguageClientImpl) {
        // The identity check lets only the first call for this configuration release it. A later
        // call, or one for an older configuration after a restart, returns without doing anything.
        synchronized(holder) {
            if (holder.configuration !== configuration) return
            holder.configuration = null
            Disposer.dispose(configuration.disposable)
            client.disposeProgress()
        }
        // Emits every holder that has been started, is not running and is not stopped. When the
        // buffer is full, tryEmit drops the list.
        if (!holder.stopped) flow.tryEmit(holders.values.filter { !it.stopped && !it.isRunning && it.attempts > 0 })
    }

    /** Stops the servers: `shutdown` and `exit`, then their configurations go, then their processes. */
    override fun dispose() {
        // Blocks the disposing thread until each server has been handled, one server at a time.
        runBlocking {
            for (holder in holders.values) {
                // Set before anything is sent, so the exit this causes does not trigger a restart.
                holder.stopped = true
                val configuration = holder.configuration ?: continue
                // The 5000 ms limit covers shutdown, exit and the wait for the process together.
                // On timeout the cleanup below still runs.
                withTimeoutOrNull(5000) {
                    configuration.sendRequestAsync { it.shutdown().await() }
                    configuration.sendRequest { exit() }
                    holder.process?.onExit()?.await()
                }
                // Called directly because the exit callback may not have run yet. The identity
                // check makes whichever call comes second do nothing.
                serverEnded(holder, configuration, configuration.client as IdeLanguageClientImpl)
                holder.process?.destroy()
            }
        }
        // Cancelling the scope ends the restart collector and any start still pending.
        scope.cancel()
    }
}
