/*
 * Creates a new PagingSourceProduct on every invoke, built from the mapper, repository, address,
 * provider, profile and tariff fixed at construction. It is a function returning PagingSource<Int,
 * IHasId>, so it can serve as a paging source factory. A paging source cannot be reused after
 * invalidation, so each refresh needs a new instance.
 */
package com.braderel.pro.data.repository

import androidx.paging.PagingSource
import com.braderel.pro.data.PagingSourceProduct
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper

internal class PageProductSourceFactory(
        private val productItemToProductMapper: ProductItemToProductMapper,
        private val repository: ShopRepository,
        private val addressId: String,
        private val providerId: String,
        private val profile: Profile,
        private val tariffId: String
) : () -> PagingSource<Int, IHasId> {
    override fun invoke(): PagingSource<Int, IHasId> {
        return PagingSourceProduct(
            productItemToProductMapper,
            repository,
            addressId,
            providerId,
            profile,
            tariffId
        )
    }
}
