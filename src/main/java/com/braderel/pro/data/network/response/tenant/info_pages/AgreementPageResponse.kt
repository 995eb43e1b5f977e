/*
 * Agreement page reply: the HTML sits at result.result, and both levels may be null.
 */
package com.braderel.pro.data.network.response.tenant.info_pages

import com.braderel.pro.data.network.response.base.BaseResponse
import com.braderel.pro.data.network.response.tenant.CompanyInfoResult

class AgreementPageResponse(
    val result: CompanyInfoResult? = null
) : BaseResponse()
