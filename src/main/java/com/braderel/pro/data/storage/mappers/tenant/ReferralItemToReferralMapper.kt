/*
 * Converts a referral response item into a Referral model: numeric ids and the code become text,
 * missing values become empty strings, and the activation flag is true only when it equals 1.
 */
package com.braderel.pro.data.storage.mappers.tenant

import com.braderel.pro.data.model.tenant.Referral
import com.braderel.pro.data.network.response.tenant.ReferralSystemItem
import com.braderel.pro.data.storage.EntityMapper

class ReferralItemToReferralMapper: EntityMapper<ReferralSystemItem, Referral> {
    override fun responseToCached(item: ReferralSystemItem): Referral {
        return Referral(item.cityId?.toString() ?: "",
                        item.referralId?.toString() ?: "",
                        item.content ?: "",
                        item.title ?: "",
                        item.text ?: "",
                        item.code?.toString() ?: "",
                        item.isActivate == 1)
    }
}
