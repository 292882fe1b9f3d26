package dev.j_a.ide.lsp.api.descriptor

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.customization.LanguageServerClientCustomization
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A plugin's language server: how to start it, which files it serves and how the client behaves for it.
 * Plugins declare their subclasses as `dev.j_a.ide.lsp.languageServer` extensions.
 */
abstract class LanguageServerDescriptor<T : LanguageServer>(val id: String, val serverInterface: Class<T>) {
    /**
     * The logger's category is `#lsp.` followed by the id.
     */
    open val serverSupport = LanguageServerSupport(id)
    open val clientConfiguration = ClientConfiguration()
    open val clientCustomization = LanguageServerClientCustomization()
    /** Sent as `initializationOptions` of `initialize`. */
    open val initializationOptions: Any? = null
    /**
     * By default this is the project's base folder. The list is empty where that folder is not in
     * the local file system.
     */
    open val workspaceFolders = WorkspaceFoldersProvider { project -> listOfNotNull(LocalFileSystem.getInstance().findFileByPath(project.basePath)) }

    /** The server's command line, run in the project's folder, speaking the protocol on standard input and output. */
    abstract fun createCommandLine(project: Project): List<String>

    /**
     * Decides which files this server serves. isSupported of the configuration checks it before
     * any feature.
     */
    abstract fun isSupported(file: VirtualFile): Boolean

    /**
     * The protocol's language identifier for the file.
     */
    abstract fun getLanguageId(file: VirtualFile): String

    companion object {
        /**
         * Descriptors are declared in the plugin descriptor under this name.
         */
        @JvmField
        val EP_NAME = ExtensionPointName<LanguageServerDescriptor<*>>("dev.j_a.ide.lsp.languageServer")
    }
}

class LanguageServerSupport(id: String) {
    val logger: Logger = Logger.getInstance("#lsp.$id")
}

fun interface WorkspaceFoldersProvider {
    fun findWorkspaceFolders(project: Project): List<VirtualFile>
}

/** The client's settings that a server reads with `workspace/configuration`: one JSON object, sections by dotted path. */
class ClientConfiguration {
    /**
     * The whole object is replaced on each change, so readers on any thread see the newest
     * settings.
     */
    @Volatile
    var settings: JsonObject = JsonObject()
        private set
    private val listeners = CopyOnWriteArrayList<(JsonObject) -> Unit>()

    fun setSettings(json: String) {
        // Text that is not JSON, or not a JSON object, throws here. The old settings then stay and
        // no listener is called.
        settings = JsonParser.parseString(json).asJsonObject
        // Each listener gets the new object, on the caller's thread.
        listeners.forEach { it(settings) }
    }

    fun addConfigurationListener(parentDisposable: Disposable, listener: (JsonObject) -> Unit) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    /** The item's section (all settings where it names none), or null where unset. */
    fun getConfigurationValue(item: ConfigurationItem): JsonElement? =
        item.section?.split('.')?.fold(settings as JsonElement?) { value, key -> (value as? JsonObject)?.get(key) } ?: settings.takeIf { item.section == null }
}
