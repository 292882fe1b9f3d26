// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.psi

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface PsiElement

abstract class ElementDescriptionLocation

interface ElementDescriptionProvider {
    fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String?
}

object ElementDescriptionUtil {
    private val EP_NAME = ExtensionPointName<ElementDescriptionProvider>("com.intellij.elementDescriptionProvider")

    /** The first description that a registered provider gives, else "". */
    @JvmStatic
    fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String =
        EP_NAME.extensionList.firstNotNullOfOrNull { it.getElementDescription(element, location) }.orEmpty()
}

/** Without a PSI tree there is nothing to commit. */
class PsiDocumentManager private constructor() {
    fun commitAllDocuments() {}

    companion object {
        private val instance = PsiDocumentManager()

        /**
         * The project is ignored; IntelliJ keeps one manager per project.
         */
        @JvmStatic
        fun getInstance(project: Project) = instance
    }
}
