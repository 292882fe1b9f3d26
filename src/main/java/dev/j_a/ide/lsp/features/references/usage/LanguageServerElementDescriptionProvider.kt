/*
 * Supplies IntelliJ descriptions for language-server usage targets. The find-usages support from
 * the element's client customization describes the element first. Only when that yields null and
 * the location is the usage-view type does a localized bundle message serve as fallback. The key
 * for that message is decoded once, when the companion initializes.
 */
package dev.j_a.ide.lsp.features.references.usage

import com.intellij.psi.ElementDescriptionLocation
import com.intellij.psi.ElementDescriptionProvider
import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageViewTypeLocation

import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement

class LanguageServerElementDescriptionProvider : ElementDescriptionProvider {

    override fun getElementDescription(
        element: PsiElement,
        location: ElementDescriptionLocation,
    ): String? {
        if (element !is LanguageServerUsageTargetElement) {
            return null
        }

        // A null at any link of this chain falls through to the fallback, just as a null returned
        // by the support itself does.
        return element.configuration
            ?.descriptor
            ?.clientCustomization
            ?.findUsagesSupport
            ?.getElementDescription(element, location)
            ?: if (location is UsageViewTypeLocation) {
                LanguageServerMessageBundle.i18n(messageKey)
            } else {
                null
            }
    }

    private companion object {

        private val messageKey = decode("GQ\u0014\u000a\u0014]\u0001KR\u0010C\u0002\u000a\u0018PM\u0019")

        // Each char is XORed with 90 and a key repeating every 7 positions.
        private fun decode(encoded: String): String {
            val chars = encoded.toCharArray()
            for (i in chars.indices) {
                // Keys cycle with period 7, so position 8 reuses the key of index 1 (120) and is
                // XORed with 90 xor 120.
                val key = when (i % 7) {
                    0 -> 104
                    1 -> 120
                    2 -> 47
                    3 -> 55
                    4 -> 43
                    5 -> 41
                    else -> 47
                }
                chars[i] = (chars[i].code xor (90 xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
