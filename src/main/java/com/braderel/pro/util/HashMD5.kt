package com.braderel.pro.util

import java.security.MessageDigest

/**
 * MD5 hashes: the request signature and short content hashes.
 */
object HashMD5 {

    /**
     * Signs a request: MD5 of the parameters as a query string ("key=value" joined by "&", in the
     * map's order, which callers keep sorted by key) followed by the API key.
     */
    fun getSignature(params: Map<String, String>, apiKey: String): String {
        val query = params.entries.joinToString("&") { "${it.key}=${it.value}" }
        return getHash(query + apiKey)
    }

    /**
     * MD5 of the UTF-8 text as 32 lower-case hex digits.
     */
    fun getHash(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
