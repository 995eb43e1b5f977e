/*
 * Bonus payment limits read by Gson; each of the three values stays null when its JSON key is
 * absent.
 */
package com.braderel.pro.data.network.response.tenant.tariff

import com.google.gson.annotations.SerializedName

class BonusDataResponse {
    @SerializedName("max_payment")
    var maxPayment: String? = null
        /**
         * Private setter: only Gson's reflection fills it.
         */
        private set

    @SerializedName("max_payment_type")
    var maxPaymentType: String? = null
        private set

    @SerializedName("payment_method")
    var paymentMethod: String? = null
        private set
}
