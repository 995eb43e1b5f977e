package com.braderel.pro.util

import java.net.URLEncoder

object UriUtils {

    /**
     * URL-encodes a parameter value as UTF-8, e.g. "Main st" gives "Main+st". Null gives "".
     */
    fun encode(value: String?): String {
        if (value == null) return ""
        return URLEncoder.encode(value, "UTF-8")
    }
}
