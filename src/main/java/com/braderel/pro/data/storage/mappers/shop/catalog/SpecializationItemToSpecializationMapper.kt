/*
 * Converts specialization responses into Specialization entries by copying the id, logo and name.
 * The list method maps the items in order and stops at the first one that throws.
 */
package com.braderel.pro.data.storage.mappers.shop.catalog

import com.braderel.pro.data.model.shop.Specialization
import com.braderel.pro.data.network.response.shop.SpecializationItem
import com.braderel.pro.data.storage.EntityMapper

class SpecializationItemToSpecializationMapper : EntityMapper<SpecializationItem, Specialization> {

    override fun responseToCached(item: SpecializationItem): Specialization {
        // A null id or name throws NullPointerException. isChecked always starts false.
        return Specialization(
            specializationId = item.id!!,
            logo = item.logo,
            name = item.name!!,
            isChecked = false
        )
    }

    /**
     * Returns a new list with the same size and order as the input, and an empty input gives an
     * empty list.
     */
    override fun responseToCachedList(list: List<SpecializationItem>): List<Specialization> {
        val resultList = ArrayList<Specialization>()
        list.forEach {
            resultList.add(responseToCached(it))
        }
        return resultList
    }
}
