/*
 * Carries a provider id, an address id and a position id together as one value.
 */
package com.braderel.pro.data.model.tenant

class UpdateExternalData(
    val providerId: String,
    val addressId: String,
    val positionId: String
)
