package dev.ide.lsp.impl

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import dev.j_a.ide.lsp.ServerCapabilitiesStoreImpl
import dev.j_a.ide.lsp.WorkDoneProgressManager
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUriProvider
import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon

class IdeLanguageClientImpl(
    private val project: Project,
    val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities
) : IdeLanguageClient, CancellationListener {

    private lateinit var workspaceServer: LanguageServerSession<out LanguageServer>
    private lateinit var configuration: LanguageServerConfiguration<*>
    lateinit var serverCapabilities: ServerCapabilitiesStore
        private set

    private val managedUris = CopyOnWriteArraySet<String>() // Set of clientUri
    private val routeRegisteredResponse = WorkDoneProgressManager(project) { token ->
        sendProgressCancel(token)
    }

    fun initialize(
        session: LanguageServerSession<*>,
        gson: Gson,
        uriMapper: DocumentUriMapper
    ) {
        this.workspaceServer = session
        this.serverCapabilities = ServerCapabilitiesStoreImpl(gson, uriMapper as DocumentUriProvider)
    }

    private fun requireFeature(feature: ClientFeature) {
        if (!clientCapabilities.contains(feature)) {
            logger.error(decodeString(-10977, 29447) + feature)
        }
    }

    fun configure(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration

        val projectConfiguration = descriptor.clientConfiguration
        projectConfiguration.addConfigurationListener(configuration.disposable) {
            notifyConfigurationChanged(configuration, it)
        }
    }

    fun disposeProgress() {
        try {
            routeRegisteredResponse.disposeAll()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.getInstance(RunSafely.javaClass).warn(decodeString(-10994, -12033), e)
        }
    }

    override fun isManaged(uri: DocumentUri): Boolean {
        return uri.clientUri in managedUris
    }

    override fun manage(file: VirtualFile): Boolean {
        return managedUris.add(configuration.uriFromClient(file).clientUri)
    }

    override fun unmanage(uri: DocumentUri): Boolean {
        return managedUris.remove(uri.clientUri).also {
            if (!it) logger.warn(decodeString(-10989, 9034) + uri)
        }
    }
    override fun requestCancelled(either: Either<String, Int>) {
        logger.debug(decodeString(-10995, -17131) + either)
        routeRegisteredResponse.cancel(either)
    }

    override suspend fun registerCapability(params: RegistrationParams) {
        for (registration in params.registrations) {
            serverCapabilities.register(registration)
        }
    }

    override suspend fun unregisterCapability(params: UnregistrationParams) {
        for (unregistration in params.unregisterations) {
            serverCapabilities.unregister(unregistration)
        }
    }

    override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        if (!::configuration.isInitialized) {
            logger.error(decodeString(-10999, -11189))
            return ApplyWorkspaceEditResponse(false)
        }

        writeCommandAction(project, params.label ?: LanguageServerMessageBundle.i18n(decodeString(-10987, -27338))) {
            performWorkspaceEdit(params)
        }

        withContext(Dispatchers.EDT) {
            PsiDocumentManager.getInstance(project).commitAllDocuments()
        }

        return ApplyWorkspaceEditResponse(true)
    }

    private fun performWorkspaceEdit(params: ApplyWorkspaceEditParams) {
        WorkspaceEditApplier.apply(configuration, params.edit)
    }

    override fun telemetryEvent(event: Any?) {

    }

    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        if (!::configuration.isInitialized) {
            logger.error(decodeString(-10998, -1492))
            return
        }
        val listener =
            project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)
        try {
            listener.receivedPushDiagnostics(configuration, params)
            refreshEditor(
                LanguageServerRefreshListener.EditorRefreshReason.TextDocumentPushDiagnostics,
                configuration.uriFromServer(params.uri)
            )
        } finally {
            listener.afterReceivedPushDiagnostics(configuration, params)
        }
    }

    override suspend fun showMessage(params: MessageParams) {
        descriptor.serverSupport.logger.debug(decodeString(-10980, 18214) + params.type + decodeString(-10984, -22313) + params.message)

        val windowUserInterfaceSupport = descriptor.clientCustomization.windowUserInterfaceSupport
        val messageType = windowUserInterfaceSupport.getMessageType(params)
        if (messageType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) return

        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decodeString(-10992, 11254))

        withContext(Dispatchers.EDT) {
            showMessageOnEdt(params, messageType, windowUserInterfaceSupport, serverName,this@IdeLanguageClientImpl)
        }
    }

    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        if (ApplicationManager.getApplication().isUnitTestMode) return null

        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decodeString(-10991, 8297))

        return withContext(Dispatchers.EDT) {
            showMessageRequestOnEdt(params,this@IdeLanguageClientImpl,serverName)
        }
    }

    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult {
        return withContext(Dispatchers.EDT) {
            showDocumentOnEdt(params,this@IdeLanguageClientImpl)
        }
    }

    override suspend fun workspaceFolders(): List<WorkspaceFolder> {
        val workspaceFolderProvider = descriptor.workspaceFolders
        val folders = workspaceFolderProvider.findWorkspaceFolders(project)
        return folders.mapNotNull { it.toWorkspaceFolder(configuration) }
    }

    override suspend fun configuration(params: ConfigurationParams): List<Any?> {
        val projectConfiguration = descriptor.clientConfiguration
        return params.items.map {
            projectConfiguration.getConfigurationValue(it)
        }
    }

    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {
        requireFeature(ClientFeatures.Window.workDoneProgressCreate)
        routeRegisteredResponse.create(params.token)
    }

    override fun notifyProgress(params: ProgressParams) {
        when {
            params.value.isLeft() -> {
                requireFeature(ClientFeatures.Window.workDoneProgressCreate)

                val token = params.token ?: throw IllegalArgumentException(decodeString(-10981, 3170))

                when (val left = params.value.left) {
                    is WorkDoneProgressBegin -> {
                        routeRegisteredResponse.begin(
                            token,
                            left.title,
                            left.message,
                            left.cancellable ?: false,
                            left.percentage
                        )
                    }
                    is WorkDoneProgressReport -> {
                        routeRegisteredResponse.report(
                            token,
                            left.message,
                            left.cancellable ?: false,
                            left.percentage
                        )
                    }
                    is WorkDoneProgressEnd -> {
                        routeRegisteredResponse.end(token, left.message)
                    }
                }
            }
            params.value.isRight() -> {
                val token = params.token
                    ?: throw IllegalArgumentException(decodeString(-10978, -9878))

                refreshEditorResponse(token, params.value.right)
            }
        }
    }

    override suspend fun logMessage(params: MessageParams) {
        if (project.isDisposed) return
        project.messageBus.syncPublisher(LanguageServerLogMessageListener.TOPIC)
            .logMessage(params)
    }

    override fun logTrace(params: LogTraceParams) {
        if (project.isDisposed) return
        project.messageBus.syncPublisher(LanguageServerLogMessageListener.TOPIC)
            .logTraceMessage(params)
    }

    override suspend fun refreshSemanticTokens() {
        refreshEditor(LanguageServerRefreshListener.EditorRefreshReason.SemanticTokens, null)
    }

    override suspend fun refreshCodeLenses() {
        refreshEditor(LanguageServerRefreshListener.EditorRefreshReason.CodeLenses, null)
    }

    override suspend fun refreshInlayHints() {
        refreshEditor(LanguageServerRefreshListener.EditorRefreshReason.InlayHints, null)
    }

    override suspend fun refreshInlineValues() {
        refreshEditor(LanguageServerRefreshListener.EditorRefreshReason.InlayValues, null)
    }

    override suspend fun refreshDiagnostics() {
        refreshEditor(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceDiagnostics, null)
    }

    private fun refreshEditor(reason: LanguageServerRefreshListener.EditorRefreshReason, uri: DocumentUri? = null) {
        assert(::configuration.isInitialized) { decodeString(-11000, 2108) }
        if (project.isDisposed) return

        LanguageServerRefreshListener.publishRefresh(project, configuration, reason, uri)
    }

    // Invoked by the progress manager when a work-done progress is cancelled on the client side
    private fun sendProgressCancel(token: Either<String, Int>) {
        if (!::workspaceServer.isInitialized) {
            logger.warn(decodeString(-10982, -8361) + token)
            return
        }
        workspaceServer.serverScope.launch {
            configuration.sendRequest { cancelProgress(WorkDoneProgressCancelParams(token)) }
        }
    }

    companion object {
        private val CHUNK_MASKS = intArrayOf(84, 28, 57, 48, 108, 71, 4)

        private val KEY_SHIFTS = intArrayOf(
            146, 60, 137, 20, 18, 161, 154, 37, 68, 52,
            142, 199, 153, 238, 200, 182, 165, 157, 108, 189,
            211, 206, 197, 225, 113, 19, 163, 185, 213, 251,
            221, 249, 17, 16, 124, 132, 34, 3, 234, 66,
            29, 207, 139, 111, 23, 175, 192, 57, 255, 243,
            239, 41, 51, 191, 28, 101, 71, 118, 128, 87,
            62, 105, 130, 38, 190, 244, 178, 149, 13, 94,
            164, 208, 187, 79, 73, 2, 188, 46, 143, 106,
            91, 59, 98, 92, 166, 22, 30, 99, 156, 241,
            201, 1, 123, 179, 26, 136, 222, 32, 53, 107,
            102, 9, 119, 176, 254, 15, 83, 177, 196, 50,
            7, 210, 224, 152, 159, 4, 65, 160, 117, 126,
            104, 133, 95, 44, 74, 14, 6, 43, 230, 183,
            78, 55, 127, 240, 110, 223, 167, 11, 36, 84,
            184, 77, 231, 141, 103, 67, 58, 69, 109, 155,
            85, 100, 173, 12, 45, 220, 8, 144, 82, 80,
            35, 49, 233, 170, 226, 168, 75, 115, 135, 186,
            86, 96, 147, 205, 162, 246, 145, 21, 120, 10,
            180, 56, 129, 212, 237, 72, 93, 27, 250, 202,
            70, 0, 24, 140, 227, 116, 242, 88, 114, 54,
            63, 248, 148, 236, 217, 48, 235, 33, 61, 198,
            172, 193, 214, 195, 40, 194, 228, 76, 25, 90,
            151, 150, 174, 204, 64, 138, 245, 42, 232, 203,
            39, 47, 209, 218, 121, 181, 89, 81, 158, 97,
            215, 171, 216, 253, 252, 125, 219, 247, 131, 5,
            229, 112, 31, 169, 134, 122
        )

        // Strings are kept encoded; the table is unpacked once and each entry decoded on first use
        private val encodedStrings: Array<String?> = decodeStringTable()
        private val decodedStrings = arrayOfNulls<String>(23)

        private val logger = Logger.getInstance(decodeString(-10979, -7581))

        private fun decodeStringTable(): Array<String?> {
            val table = arrayOfNulls<String>(23)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 24
            var position = -1
            var mask = 36
            var lastPart = false
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var i = 0
                do {
                    chars[i] = (chars[i].code xor (mask xor CHUNK_MASKS[i % 7])).toChar()
                    i++
                } while (i < chars.size)
                table[count++] = String(chars).intern()
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunkLength = 16
                position = -1
                mask = 125
                lastPart = true
            }
            return table
        }

        private fun decodeString(id: Int, key: Int): String {
            val index = (id xor 0xffffd51b.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                val shift = KEY_SHIFTS[chars[0].code and 0xff]
                var even = (key and 0xff) - shift
                if (even < 0) even += 256
                var odd = ((key and 0xffff) ushr 8) - shift
                if (odd < 0) odd += 256
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor even).toChar()
                        even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor odd).toChar()
                        odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        // Icon shown for a server message of the given type
        @JvmStatic
        private fun iconFor(type: MessageType): Icon = when (type) {
            MessageType.Error -> Messages.getErrorIcon()
            MessageType.Warning -> Messages.getWarningIcon()
            else -> Messages.getInformationIcon()
        }
    }
    private fun notifyConfigurationChanged(configuration: LanguageServerConfiguration<*>, settings: Any?) {
        if (!this.configuration.isSupported(
                null,
                ServerFeatures.Workspace.didChangeConfiguration,
                ClientFeatures.Workspace.didChangeConfiguration
            )
        ) {
            return
        }

        configuration.logger.debug(decodeString(-10988, -22677))
        this.configuration.sendRequest {
            workspaceService.didChangeConfiguration(DidChangeConfigurationParams(settings))
        }
    }
    private fun refreshEditorResponse(either: Either<String, Int>, response: Any?) {
        val handler = workspaceServer.handlers[either] ?: run {
            if (logger.isDebugEnabled) {
                logger.debug(decodeString(-10993, 17758) + either)
            }
            return
        }
        if (response == null || (response is JsonArray && response.isEmpty)) {
            logger.debug(decodeString(-10997, -28272) + either)
            handler.scope.launch {
                handler.refresh()
            }
        } else {
            assert(response is JsonArray) { decodeString(-10985, 28156) }
            val array = response as JsonArray
            handler.scope.launch {
                handler.apply(array)
            }
        }
    }
}
