/*
 * A response that exposes a numeric current time and a specialization result, both settable only
 * from inside this class.
 */
package com.braderel.pro.data.network.response.shop

import com.braderel.pro.data.network.response.base.BaseResponse

class SpecializationResponse : BaseResponse() {

    var currentTime: Long = 0
        private set
    var result: SpecializationResult? = null
        private set
}
