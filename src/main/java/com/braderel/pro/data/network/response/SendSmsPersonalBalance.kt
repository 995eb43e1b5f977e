/*
 * Gson reads a personal balance amount and its currency text, and both stay null if absent.
 */
package com.braderel.pro.data.network.response

import com.google.gson.annotations.SerializedName

data class SendSmsPersonalBalance(

    @SerializedName("personal_balance_value")
    val personalBalanceValue: Double? = null,

    @SerializedName("personal_balance_currency")
    val personalBalanceCurrency: String? = null


)
