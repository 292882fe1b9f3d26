// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.usageView

import com.intellij.psi.ElementDescriptionLocation

/** The type text that the usage view shows for an element. */
class UsageViewTypeLocation private constructor() : ElementDescriptionLocation() {
    companion object {
        @JvmField
        val INSTANCE = UsageViewTypeLocation()
    }
}
