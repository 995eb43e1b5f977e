/*
 * Loads the user's favourite products one page at a time for one address, provider and profile.
 * Pages are numbered from 1. Each page's items are mapped to Product, and every product already
 * known to the repository gets its cart count for the tariff. A missing address id makes load
 * throw instead of returning an error result.
 */
package com.braderel.pro.data

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.shop.GetProductOffersResponse
import com.braderel.pro.data.network.response.shop.ProductItem
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper

class PagingSourceProduct(
    private val productItemToProductMapper: ProductItemToProductMapper,
    private val shopRepository: ShopRepository,
    private val addressId: String?,
    private val providerId: String,
    private val profile: Profile,
    private val tariffId: String
) : PagingSource<Int, IHasId>() {
    override fun getRefreshKey(state: PagingState<Int, IHasId>): Int? {
        return state.anchorPosition?.let { anchorPosition ->
            val closestPage = state.closestPageToPosition(anchorPosition)
            // For example, if the closest page has prevKey 2, the refresh key is 3. For the first
            // page, prevKey is null and nextKey is 2, which gives 1.
            closestPage?.prevKey?.plus(1) ?: closestPage?.nextKey?.minus(1)
        }
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, IHasId> {
        // A null key means the initial load. Page 1 then has no previous key.
        val page = params.key ?: 1
        val previousKey = if (page > 1) page - 1 else null

        val addressId = requireNotNull(addressId) {
            "Wrong address id"
        }

        return when (val result = shopRepository.getFavoriteProductList(
            addressId,
            providerId,
            profile,
            page.toString()
        )) {
            is RequestResult.Success -> {
                // An unchecked cast: a success that carries any other data type throws
                // ClassCastException.
                val response = result.data as GetProductOffersResponse

                // If lastPage is missing, the result is treated as a single page. With lastPage 5,
                // page 4 gives nextKey 5 and page 5 gives null, which ends paging.
                val totalCount = response.result?.meta?.lastPage?.toInt() ?: 1

                // Items are used only if every element is a ProductItem
                val items = response.result?.items?.takeIf { list ->
                    list.all { it is ProductItem }
                }

                // If the items are null or mixed, the page comes back empty but still keeps its
                // keys.
                val products: List<Product> =
                    productItemToProductMapper.responseToCachedList(
                        items ?: emptyList()
                    )

                // The repository is called one product after another. Products it doesn't know
                // keep the count the mapper gave them.
                products.forEach { product ->
                    if (shopRepository.getProduct(product.productId) != null) {
                        product.count = shopRepository.getCartItemCount(product.productId, tariffId)
                    }
                }

                LoadResult.Page(
                    data = products,
                    prevKey = previousKey,
                    nextKey = if (totalCount != page) page + 1 else null
                )
            }
            is RequestResult.Error -> LoadResult.Error(result.throwable)
            else -> {
                // Any other result variant becomes an error that wraps a NullPointerException.
                LoadResult.Error(Throwable(NullPointerException()))
            }
        }
    }
}
