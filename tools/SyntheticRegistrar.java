// Build helper, not app code: registers the view-binding part of the (re-shaded) kotlin-android-extensions
// compiler plugin with the unshaded compiler that kotlin-maven-plugin runs. Its own registrar always
// reports "no longer supported", so this one is used in its place (tools/android-prepare.sh).
package com.braderel.pro.build;

import com.intellij.mock.MockProject;
import org.jetbrains.kotlin.android.synthetic.AndroidComponentRegistrar;
import org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar;
import org.jetbrains.kotlin.config.CompilerConfiguration;

public class SyntheticRegistrar implements ComponentRegistrar {
    @Override
    public void registerProjectComponents(MockProject project, CompilerConfiguration configuration) {
        AndroidComponentRegistrar.Companion.registerViewExtensions(configuration, false, project);
    }
}
