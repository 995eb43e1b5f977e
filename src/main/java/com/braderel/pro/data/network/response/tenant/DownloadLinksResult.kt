/*
 * Holds one nullable link string per platform, android and ios.
 */
package com.braderel.pro.data.network.response.tenant

data class DownloadLinksResult(var android: String? = null, var ios: String? = null)
