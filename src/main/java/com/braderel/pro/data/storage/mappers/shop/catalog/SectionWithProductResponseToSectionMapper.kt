/*
 * Maps a section and its product items into one Section that starts unchecked and has an empty
 * providerId.
 */
package com.braderel.pro.data.storage.mappers.shop.catalog

import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.network.response.shop.SectionsItem
import com.braderel.pro.data.storage.EntityMapper

/** Section Response To Section in relation with products */
class SectionWithProductResponseToSectionMapper(
    private val productMapper: ProductItemToProductMapper
) : EntityMapper<SectionsItem, Section> {

    override fun responseToCached(item: SectionsItem): Section {
        // This is set before the products are mapped, so every product gets this section's id
        // instead of its own sectionId. The shared productMapper keeps the value afterwards.
        productMapper.sectionId = item.id
        return Section(
            sectionId = item.id,
            providerId = "",
            name = item.name ?: "",
            isChecked = false,
            productList = productMapper.responseToCachedList(item.items)
        )
    }
}
