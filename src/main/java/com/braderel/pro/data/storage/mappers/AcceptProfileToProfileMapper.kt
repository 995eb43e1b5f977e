/*
 * Builds a cached Profile from an accepted-profile response: clientId is turned into text with
 * toString, and each missing name, surname, patronymic, birth, photo or email becomes an empty
 * string.
 */
package com.braderel.pro.data.storage.mappers

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.response.AcceptedProfile
import com.braderel.pro.data.storage.EntityMapper

class AcceptProfileToProfileMapper: EntityMapper<AcceptedProfile, Profile> {
    override fun responseToCached(item: AcceptedProfile): Profile {
        return Profile(
            clientId = item.clientId.toString(),
            name = item.name ?: "",
            surname = item.surname ?: "",
            patronymic = item.patronymic ?: "",
            birth = item.birth ?: "",
            photo = item.photo ?: "",
            email = item.email ?: ""
        )
    }
}
