/*
 * Each call fetches a ProfileDao from Koin's root scope. The lookup uses the stored qualifier and
 * parameters, and the Koin instance comes from the ComponentCallbacks host.
 */
package com.braderel.pro.ui.other.maps.google

import android.content.ComponentCallbacks

import com.braderel.pro.data.storage.dao.ProfileDao

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ProfileDaoProvider(
    private val thisInject: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<ProfileDao> {

    override operator fun invoke(): ProfileDao {
        return thisInject.getKoin().scopeRegistry.rootScope.get(
            ProfileDao::class,
            qualifier,
            parameters
        )
    }
}
