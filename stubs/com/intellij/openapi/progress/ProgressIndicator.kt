// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.progress

import java.util.concurrent.CopyOnWriteArrayList

/** A background progress in the status bar: prints what it shows; the user may cancel a cancellable one. */
class ProgressIndicator(val title: String, val isCancellable: Boolean, private val onCancel: () -> Unit) {
    @Volatile
    var isCanceled = false
        private set
    var text: String? = null
        private set
    var fraction: Double? = null
        private set

    fun start() {
        running.add(this)
        println("progress started: $title")
    }

    fun update(text: String?, fraction: Double?) {
        if (text != null) this.text = text
        if (fraction != null) this.fraction = fraction
        println("progress $title: ${this.text.orEmpty()}${this.fraction?.let { " ${(it * 100).toInt()}%" }.orEmpty()}")
    }

    fun stop() {
        if (running.remove(this)) println("progress finished: $title")
    }

    fun cancel() {
        if (!isCancellable || isCanceled) return
        isCanceled = true
        println("progress cancelled: $title")
        onCancel()
    }

    companion object {
        /** The progresses that the status bar shows now. */
        @JvmField
        val running = CopyOnWriteArrayList<ProgressIndicator>()
    }
}
