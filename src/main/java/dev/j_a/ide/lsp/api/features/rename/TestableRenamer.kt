package dev.j_a.ide.lsp.api.features.rename

/** A renamer that a test can run without the dialog. */
interface TestableRenamer {
    /**
     * Renames to newName as though the dialog had been confirmed.
     */
    fun performRename(newName: String)
}
