/*
 * Turns a bitmap that Glide has loaded into a round map marker for one provider address and stores
 * that marker in the fragment's providerAddressList. When the image is ready it is scaled to 90×90
 * and cut to a circle. The selected address also gets a border. The marker is then added at the
 * address location, centred on it, and tagged with the address id.
 */
package com.braderel.pro.ui.other.maps.google

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.braderel.pro.R
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.util.MediaTools
import com.braderel.pro.util.createBitmapWithBorder
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDp

class ProviderAddressMarkerTarget(
    private val isSelected: Boolean,
    private val fragment: FragmentGMap,
    private val address: ProviderAddress,
    private val map: GoogleMap
) : CustomTarget<Bitmap>() {

    override fun onLoadCleared(placeholder: Drawable?) {

    }

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // Scaling ignores the aspect ratio, so a 180×90 image is squashed to 90×90 before the
        // circle crop. Filtering is off.
        var smallMarker = MediaTools.getCircleBitmap(Bitmap.createScaledBitmap(resource, 90, 90, false));
        // A selected address gets an accent-coloured border around its icon
        if (isSelected && smallMarker != null) {
            // The border is 3 dp wide. If the fragment has no context, the colour falls back to 0.
            smallMarker = smallMarker.createBitmapWithBorder(
                3.getDp().toFloat(),
                fragment.context
                    ?.getColorFromAttr(R.attr.accent_bg) ?: 0
            )
        }
        val options = MarkerOptions().position(address.location)
            .anchor(0.5f, 0.5f)
            .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
        val marker: Marker = map.addMarker(options)!!
        // For example, addressId 42 gives the tag "PROVIDER_ID_42".
        marker.tag = "PROVIDER_ID_" + address.addressId
        fragment.providerAddressList.add(marker)
    }
}
