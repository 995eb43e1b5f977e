/*
 * Gson model of the client balances reply: the code and info come from BaseResponse, and result is
 * null when the body has none.
 */
package com.braderel.pro.data.network.response

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

/**
 * Balances of the client: personal account, bonus, company accounts and bound cards. Amounts
 * arrive as strings.
 */
class ClientBalancesResponse(
    val result: ClientBalancesResult? = null
) : BaseResponse()

/**
 * Every parameter has a default, so Kotlin gives the class a no-arg constructor and Gson starts
 * from these defaults for absent keys. An explicit JSON null can still override them.
 */
data class ClientBalancesResult(
    val currency: Currency? = null,
    @SerializedName("personal_balance")
    val personalBalance: PersonalBalance? = null,
    @SerializedName("personal_bonus")
    val personalBonus: PersonalBonus? = null,
    @SerializedName("client_balances_bonus_system")
    val clientBalancesBonusSystem: ClientBalancesBonusSystem? = null,
    @SerializedName("company_balance")
    val companyBalance: List<CompanyBalance> = emptyList(),
    val cards: List<String> = emptyList()
) {
    data class Currency(val code: String? = null)

    /**
     * Both amounts are strings and must be parsed before any arithmetic.
     */
    data class PersonalBalance(
        val value: String? = null,
        @SerializedName("credit_limit")
        val creditLimit: String? = null
    )

    data class ClientBalancesBonusSystem(
        val id: Int? = null,
        val active: Int? = null
    )

    /**
     * companyId falls back to "", and the name and value may be null.
     */
    data class CompanyBalance(
        @SerializedName("company_id")
        val companyId: String = "",
        @SerializedName("company_name")
        val companyName: String? = null,
        val value: String? = null
    )
}
