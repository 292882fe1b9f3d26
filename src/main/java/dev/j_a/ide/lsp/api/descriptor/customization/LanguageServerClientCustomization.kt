package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.ElementDescriptionLocation
import com.intellij.psi.PsiElement
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/** How the client behaves for one server; the defaults are the library's, a descriptor may override them. */
open class LanguageServerClientCustomization {
    /**
     * A descriptor overrides the customization to change these defaults.
     */
    open val windowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
    open val languageSyntaxSupport = LanguageSyntaxSupport()
    /**
     * Null leaves the element descriptions to the IDE.
     */
    open val findUsagesSupport: FindUsagesSupport? = null
}

open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Suppressed, Notification }

    enum class LanguageServerMessageGroupType { ServerMessage, RenameError }

    /** `window/showMessage` of type log is not shown; the others are notifications. */
    open fun getMessageType(params: MessageParams): MessageDisplayType =
        if (params.type == MessageType.Log) MessageDisplayType.Suppressed else MessageDisplayType.Notification

    /**
     * The ids are `Language Server ServerMessage` and `Language Server RenameError`, and each
     * group must be declared under that id.
     */
    open fun getMessageGroup(type: LanguageServerMessageGroupType): NotificationGroup =
        NotificationGroupManager.getInstance().getNotificationGroup("Language Server ${type.name}")
}

open class LanguageSyntaxSupport {
    /** The identifier at or just before [offset]: letters, digits, `_` and `-`; null where there is none. */
    open fun findIdentifierRange(document: Document, offset: Int, element: PsiElement?): TextRange? {
        val text = document.charsSequence
        // The bounds check lets offsets 0 and text.length be passed without throwing.
        fun isPart(i: Int) = i in text.indices && (text[i].isLetterOrDigit() || text[i] == '_' || text[i] == '-')
        // In `foo-bar baz`, offset 7 is the space, so the search starts at 6 and widens to [0,7),
        // which is `foo-bar`.
        var start = if (isPart(offset)) offset else if (isPart(offset - 1)) offset - 1 else return null
        var end = start
        while (isPart(start - 1)) start--
        while (isPart(end)) end++
        return TextRange(start, end)
    }
}

fun interface FindUsagesSupport {
    fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String?
}
