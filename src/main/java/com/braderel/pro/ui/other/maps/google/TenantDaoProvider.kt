package com.braderel.pro.ui.other.maps.google

import android.content.ComponentCallbacks

import com.braderel.pro.data.storage.dao.TenantDao

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TenantDaoProvider(
    private val thisInject: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<TenantDao> {

    /**
     * Each call looks up TenantDao in Koin's root scope; whether the instance is new depends on
     * its Koin definition.
     */
    override operator fun invoke(): TenantDao {
        return thisInject.getKoin().scopeRegistry.rootScope.get(
            TenantDao::class,
            qualifier,
            parameters
        )
    }
}
