// A small stand-in for Yandex MapKit's runtime ImageProvider (com.yandex.android:maps.mobile isn't served from Maven Central here).
package com.yandex.runtime.image

import android.graphics.Bitmap

abstract class ImageProvider {
    abstract fun getId(): String
    abstract fun getImage(): Bitmap?

    companion object {
        @JvmStatic fun fromBitmap(bitmap: Bitmap): ImageProvider = object : ImageProvider() {
            override fun getId() = "bitmap_" + System.identityHashCode(bitmap)
            override fun getImage() = bitmap
        }
    }
}
