// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.ide.plugins

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/**
 * What the plugins on the class path declare in their `META-INF/plugin.xml` (XInclude resolved):
 * project services, project listeners and extensions, by class name.
 */
object PluginXml {
    private val elements: List<Element> by lazy {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true; isXIncludeAware = true }
        javaClass.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
            val root = factory.newDocumentBuilder().parse(url.toString()).documentElement
            val all = root.getElementsByTagName("*")
            (0 until all.length).map { all.item(it) as Element }
        }
    }

    private fun qualifiedName(element: Element): String {
        val parent = element.parentNode as Element
        val namespace = parent.getAttribute("defaultExtensionNs")
        return if (parent.localName == "extensions" && namespace.isNotEmpty()) "$namespace.${element.localName}" else element.localName
    }

    /** Class names of the extensions declared for an extension point, e.g. `com.intellij.renamer`. */
    fun extensions(pointName: String): List<String> =
        elements.filter { qualifiedName(it) == pointName }.map { it.getAttribute("implementation") }

    fun projectServiceImplementation(serviceInterface: String): String? =
        elements.firstOrNull { qualifiedName(it) == "com.intellij.projectService" && it.getAttribute("serviceInterface") == serviceInterface }
            ?.getAttribute("serviceImplementation")

    fun projectListeners(topic: String): List<String> =
        elements.filter { it.localName == "listener" && it.getAttribute("topic") == topic }.map { it.getAttribute("class") }
}
