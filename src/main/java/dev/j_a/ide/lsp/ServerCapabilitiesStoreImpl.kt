/*
 * Keeps the registrations that a server sent with client/registerCapability and answers whether
 * one of them covers a feature and a file. Both lists are copy-on-write, so reads and listener
 * calls may run while another thread registers. Every register or unregister calls each listener
 * after the list has changed.
 */
package dev.j_a.ide.lsp

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUriProvider
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.TextDocumentRegistrationOptions
import org.eclipse.lsp4j.Unregistration
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class ServerCapabilitiesStoreImpl(private val gson: Gson, private val uriProvider: DocumentUriProvider) : ServerCapabilitiesStore {
    private val registrations = CopyOnWriteArrayList<Registration>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    override fun register(registration: Registration) {
        registrations.add(registration)
        listeners.forEach { it() }
    }

    override fun unregister(unregistration: Unregistration) {
        // A registration is removed only where both its id and method match. If none matches, the
        // list stays as it is, but the listeners are still called.
        registrations.removeIf { it.id == unregistration.id && it.method == unregistration.method }
        listeners.forEach { it() }
    }

    override fun registrations(method: String): List<Registration> = registrations.filter { it.method == method }

    override fun isRegistered(feature: ServerFeature, file: VirtualFile?): Boolean = registrations(feature.method).any {
        // Register options that Gson does not turn into a JSON object become null; the feature's
        // dynamic check and appliesTo then receive them as no options.
        val options = gson.toJsonTree(it.registerOptions) as? JsonObject
        feature.dynamic(options) && (file == null || appliesTo(options, file))
    }

    // a document selector's filters match by URI scheme and glob pattern; the language is the descriptor's to check
    private fun appliesTo(options: JsonObject?, file: VirtualFile): Boolean {
        val selector = gson.fromJson(options ?: return true, TextDocumentRegistrationOptions::class.java).documentSelector ?: return true
        val uri = URI(uriProvider.fromClient(file).serverUri)
        return selector.any { filter ->
            (filter.scheme == null || filter.scheme == uri.scheme) &&
                (filter.pattern == null || FileSystems.getDefault().getPathMatcher("glob:" + filter.pattern).matches(Path.of(uri)))
        }
    }

    override fun addChangeListener(parentDisposable: Disposable, listener: () -> Unit) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }
}
