// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

/** The tree of disposables: disposing a parent disposes its children first, last registered first. */
object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

    /**
     * The debug name is dropped here; IntelliJ shows it in toString.
     */
    @Suppress("UNUSED_PARAMETER")
    fun newDisposable(debugName: String): Disposable = object : Disposable {
        override fun dispose() {}
    }

    fun register(parent: Disposable, child: Disposable) {
        val parentDisposed = synchronized(this) {
            (parent in disposed).also { if (!it) children.getOrPut(parent) { mutableListOf() }.add(child) }
        }
        if (parentDisposed) dispose(child)
    }

    fun dispose(disposable: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(disposable)) return
            children.remove(disposable).orEmpty()
        }
        kids.asReversed().forEach(::dispose)
        synchronized(this) { children.values.forEach { it.remove(disposable) } }
        disposable.dispose()
    }
}
