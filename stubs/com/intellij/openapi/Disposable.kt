// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
