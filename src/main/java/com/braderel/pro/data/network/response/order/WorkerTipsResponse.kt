package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.network.response.base.BaseResponse

/**
 * Reply of tip_for_worker; tip_for_worker 1 means the tip was taken.
 */
class WorkerTipsResponse(
    val result: WorkerTipsResult? = null
) : BaseResponse()

data class WorkerTipsResult(
    @SerializedName("tip_for_worker")
    val tipForWorker: Int? = null
)
