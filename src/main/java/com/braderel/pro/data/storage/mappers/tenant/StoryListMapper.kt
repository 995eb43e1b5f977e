/*
 * Maps a story response item into a StoryItem, keeping the id and using an empty string for a
 * missing name or logo and an empty list for missing images.
 */
package com.braderel.pro.data.storage.mappers.tenant

import com.braderel.pro.data.model.StoryItem
import com.braderel.pro.data.network.response.tenant.StoryListItem
import com.braderel.pro.data.storage.EntityMapper

class StoryListMapper : EntityMapper<StoryListItem, StoryItem> {
    override fun responseToCached(item: StoryListItem): StoryItem {
        return StoryItem(
            id = item.id,
            name = item.name ?: "",
            logo = item.logo ?: "",
            images = item.images ?: emptyList()
        )
    }
}
