/*
 * Turns a filter property response into a PropertyType that holds one Property per option, each
 * tagged with the property's id. The list method maps responses in input order.
 */
package com.braderel.pro.data.storage.mappers.shop.catalog

import com.braderel.pro.data.model.shop.filter.Property
import com.braderel.pro.data.model.shop.filter.PropertyType
import com.braderel.pro.data.network.response.shop.PropertiesItem
import com.braderel.pro.data.storage.EntityMapper

class SectionPropertiesToPropertyMapper : EntityMapper<PropertiesItem, PropertyType> {

    override fun responseToCached(item: PropertiesItem): PropertyType {
        return PropertyType().apply {
            name = item.name ?: ""
            // A null propertyId throws NullPointerException. typeId is set before the loop because
            // each Property below copies it as its type.
            typeId = item.propertyId!!

            val propertyList = ArrayList<Property>()
            item.propertyOptions.forEach {
                propertyList.add(Property(
                    type = this.typeId,
                    propertyId = it.id,
                    name = it.name,
                ))
            }

            this.propertyList = propertyList

        }
    }

    override fun responseToCachedList(list: List<PropertiesItem>): List<PropertyType> {
        val resultList = ArrayList<PropertyType>()
        list.forEach {
            resultList.add(responseToCached(it))
        }
        return resultList
    }

}
