// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.util.messages

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(@Suppress("UNUSED_PARAMETER") displayName: String, val listenerClass: Class<L>)

/**
 * Delivers each call on a topic's publisher to every subscriber of that topic, in the caller's thread.
 * A project's bus also delivers to the listeners that plugin.xml declares under `projectListeners`.
 */
class MessageBus(private val project: Project?) {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
    private val declared = ConcurrentHashMap<String, List<Any>>()

    fun connect(parentDisposable: Disposable? = null): MessageBusConnection =
        MessageBusConnection(this).also { if (parentDisposable != null) Disposer.register(parentDisposable, it) }

    internal fun add(topic: Topic<*>, handler: Any) = subscriptions.add(topic to handler)

    internal fun remove(handler: Any) = subscriptions.removeIf { it.second === handler }

    private fun subscribers(topic: Topic<*>): List<Any> {
        // A bus without a project calls no declared listeners, and no bus passes messages on to
        // another, unlike the platform, whose application bus also calls applicationListeners and
        // by default broadcasts to project buses.
        val listeners = if (project == null) emptyList() else declared.computeIfAbsent(topic.listenerClass.name) { name ->
            PluginXml.projectListeners(name).map { Class.forName(it).getConstructor(Project::class.java).newInstance(project) }
        }
        return listeners + subscriptions.filter { it.first === topic }.map { it.second }
    }

    fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(topic, *args.orEmpty())
            for (subscriber in subscribers(topic)) {
                try {
                    method.invoke(subscriber, *args.orEmpty())
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        })
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    private val handlers = CopyOnWriteArrayList<Any>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        handlers.add(handler)
        bus.add(topic, handler)
    }

    override fun dispose() = handlers.forEach { bus.remove(it) }
}
