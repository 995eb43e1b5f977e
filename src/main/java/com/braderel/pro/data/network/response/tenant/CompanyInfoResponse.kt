/*
 * BaseResponse subclass whose mutable result holds company info or stays null.
 */
package com.braderel.pro.data.network.response.tenant

import com.braderel.pro.data.network.response.base.BaseResponse

class CompanyInfoResponse(var result: CompanyInfoResult? = null) : BaseResponse()
