/*
 * Resolves a PreferencesHelper from Koin's root scope on every call, not once. It uses the
 * qualifier and parameters given at construction, and gets the Koin instance through the
 * ComponentCallbacks host.
 */
package com.braderel.pro.ui.other.maps.google

import android.content.ComponentCallbacks

import com.braderel.pro.data.PreferencesHelper

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class PreferencesHelperProvider(
    private val thisInject: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<PreferencesHelper> {

    override operator fun invoke(): PreferencesHelper {
        return thisInject.getKoin().scopeRegistry.rootScope.get(
            PreferencesHelper::class,
            qualifier,
            parameters
        )
    }
}
