/*
 * Fills the Profile already held in ProfileMapperData from its clientProfile and returns that same
 * object, so the caller's Profile is changed in place rather than copied. Missing texts become
 * empty strings, gender is upper-cased, corpInn and corpAddress are always cleared, and corpId and
 * corpName come from the first company.
 */
package com.braderel.pro.data.storage.mappers

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.response.profile.ProfileMapperData
import com.braderel.pro.data.storage.EntityMapper

class ClientProfileToProfileMapper: EntityMapper<ProfileMapperData, Profile> {
    override fun responseToCached(item: ProfileMapperData): Profile {
        with(item) {
            profile.clientId = clientProfile.clientId.toString()
            profile.name = clientProfile.name ?: ""
            profile.surname = clientProfile.surname ?: ""
            profile.patronymic = clientProfile.patronymic ?: ""
            profile.birth = clientProfile.birth ?: ""
            profile.photo = clientProfile.photo ?: ""
            profile.email = clientProfile.email ?: ""
            profile.corpInn = ""
            profile.corpAddress = ""
            profile.passport = clientProfile.passport ?: ""
            profile.gender = clientProfile.gender?.uppercase() ?: ""
            // getOrNull(0) covers both a null and an empty company list, each giving an empty
            // string.
            profile.corpId = clientProfile.clientCompanies?.getOrNull(0)?.companyId ?: ""
            profile.corpName = clientProfile.clientCompanies?.getOrNull(0)?.companyName ?: ""

            return profile
        }
    }
}
