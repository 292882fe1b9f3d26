// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.project

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import java.util.concurrent.CopyOnWriteArrayList

/** A project open on a folder; its services are made on first request, as plugin.xml maps them. */
class Project(val basePath: String) : Disposable {
    val messageBus = MessageBus(this)
    private val services = HashMap<Class<*>, Any>()

    @Volatile
    var isDisposed = false
        private set

    init {
        ProjectManager.getInstance().openProjects.add(this)
    }

    fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        serviceClass.cast(services.getOrPut(serviceClass) {
            val implementation = PluginXml.projectServiceImplementation(serviceClass.name)?.let { Class.forName(it) } ?: serviceClass
            // Needs a constructor taking Project; the platform also accepts a no-argument one.
            implementation.getConstructor(Project::class.java).newInstance(this).also {
                if (it is Disposable) Disposer.register(this, it)
            }
        })
    }

    override fun dispose() {
        isDisposed = true
        ProjectManager.getInstance().openProjects.remove(this)
    }
}

class ProjectManager private constructor() {
    val openProjects = CopyOnWriteArrayList<Project>()

    companion object {
        private val instance = ProjectManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** Marks what may run while indexes are being built. */
interface DumbAware
