package com.braderel.pro.data.storage.mappers.tenant

import com.braderel.pro.data.model.shop.News
import com.braderel.pro.data.network.response.shop.ProviderNewsItem
import com.braderel.pro.data.storage.EntityMapper
import java.util.Date

class NewsItemToNewsMapper: EntityMapper<ProviderNewsItem, News> {
    override fun responseToCached(item: ProviderNewsItem): News {
        // A missing id becomes "0", and a missing start time becomes the current time in epoch
        // milliseconds, as text.
        return News(item.id ?: "0",
            item.activeFrom ?: Date().time.toString(),
            item.name ?: "",
            "",
            item.logo ?: "",
            0)
            .apply { isFake = false }
    }
}
