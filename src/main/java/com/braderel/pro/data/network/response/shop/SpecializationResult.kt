/*
 * Wraps a list of specialization items, empty by default, with optional meta.
 */
package com.braderel.pro.data.network.response.shop

import com.braderel.pro.data.network.response.base.BaseMeta

data class SpecializationResult(
    val meta: BaseMeta? = null,

    val items: List<SpecializationItem> = emptyList()
)
