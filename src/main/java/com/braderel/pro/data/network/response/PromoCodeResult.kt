/*
 * One promo code as Gson reads it, with its end time, status label, type and the products it
 * covers.
 */
package com.braderel.pro.data.network.response

import com.google.gson.annotations.SerializedName

data class PromoCodeResult(

	val code: String? = null,

	val name: String? = null,

	val value: String? = null,

	@SerializedName("period_end")
	val periodEnd: Long? = null,

	@SerializedName("status_label")
	val statusLabel: String? = null,

	@SerializedName("promo_type")
	val promoType: String? = null,

	@SerializedName("product_list")
	val productList: List<PromoCodeProductResponse>? = null
)
