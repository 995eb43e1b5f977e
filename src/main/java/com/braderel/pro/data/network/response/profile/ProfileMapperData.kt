/*
 * Pairs a Profile with a ClientProfile so both travel together as one value, neither of them
 * nullable.
 */
package com.braderel.pro.data.network.response.profile

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.response.order.ClientProfile

class ProfileMapperData(
    val profile: Profile,
    val clientProfile: ClientProfile,
)
