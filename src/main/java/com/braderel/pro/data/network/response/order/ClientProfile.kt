/*
 * Describes a client's profile that Gson reads from a network response. Snake_case JSON keys map
 * to properties through @SerializedName, and the other fields match by property name.
 */
package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.ClientCompaniesItem

/**
 * Phones and companies arrive as lists of item objects rather than plain strings, and isAgent is
 * an integer rather than a boolean.
 */
data class ClientProfile(

	@SerializedName("client_cards")
	val clientCards: List<Any>?,

	val patronymic: String?,

	val surname: String?,

	val name: String?,

	val email: String?,

	val birth: String?,

	val gender: String?,

	val photo: String?,

	@SerializedName("passport_number")
	val passport: String?,

	@SerializedName("client_companies")
	val clientCompanies: List<ClientCompaniesItem>?,

	@SerializedName("client_phones")
	val clientPhones: List<ClientPhonesItem>?,

	@SerializedName("is_agent")
	val isAgent: Int,

	@SerializedName("agent_commission")
	val agentCommission: String?,

	@SerializedName("client_id")
	val clientId: Long,

	@SerializedName("city_id")
	val cityId: String
)
