package com.braderel.pro.data.network

/**
 * Given to showNetworkErrorDialog: onRepeat retries the failed request, toSettings is called when
 * the user leaves for the connection settings.
 */
interface RequestStatusListener {
    fun onRepeat()
    fun toSettings() {}
}
