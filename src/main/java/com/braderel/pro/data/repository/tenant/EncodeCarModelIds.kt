/*
 * URL-encodes the car model id string as UTF-8 for use in requests.
 */
package com.braderel.pro.data.repository.tenant

import java.net.URLEncoder

fun encodeCarModelIds(
    carModelListIds: String,

    ): String {

    return URLEncoder.encode(carModelListIds, "UTF-8")

}
