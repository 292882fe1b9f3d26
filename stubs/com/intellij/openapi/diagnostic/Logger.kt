// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.openapi.diagnostic

/** Writes to standard error; debug lines only with `-Didea.log.debug=true`. */
class Logger private constructor(private val category: String) {
    val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug").toBoolean()

    private fun log(level: String, message: String, t: Throwable?) {
        System.err.println("$level [$category] $message")
        t?.printStackTrace()
    }

    fun debug(message: String) {
        if (isDebugEnabled) log("DEBUG", message, null)
    }

    fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

    fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

    companion object {
        @JvmStatic
        fun getInstance(category: String) = Logger(category)

        @JvmStatic
        fun getInstance(cls: Class<*>) = Logger("#" + cls.name)
    }
}
