package dev.j_a.ide.lsp.api.serverCapabilities

import com.google.gson.JsonObject
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration

/**
 * A feature a server offers: statically in its `initialize` result, or by registering [method] dynamically
 * with register options that [dynamic] accepts.
 */
class ServerFeature(
    val method: String,
    private val static: (ServerCapabilities) -> Boolean,
    val dynamic: (JsonObject?) -> Boolean = { true },
) {
    fun isStaticallySupported(capabilities: ServerCapabilities): Boolean = static(capabilities)
}

object ServerFeatures {
    object TextDocument {
        /**
         * renameProvider is either a Boolean or RenameOptions. Options count as support, while a
         * Boolean counts only where it is true.
         */
        val rename = ServerFeature("textDocument/rename", { it.renameProvider?.run { isRight || left } == true })
        /**
         * Shares the method of rename. Only options with prepareProvider set to true count, both
         * in the static capabilities and in a dynamic registration.
         */
        val prepareRename = ServerFeature(
            "textDocument/rename",
            { it.renameProvider?.run { isRight && right.prepareProvider == true } == true },
            { it?.get("prepareProvider")?.asBoolean == true },
        )
        /**
         * The same rule as rename: provider options count as support, while a Boolean counts only
         * where it is true.
         */
        val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange", { it.linkedEditingRangeProvider?.run { isRight || left } == true })
    }

    object Workspace {
        // the protocol gives it no server capability: every server takes the notification
        val didChangeConfiguration = ServerFeature("workspace/didChangeConfiguration", { true })
    }
}

/** The features that a server registered dynamically (`client/registerCapability`). */
interface ServerCapabilitiesStore {
    fun register(registration: Registration)

    fun unregister(unregistration: Unregistration)

    /** The current registrations of [method], in the order they came. */
    fun registrations(method: String): List<Registration>

    /** Whether a registration of the feature's method, with options it accepts, applies to [file] (to any file where null). */
    fun isRegistered(feature: ServerFeature, file: VirtualFile?): Boolean

    /** [listener] is called after each change of the registrations, until [parentDisposable] is disposed. */
    fun addChangeListener(parentDisposable: com.intellij.openapi.Disposable, listener: () -> Unit)
}
