// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/** An extension point: the plugin.xml extensions, made once each, plus those registered at run time. */
class ExtensionPointName<T : Any>(val name: String) {
    private val declared: List<T> by lazy {
        @Suppress("UNCHECKED_CAST")
        PluginXml.extensions(name).map { Class.forName(it).getDeclaredConstructor().newInstance() as T }
    }
    private val registered = CopyOnWriteArrayList<T>()

    val extensionList: List<T> get() = declared + registered

    fun registerExtension(extension: T, parentDisposable: Disposable) {
        registered.add(extension)
        Disposer.register(parentDisposable) { registered.remove(extension) }
    }
}
