// Stand-in for the IntelliJ Platform (the host IDE): only the members that the project's code calls.
package com.intellij.refactoring.rename;

import com.intellij.ide.plugins.PluginXml;
import com.intellij.openapi.actionSystem.DataContext;
import java.util.ArrayList;
import java.util.List;

/** One way to rename what is at the caret; the Rename action makes those that plugins declare as {@code com.intellij.renamer}. */
public interface Renamer {
    String getPresentableText();

    void performRename();

    static List<Renamer> createRenamers(DataContext dataContext) throws ReflectiveOperationException {
        List<Renamer> renamers = new ArrayList<>();
        for (String name : PluginXml.INSTANCE.extensions("com.intellij.renamer")) {
            renamers.add((Renamer) Class.forName(name).getConstructor(DataContext.class).newInstance(dataContext));
        }
        return renamers;
    }
}
