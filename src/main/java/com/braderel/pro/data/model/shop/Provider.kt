/*
 * Room entity for the provider table, describing one shop through display fields, timing strings,
 * cutlery settings and pre-order settings. Room builds rows through the no-arg constructor. The
 * secondary constructor fills the listed fields from its arguments and leaves id, sort,
 * deliveryType and address at their defaults. Addresses are kept out of the table and must be
 * assigned separately. The IHasId members derive an identity string and a content hash from field
 * values.
 */
package com.braderel.pro.data.model.shop

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.address.ProviderAddress

@Entity(tableName = "provider")
class Provider() : IHasId {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var sort: Int = 0
    var providerId = ""
    var allowPreOrder: Boolean = true
    var averageCookingTime = ""
    var averageDeliveryTime = ""
    var catalogType = "items"
    var cutlery = ""
    var cutleryCost = ""
        @Deprecated("Use specific value from provider address")
    var deliveryType = ""
    var description = ""
    var imageFormat = "rectangle"
    var logo = ""

    @Deprecated("use provider address polygon sum")
    var minOrderSum = ""
    var name = ""
    var preOrderDaysCount = 1
    var promoBanner = ""
    /**
     * Room skips this list, so a provider read from the table has an empty address list until code
     * assigns one.
     */
    @Ignore
    var address: List<ProviderAddress> = emptyList()
    var badge: String? = null


    constructor(
        providerId: String,
        logo: String,
        name: String,
        description: String,
        averageCookingTime: String,
        averageDeliveryTime: String,
        cutleryCost: String,
        cutlery: String,
        allowPreOrder: Boolean,
        preOrderDaysCount: Int,
        minOrderSum: String,
        catalogType: String,
        imageFormat: String,
        promoBanner: String,
        badge: String?
    ) : this() {
        this.providerId = providerId
        this.logo = logo
        this.catalogType = catalogType
        this.name = name
        this.description = description
        this.averageCookingTime = averageCookingTime
        this.averageDeliveryTime = averageDeliveryTime
        this.cutleryCost = cutleryCost
        this.cutlery = cutlery
        this.allowPreOrder = allowPreOrder
        this.minOrderSum = minOrderSum
        this.imageFormat = imageFormat
        this.preOrderDaysCount = preOrderDaysCount
        this.promoBanner = promoBanner
        this.badge = badge
    }

    /**
     * Joins providerId and description with no separator, so "p1" and "Pizza" give "p1Pizza";
     * changing either field yields a different id.
     */
    override val uniqueId: String get() = providerId + description
    /**
     * The hash covers only name and the two time strings, so changes to logo, costs, flags or the
     * banner leave it unchanged.
     */
    override fun uniqueValue() =
        (name + averageCookingTime + averageDeliveryTime).hashCode()


    override fun toString(): String {
        return "Provider(id=$id, providerId=$providerId, logo=$logo, name=$name, " +
                "description=$description, averageCookingTime=$averageCookingTime, " +
                " averageDeliveryTime=$averageDeliveryTime,cutleryCost=$cutleryCost, cutlery=" +
                "$cutlery, minOrderSum=$minOrderSum, address=$address)"
    }

}
