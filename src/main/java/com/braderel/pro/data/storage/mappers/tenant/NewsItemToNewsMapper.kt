package com.braderel.pro.data.storage.mappers.tenant

import com.braderel.pro.data.model.shop.News
import com.braderel.pro.data.network.response.shop.ProviderNewsItem
import com.braderel.pro.data.storage.EntityMapper
import java.util.Date

class NewsItemToNewsMapper: EntityMapper<ProviderNewsItem, News> {
    override fun responseToCached(item: ProviderNewsItem): News {
        // A missing id becomes "0", and a missing start time becomes the current time in epoch
        // seconds, as text.
        return News(item.id ?: "0",
            item.activeFrom ?: (Date().time / 1000).toString(),
            item.name ?: "",
            item.description ?: "",
            item.logo ?: "",
            0)
            .apply { isFake = false }
    }
}
