/*
 * Holds one nullable integer read from the JSON key set_result.
 */
package com.braderel.pro.data.network.response.tenant

import com.google.gson.annotations.SerializedName

class CallbackToWorkerResult(
        @SerializedName("set_result") val setResult: Int? = null
)
