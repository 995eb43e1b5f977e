/*
 * Turns drawables and photos into bitmaps: vector resources become map marker icons, bitmaps are
 * masked to circles, and resources are addressed by URI. Photos are decoded, turned upright from
 * their EXIF orientation, center-cropped to a square, scaled down and written back over their
 * source file as JPEG. The result of that pipeline goes to success or error callbacks. Both public
 * paths go through the private rotateImage overload, which reads EXIF from the file path, so the
 * path must still point to the original image when it runs.
 */
package com.braderel.pro.util

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.media.ThumbnailUtils
import android.net.Uri

import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.braderel.pro.R

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

object MediaTools {
    /**
     * Returns null when the resource has no drawable; otherwise the drawable is drawn once at its
     * intrinsic size into a new ARGB_8888 bitmap, which backs the returned descriptor.
     */
    fun bitmapDescriptorFromVector(context: Context, vectorResId: Int): BitmapDescriptor? {
        return ContextCompat.getDrawable(context, vectorResId)?.run {
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
            draw(Canvas(bitmap))
            BitmapDescriptorFactory.fromBitmap(bitmap)
        }
    }

    /**
     * Center-crops to a square of the shorter side, then paints that square through an oval mask
     * so pixels outside the inscribed circle stay transparent; a 200x300 input gives a 200x200
     * result.
     */
    fun getCircleBitmap(bm: Bitmap): Bitmap {
        val size = Math.min(bm.width, bm.height)
        val output = ThumbnailUtils.extractThumbnail(bm, size, size)
        val bmMask = Bitmap.createBitmap(output.width, output.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmMask)
        val paint = Paint()
        val srcRect = Rect(0, 0, output.width, output.height)
        val srcRectF = RectF(srcRect)
        paint.isAntiAlias = true
        paint.isDither = true
        paint.isFilterBitmap = true
        canvas.drawARGB(0, 0, 0, 0)
// Draw Circle in Paint color Red
        paint.color = Color.RED
        // Only the oval's alpha matters here, because it marks the area that the later SRC_IN draw
        // keeps.
        canvas.drawOval(srcRectF, paint)
// Set Blue color for paint
        paint.color = Color.BLUE
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4.0f
// Set Xfermode
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
// Draw the bitmap through the circle mask
        canvas.drawBitmap(output, srcRect, srcRect, paint)
        return bmMask
    }

    /**
     * Builds a resource-scheme URI from the package, type and entry names, so a drawable named
     * icon yields the app package followed by drawable/icon.
     */
    fun getUriToDrawable(context: Context, drawableId: Int): Uri {
        val imageUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.resources.getResourcePackageName(drawableId)
                + '/' + context.resources.getResourceTypeName(drawableId) + '/' + context.resources.getResourceEntryName(drawableId))
        return imageUri
    }

    fun rotateImage(path: String): Bitmap? {
        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        return rotateImage(bitmap, path)
    }

    private fun rotateImage(bitmap: Bitmap, path: String): Bitmap? {
        val ei = ExifInterface(path)
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                             ExifInterface.ORIENTATION_NORMAL)
        val degrees: Float
        // Mirrored and transposed orientations fall to 0, so they come back unrotated;
        // ORIENTATION_ROTATE_90 turns a 4000x3000 bitmap into a 3000x4000 one.
        degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun prepareOptimizedPhoto(file: File?,
                              success: ((File?) -> Unit),
                              error: ((Int) -> Unit)) {
        // A null file is reported as success with null, not as an error, so callers must handle a
        // null result.
        if (file == null) {
            success(null)
            return
        }
        val options = BitmapFactory.Options()
        val bitmap: Bitmap = BitmapFactory.decodeFile(file.path, options)
                ?: return error(R.string.error_file_opening_error)
        val pathToFile = file.absolutePath
        val rotatedBitmap = rotateImage(bitmap, pathToFile) ?: bitmap
        // Crop to a centered square
        var bitmapCropped: Bitmap
        // Takes the largest centered square: a 4000x3000 photo starts at x = 2000 - 1500 = 500 and
        // yields 3000x3000.
        bitmapCropped = if (rotatedBitmap.width >= rotatedBitmap.height) {
            Bitmap.createBitmap(rotatedBitmap, rotatedBitmap.width / 2 - rotatedBitmap.height / 2, 0,
                                rotatedBitmap.height, rotatedBitmap.height)
        } else {
            Bitmap.createBitmap(rotatedBitmap, 0, rotatedBitmap.height / 2 - rotatedBitmap.width / 2, rotatedBitmap.width,
                                rotatedBitmap.width)
        }
        // Caps the side at 600 pixels; the crop is square, so width alone decides this.
        if (bitmapCropped.width > 600) {
            bitmapCropped = Bitmap.createScaledBitmap(bitmapCropped,
                                                      600,
                                                      600,
                                                      true)
        }
        // Squares of 300 pixels or less are rejected; larger ones overwrite the original file as
        // quality-100 JPEG, and both bitmaps are recycled before the callback.
        if (bitmapCropped.width > 300) {
            val outputStream = BufferedOutputStream(FileOutputStream(file))
            bitmapCropped.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            bitmapCropped.recycle()
            bitmap.recycle()
            outputStream.close()
            success(file)
        } else {
            error(R.string.error_choose_bigger_image)
        }
    }
}
