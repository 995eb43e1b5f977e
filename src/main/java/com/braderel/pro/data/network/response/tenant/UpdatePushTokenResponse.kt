package com.braderel.pro.data.network.response.tenant

import com.braderel.pro.data.network.response.base.BaseResponse

/**
 * Only the envelope's code is checked.
 */
class UpdatePushTokenResponse : BaseResponse()
