package com.braderel.pro.util

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.ui.other.maps.MapFactory

object MapHelper {

    private const val SIZE_WIDTH = 600
    private const val SIZE_HEIGHT = 300

    /**
     * Static map picture of the order's addresses, one numbered marker per address, framed to show
     * them all. It comes from Yandex when the profile's map is Yandex and from Google otherwise.
     * polyline, when not empty, is drawn as the route (Google encoded polyline). Null when no
     * address has coordinates.
     */
    fun getStaticMapUri(
        context: Context,
        profile: Profile?,
        addresses: List<Address>,
        order: Order?,
        polyline: String
    ): Uri? {
        val points = addresses.filter { !it.isAddressEmpty() }
        if (points.isEmpty()) return null

        return if (profile?.map == MapFactory.MAP_TYPE_YANDEX) {
            Uri.parse("https://static-maps.yandex.ru/1.x/").buildUpon()
                .appendQueryParameter("l", "map")
                .appendQueryParameter("size", "$SIZE_WIDTH,$SIZE_HEIGHT")
                .appendQueryParameter("pt", points.mapIndexed { index, point ->
                    "${point.lon},${point.lat},pm2rdm${index + 1}"
                }.joinToString("~"))
                .build()
        } else {
            Uri.parse("https://maps.googleapis.com/maps/api/staticmap").buildUpon()
                .appendQueryParameter("size", "${SIZE_WIDTH}x$SIZE_HEIGHT")
                .apply {
                    points.forEachIndexed { index, point ->
                        appendQueryParameter("markers", "label:${index + 1}|${point.lat},${point.lon}")
                    }
                    if (polyline.isNotEmpty()) appendQueryParameter("path", "enc:$polyline")
                    getGoogleApiKey(context)?.let { appendQueryParameter("key", it) }
                }
                .build()
        }
    }

    /**
     * The Maps API key from the manifest's com.google.android.geo.API_KEY meta-data.
     */
    private fun getGoogleApiKey(context: Context): String? =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("com.google.android.geo.API_KEY")
}
