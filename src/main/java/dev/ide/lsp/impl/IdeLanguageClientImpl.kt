/*
 * Receives the calls a language server makes to the IDE and routes each one to an IDE-side
 * service. Capability registrations go to a capabilities store. Workspace edits run inside a write
 * command, and the documents are then committed. Diagnostics, refresh requests and log output are
 * published on the project message bus, and progress notifications drive a
 * WorkDoneProgressManager. Message, request and document prompts run on the EDT. Callers must call
 * initialize and then configure before the server starts calling in, although several handlers
 * check `isInitialized` and degrade rather than fail.
 */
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

/**
 * One instance serves one server session. The descriptor supplies per-server customization, such
 * as window UI support, workspace folders and client configuration, and the clientCapabilities are
 * what `requireFeature` checks incoming calls against.
 */
class IdeLanguageClientImpl(
    private val project: Project,
    val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities
) : IdeLanguageClient, CancellationListener {

    /**
     * Set by `initialize`. `sendProgressCancel` checks it before use, while
     * `refreshEditorResponse` reads its handlers map without a check.
     */
    private lateinit var session: LanguageServerSession<out LanguageServer>
    /**
     * Set by `configure`. `applyEdit`, `publishDiagnostics`, `showMessage` and
     * `showMessageRequest` test `isInitialized` before using it; the other handlers assume it is
     * set.
     */
    private lateinit var configuration: LanguageServerConfiguration<*>
    /**
     * Readable from outside but assigned only in `initialize`, so any read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var serverCapabilities: ServerCapabilitiesStore
        private set

    /**
     * Keyed by the clientUri string alone, so two DocumentUri values with the same clientUri count
     * as one entry. The copy-on-write set lets server threads read it concurrently while `manage`
     * and `unmanage` write.
     */
    private val managedUris = CopyOnWriteArraySet<String>() // Set of clientUri
    /**
     * The lambda is the manager's way back to the server: when the user cancels a progress
     * indicator, the manager calls it with the token and it is forwarded as a cancel notification.
     */
    private val progressManager = WorkDoneProgressManager(project) { token ->
        sendProgressCancel(token)
    }

    /**
     * Must run before `registerCapability` or `unregisterCapability` reach `serverCapabilities`,
     * and before `sendProgressCancel` can send anything.
     */
    fun initialize(
        session: LanguageServerSession<*>,
        gson: Gson,
        uriMapper: DocumentUriMapper
    ) {
        this.session = session
        this.serverCapabilities = ServerCapabilitiesStoreImpl(gson, uriMapper)
    }

    /**
     * Logs an error when the client never advertised the feature, but does not throw, so the
     * calling handler still goes on to process the message.
     */
    private fun requireFeature(feature: ClientFeature) {
        if (!clientCapabilities.contains(feature)) {
            logger.error(decodeString(-10977, 29447) + feature)
        }
    }

    /**
     * Stores the configuration before registering the listener, because
     * `notifyConfigurationChanged` reads the field, not only its parameter. The listener is
     * registered against `configuration.disposable`.
     */
    fun configure(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration

        val projectConfiguration = descriptor.clientConfiguration
        projectConfiguration.addConfigurationListener(configuration.disposable) {
            notifyConfigurationChanged(configuration, it)
        }
    }

    /**
     * CancellationException is rethrown so coroutine cancellation still propagates; any other
     * failure while tearing down progress indicators is only logged as a warning.
     */
    fun disposeProgress() {
        try {
            progressManager.disposeAll()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.getInstance(RunSafely.javaClass).warn(decodeString(-10994, -12033), e)
        }
    }

    /**
     * Membership is decided by the clientUri string only.
     */
    override fun isManaged(uri: DocumentUri): Boolean {
        return uri.clientUri in managedUris
    }

    /**
     * Returns true only when the file's URI was not already present; managing the same file twice
     * returns false the second time.
     */
    override fun manage(file: VirtualFile): Boolean {
        return managedUris.add(configuration.uriFromClient(file).clientUri)
    }

    /**
     * Returns false and logs a warning when the URI was not being managed, for example after a
     * duplicate unmanage.
     */
    override fun unmanage(uri: DocumentUri): Boolean {
        return managedUris.remove(uri.clientUri).also {
            if (!it) logger.warn(decodeString(-10989, 9034) + uri)
        }
    }
    /**
     * The server cancelled the request with this id; the progress manager closes any progress tied
     * to it.
     */
    override fun requestCancelled(id: Either<String, Int>) {
        logger.debug(decodeString(-10995, -17131) + id)
        progressManager.cancel(id)
    }

    /**
     * Registrations are applied one at a time in the order the server sent them.
     */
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

    /**
     * Returns a not-applied response without touching any file if `configure` has not run.
     * Otherwise the edit runs as one write command, labelled by the server or by a bundle default,
     * and all documents are committed on the EDT so PSI reflects the edit before the server is
     * told it succeeded.
     */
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

    /**
     * All file changes are delegated to WorkspaceEditApplier, resolving URIs through the current
     * configuration.
     */
    private fun performWorkspaceEdit(params: ApplyWorkspaceEditParams) {
        WorkspaceEditApplier.apply(configuration, params.edit)
    }

    override fun telemetryEvent(event: Any?) {

    }

    /**
     * Dropped with an error log if `configure` has not run. The after-hook sits in `finally`, so
     * listeners get it even if the receive callback or the editor refresh throws.
     */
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

    /**
     * The message is always logged at debug level before the display type is checked. A Suppressed
     * type returns before any UI work or EDT switch.
     */
    override suspend fun showMessage(params: MessageParams) {
        descriptor.serverSupport.logger.debug(decodeString(-10980, 18214) + params.type + decodeString(-10984, -22313) + params.message)

        val windowUserInterfaceSupport = descriptor.clientCustomization.windowUserInterfaceSupport
        val messageType = windowUserInterfaceSupport.getMessageType(params)
        if (messageType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) return

        // Falls back to a bundle string when `configure` has not run or the server reported no
        // name.
        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decodeString(-10992, 11254))

        withContext(Dispatchers.EDT) {
            showMessageOnEdt(params, messageType, windowUserInterfaceSupport, serverName,this@IdeLanguageClientImpl)
        }
    }

    /**
     * In unit test mode no dialog is shown and null is returned, which means no action was chosen.
     */
    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        if (ApplicationManager.getApplication().isUnitTestMode) return null

        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decodeString(-10991, 8297))

        // The user's choice from the dialog on the EDT becomes the reply to the server.
        return withContext(Dispatchers.EDT) {
            showMessageRequestOnEdt(params,this@IdeLanguageClientImpl,serverName)
        }
    }

    /**
     * Opening the document happens on the EDT, and its outcome is returned as the
     * ShowDocumentResult.
     */
    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult {
        return withContext(Dispatchers.EDT) {
            showDocumentOnEdt(params,this@IdeLanguageClientImpl)
        }
    }

    /**
     * Folders that cannot be converted to a WorkspaceFolder are dropped by `mapNotNull` rather
     * than sent as null entries.
     */
    override suspend fun workspaceFolders(): List<WorkspaceFolder> {
        val workspaceFolderProvider = descriptor.workspaceFolders
        val folders = workspaceFolderProvider.findWorkspaceFolders(project)
        return folders.mapNotNull { it.toWorkspaceFolder(configuration) }
    }

    /**
     * Returns exactly one value per requested item, in the same order, with null where the
     * provider gives null, as the server matches results by position.
     */
    override suspend fun workspaceConfiguration(params: ConfigurationParams): List<Any?> {
        val projectConfiguration = descriptor.clientConfiguration
        return params.items.map {
            projectConfiguration.getConfigurationValue(it)
        }
    }

    /**
     * The token is only created here; `notifyProgress` later sends begin, report and end for it.
     */
    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {
        requireFeature(ClientFeatures.Window.workDoneProgressCreate)
        progressManager.create(params.token)
    }

    /**
     * The Either separates two payloads. Left is a standard work-done progress step. Right is any
     * other value sent under a token, which is handed to a registered partial-result handler.
     */
    override fun notifyProgress(params: ProgressParams) {
        when {
            params.value.isLeft() -> {
                requireFeature(ClientFeatures.Window.workDoneProgressCreate)

                // A progress step without a token cannot be matched to a created progress, so it
                // is rejected with IllegalArgumentException.
                val token = params.token ?: throw IllegalArgumentException(decodeString(-10981, 3170))

                when (val left = params.value.left) {
                    is WorkDoneProgressBegin -> {
                        progressManager.begin(
                            token,
                            left.title,
                            left.message,
                            left.cancellable ?: false,
                            left.percentage
                        )
                    }
                    is WorkDoneProgressReport -> {
                        progressManager.report(
                            token,
                            left.message,
                            left.cancellable ?: false,
                            left.percentage
                        )
                    }
                    is WorkDoneProgressEnd -> {
                        progressManager.end(token, left.message)
                    }
                }
            }
            // This branch skips the `requireFeature` check, because the payload is not work-done
            // progress.
            params.value.isRight() -> {
                val token = params.token
                    ?: throw IllegalArgumentException(decodeString(-10978, -9878))

                refreshEditorResponse(token, params.value.right)
            }
        }
    }

    /**
     * Messages arriving after the project is disposed are dropped, since its message bus can no
     * longer be used.
     */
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

    /**
     * The five refresh requests below pass no document URI, because the server asks for a refresh
     * across documents rather than of a single file.
     */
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

    /**
     * The assert only fires when JVM assertions are enabled; without them a missing configuration
     * makes the publish call throw instead.
     */
    private fun refreshEditor(reason: LanguageServerRefreshListener.EditorRefreshReason, uri: DocumentUri? = null) {
        assert(::configuration.isInitialized) { decodeString(-11000, 2108) }
        // Skipping disposed projects keeps late server messages from reaching a torn-down message
        // bus.
        if (project.isDisposed) return

        LanguageServerRefreshListener.publishRefresh(project, configuration, reason, uri)
    }

    // Invoked by the progress manager when a work-done progress is cancelled on the client side
    private fun sendProgressCancel(token: Either<String, Int>) {
        // If the session was never initialized, the cancel request is logged and dropped.
        if (!::session.isInitialized) {
            logger.warn(decodeString(-10982, -8361) + token)
            return
        }
        // Launched in the session's server scope so the progress manager's caller is not blocked,
        // and the send is tied to the session's lifetime.
        session.serverScope.launch {
            configuration.sendRequest { cancelProgress(WorkDoneProgressCancelParams(token)) }
        }
    }

    companion object {
        /**
         * Per-position masks for `decodeStringTable`, applied cyclically with index i % 7.
         */
        private val CHUNK_MASKS = intArrayOf(84, 28, 57, 48, 108, 71, 4)

        /**
         * 256 entries, one for each value of a byte; `decodeString` indexes it with the low byte
         * of the first encoded character.
         */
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
        /**
         * One cache slot per table entry; both arrays hold 23 entries, so the index computed by
         * `decodeString` must fall below 23.
         */
        private val decodedStrings = arrayOfNulls<String>(23)

        /**
         * Declared after `encodedStrings` and `decodedStrings` on purpose: companion properties
         * initialize in order, and this call reads both.
         */
        private val logger = Logger.getInstance(decodeString(-10979, -7581))

        /**
         * Unpacks two data segments into 23 table entries. Each chunk is XORed with `mask xor
         * CHUNK_MASKS[i % 7]`, and the character right after a chunk gives the next chunk's
         * length. Starting `position` at -1 and incrementing it first makes the first chunk begin
         * at 0. For example, with `chunkLength` 24 the chunk spans 0 to 24 and the next length is
         * read at index 24. Then `position++` skips that length character, so the next chunk
         * starts at 25.
         */
        private fun decodeStringTable(): Array<String?> {
            val table = arrayOfNulls<String>(23)
            var count = 0
            var data = "F\u00ba\u00ca\u001fB\u00ec.;\u00c4\u001e\u00c6\u00c5\u0015\u0004\u00aeJ=\u00c1H\u00e0k\u0091\u00b6I9\u00d75\u00ac\u0096\u00b2\u00e4\u00dd\u0019\u00c2Qe\u0007. Hn\u000b\u0085z\u00bf)Q\$F\u00d6k\u009d\u009cH\u00b3\u00a7)\u0080\u0081\u0083m#\u0001.\u0001\u00cdF\u00e4\u009a54?Mls\u00ed\u00dd\u00aa`\u00da\u00e5z"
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
                // When the current segment is exhausted, the loop switches once to the second
                // segment with its own first length and mask; after that segment it stops.
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) break
                data = "\u0001\u0014*8b_\u001d\u0009\u0004*9cCY\u001bH\u000by\u000c\u008a\u00a1{\u001dH\u00b7o&e-\u0098S0\u008f\u00b5\u00dfn\u000c\u00c6\u009f\u0095v\u0005\u00d7\u00e3! \u009f\u00b9!!\u00f6\\\u0016\u00cb\u0003\u0003\u00b1_\"q\u00b1\u00fcrf\u00be\u00c3=\u00bcP\u0097y\u00c4\u00921'~v\u0086\u0096\u001c\u00da\u00f0X\u00c3+V@(\u00fc\u00aa[b\u001b\u008e\u0000d!xx\u0004\u00db\u00fe\u000c\$\u00df\u0013a`\u00bbnR\u0012\u00ccK'W\u00d9\u00a9\u00c4K\u00da\u00bd\u0014?F\u001e\u00c0cT\u0084\u00f0]/\u009a\u00f9\u000d\u00f5Gt\u00a3\u00c1\u000d\u00df\u00e7}8\u008c\u001a(\u00a5\u0081mA`\u0018?\u008aq\u0010{\u000e\u0099E\u00df\u00bb\u0088!~\u00e8\u001b/x\u00ac=\u00bb\u00a1\u0093IM,D\u00fe_|\u00dc0\u0004@e\u00cf\u008f\u00c2\u00a9\u0007r\u00e5\u00a4*oh\u0018\u00de\u00ce4\u00f4\u0084\u001c\u00a6~\u00cd\u00ca\u00ab\u008b1\u0088\u00df\u001a4\u000e\u00dbz\u00cf\u00d2\u007f\u0010\u0001\u0014*8b_\u001d\u0009\u0004*9cCY\u0010H\u00134!\u0088\u00fa\u00d1\u0006\u0086\u00fc\u00140\u00cbqV\u00f0\u0014\u009d\u008a\u0006\$\u0013at\"P\u0084S,VAea\u00db\u0003\u00a5\u00be7\u00dfS\u008e%\u00ecT\u00c1\u00ae\u00ad\u007f\u00bb\u001a\u0011O\u00d01\u00c6\u00c1\u00c7\u00d9X\u00cd\u00c3\u0099\u008c`G,\u0087\u00b4g\u00ca\u00f5[\u00a8\u008cjT)\u00b9.\u0011\u0001\u0014*8b_\u001d\u0009\u0004*9cCY\u0018Rm\u001b=\u00cc-\u0011s\u00c7I\u008bO1\$0\u00b7\u00c1\u00f2\u00ef\u00bb\u00fe\u0001\u00ed\u00d5\u00fay\u00b8\u00c4@#/\u00d9\u00d8\u00d6}\u00c3v(\u008a\u008d\u00f8v\u00c3\u00b9\u00e9\u0094B\u000a\u0093\u0090\u00c5\u00dc\u00fcm}\u00d2~\u00af\u0010\u00b1\u00f1\u00d4\u00d6B \u00ae\u00f9\u000f}P\u009d\u00e7\u00a4\u00fc\u00d1\u00d4\u009d\u00ec\"y:\u00f7\u0092`\u001bqHlQ\u00b9(\u008c3li\u00a3\u00f0\u009c\"\u0005\u00f05>\u009d\u00e5\u00ef\u00a82/,\u00a7\u0085\u00cc3r\u00ed3k\u00b8l`\u00baN\u009b\u008b\u00c9\u0006\u00b2Xl\u00f3\u00db\u00c8\u0097\u0003\u00d4\u0088#\u0097\u00e1\u00dc+jn\u0086\u00e4/\u008b\u0094\u00a2_\u00b8\u00cfd\u0007\u00a9\u00c5\u001a=\u00e8\u00f3\u00bf\u00dc'\u008d*\u009bM/\u00da{l\u0006g\u0012\u00e9\u00bb\u00e5\u00acA#\u0081\u0019\u00ec\u00f6\u0091\u00c0\u00f6\u001e\u00d9&\u0088\u00ea\u00c9\u00be2\\Jl\u0091\u00b7\u00b8r\u00bb\u001e\u0017\u00ee\u00e1\u0015\u00a2\u00b9S\u00d2\u00d9t\u00e3ty8\u00ec\u0007E\u00da\"\u00df\u00e8\u00ab}X\u00ac\$\u00f7\u0099\u001c\u00a0_\u008b\u0089J\u00e4\u0000\u0090\u000a\u00c0U\u00ca\u0095\u0097\u0012\u00f9\u0094o\u00d5lV\u007f\u00ba&Gr\u0004g\u00aa\u00e4!\u00af\u00a3'&\u001aB\u0003\u00f0v\u00ac<\u0090<\u0095S\u00ba\u0005K\u00e3\u00ef \u00d9\u00db\u00ffP\u000b*oc'\u00fdd\u00be\u000e\u00db\u000e\u00f9\u00c1\u00a1\u0098\u001a\u00c8\u001b\u001c\u00fe\u0083\u0090/\u00e2%\u00b6\u0083\u000b+PKl\u009b\u0095\u00d7\u0082\u00c1p\"\u000f\u00b5\u00d9\u001dQ,"
                length = data.length
                chunkLength = 16
                position = -1
                mask = 125
                lastPart = true
            }
            return table
        }

        /**
         * Decodes lazily and caches: the first call for an index decodes, and later calls return
         * the cached string. The key's low and high bytes, each reduced by the shift and wrapped
         * into 0..255, seed separate running keys for even and odd positions. After each
         * character, its key is rotated right by 3 bits within a byte and XORed with the decoded
         * character. For example 0x81 rotates to 0x30. Concurrent first calls may each decode, but
         * they produce the same string.
         */
        private fun decodeString(id: Int, key: Int): String {
            val index = (id xor 0xffffd51b.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The shift is chosen from the encoded first character, read before the loop
                // overwrites it.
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
            // Every type other than Error and Warning, including Info and Log, falls through to
            // the information icon.
            MessageType.Error -> Messages.getErrorIcon()
            MessageType.Warning -> Messages.getWarningIcon()
            else -> Messages.getInformationIcon()
        }
    }
    /**
     * Returns without sending unless both the server and the client support workspace
     * didChangeConfiguration. The changed settings are passed to the server unchanged inside
     * DidChangeConfigurationParams.
     */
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
    /**
     * Finds the handler registered for this token in the session. Tokens without a handler are
     * dropped, with a debug log only when debug logging is on.
     */
    private fun refreshEditorResponse(token: Either<String, Int>, response: Any?) {
        val handler = session.handlers[token] ?: run {
            if (logger.isDebugEnabled) {
                logger.debug(decodeString(-10993, 17758) + token)
            }
            return
        }
        // A null or empty JsonArray means no items, so the handler does a full refresh instead of
        // applying a partial result.
        if (response == null || (response is JsonArray && response.isEmpty)) {
            logger.debug(decodeString(-10997, -28272) + token)
            handler.scope.launch {
                handler.refresh()
            }
        } else {
            // A non-JsonArray response trips the assert only when assertions are enabled;
            // otherwise the cast throws ClassCastException.
            assert(response is JsonArray) { decodeString(-10985, 28156) }
            val array = response as JsonArray
            // Applied in the handler's own scope, so `notifyProgress` returns without waiting for
            // the update.
            handler.scope.launch {
                handler.apply(array)
            }
        }
    }
}
