package dev.j_a.ide.lsp

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/**
 * The server's work-done progresses, each shown as a progress of the IDE by its token.
 * The user's cancel of a cancellable one calls [onCancel] with its token.
 */
class WorkDoneProgressManager(@Suppress("UNUSED_PARAMETER") project: Project, private val onCancel: (Either<String, Int>) -> Unit) {
    /**
     * Keyed by the bare value of the token, the string or the number.
     */
    private val indicators = ConcurrentHashMap<Any, ProgressIndicator>()

    private fun key(token: Either<String, *>): Any = token.get()

    /**
     * A number is narrowed to Int for onCancel. For example, a token of 2.0 becomes 2.
     */
    private fun toIntToken(token: Either<String, *>): Either<String, Int> =
        if (token.isLeft) Either.forLeft(token.left) else Either.forRight((token.right as Number).toInt())

    /** Nothing is shown before `begin`, which carries the title. */
    @Suppress("UNUSED_PARAMETER")
    fun create(token: Either<String, *>) {}

    fun begin(token: Either<String, *>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        val indicator = ProgressIndicator(title, cancellable) { onCancel(toIntToken(token)) }
        // A second begin for the same token stops the earlier indicator and replaces it.
        indicators.put(key(token), indicator)?.stop()
        indicator.start()
        // The percentage runs from 0 to 100, and the indicator takes a fraction. For example, 40
        // becomes 0.4.
        if (message != null || percentage != null) indicator.update(message, percentage?.div(100.0))
    }

    /**
     * A report that comes before begin or after end is dropped.
     */
    fun report(token: Either<String, *>, message: String?, cancellable: Boolean, percentage: Int?) {
        indicators[key(token)]?.update(message, percentage?.div(100.0))
    }

    fun end(token: Either<String, *>, message: String?) {
        // The indicator is removed first, so a second end or cancel for the same token does
        // nothing.
        indicators.remove(key(token))?.run {
            if (message != null) update(message, null)
            stop()
        }
    }

    /** Ends the progress of [token] where there is one (the server cancelled it). */
    fun cancel(token: Either<String, *>) = end(token, null)

    fun disposeAll() {
        // The keys are copied first, so removing entries does not disturb the iteration.
        indicators.keys.toList().forEach { indicators.remove(it)?.stop() }
    }
}
