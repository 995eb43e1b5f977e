/*
 * Resolves a PreferencesHelper from Koin's root scope on every invocation, reached through the
 * given component with the optional qualifier and parameters; as a function type it serves as a
 * supplier.
 */
package com.braderel.pro.ui.tracking.taxi

import android.content.ComponentCallbacks

import com.braderel.pro.data.PreferencesHelper

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class PreferencesHelperProvider(
    private val scope: ComponentCallbacks, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?
) : () -> PreferencesHelper {
    override fun invoke(): PreferencesHelper {
        return scope.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
    }
}
