/*
 * Maps a section response to a Section with no provider. A null id becomes "0", a null name or
 * logo becomes an empty string, and providerId is always empty.
 */
package com.braderel.pro.data.storage.mappers.shop.catalog

import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.network.response.shop.SectionsResultItem
import com.braderel.pro.data.storage.EntityMapper

class SectionResponseToSectionMapper :
    EntityMapper<SectionsResultItem, Section> {

    override fun responseToCached(item: SectionsResultItem): Section {
        return Section(
            sectionId = item.id ?: "0",
            providerId = "",
            name = item.name ?: "",
            logo = item.logo ?: ""
        )
    }

}
