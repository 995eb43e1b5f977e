@file:JvmName("ExtKt")

package com.braderel.pro.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

/**
 * Отобразить диалоговое окно. Транзакция коммитится через commitNowAllowingStateLoss.
 */
fun DialogFragment.show(manager: FragmentManager) =
    manager.beginTransaction()
        .add(this, this::class.simpleName)
        .commitNowAllowingStateLoss()

/**
 * Treats a null dialog as not shown, so callers can check it before it is created.
 */
inline fun DialogFragment?.isNotShowing(): Boolean = this == null || !isAdded

/**
 * Проверка статуса наличия прав на выполнение действий
 * @param permissions - права, статус которых необходимо проверить
 * @return true - если все права были предоставлены пользователем
 */
inline fun Context.hasPermissions(vararg permissions: String): Boolean {
    // An empty argument list returns true, because no permission is denied.
    permissions.forEach { permission ->
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}

/**
 * Проверка статуса наличия прав на выполнение действий
 * @param permissions - права, статус которых необходимо проверить
 * @return true - если хоть одно право было предоставлено пользователем
 */
inline fun Context.hasSomePermissions(vararg permissions: String): Boolean {
    // An empty argument list returns false, because no permission is granted.
    permissions.forEach { permission ->
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
    }
    return false
}

/**
 * Получить строку из ресурса на основании заданной локали.
 * @param stringRes - ресурс
 * @param locale - локаль
 * @return локализованная строка
 */
fun Context.getStringByLocale(stringRes: Int, locale: Locale, vararg formatArgs: Any): String {
    // Works on a copy, so the context's own configuration and locale stay unchanged.
    val conf = Configuration(resources.configuration)
    conf.setLocale(locale)

    // создаем новый контекст с заданной локалью
    val localizedContext = createConfigurationContext(conf)
    return localizedContext.resources.getString(stringRes, *formatArgs)
}

inline fun <reified T : Activity> Context.openActivity(extra: Intent.() -> Unit) =
    startActivity(Intent(this, T::class.java).apply(extra))

inline fun <reified T : Activity> Context.openActivity() =
    startActivity(Intent(this, T::class.java))

/**
 * Throws NumberFormatException when either string is not a number.
 */
fun createLatLngFromString(lat: String, lon: String) = LatLng(lat.toDouble(), lon.toDouble())

/**
 * The body receives the Runnable both as receiver and as argument, so it can post or remove
 * itself.
 */
inline fun runnable(crossinline body: Runnable.(Runnable) -> Unit) = object : Runnable {
    override fun run() {
        body.invoke(this, this)
    }
}

/**
 * Uses Double.toString, so very small values come out in exponent form, such as "1.0E-4".
 * createLatLngFromString parses them back.
 */
inline fun LatLng.lat() = latitude.toString()

inline fun LatLng.lon() = longitude.toString()

/**
 * Download an image and setting it by `ImageView` like Circular Image. This method can call only is
 * UI Thread
 *
 * @param model (i.e file path, external url) which to download
 * @param borderSize is border size which draw border of circular, 0 if no border is needed
 * @param borderColor is color of border
 */
fun <T> ImageView.loadCircularImage(
    model: T,
    borderSize: Float = 0f,
    borderColor: Int = Color.WHITE
) {
    GlideApp
        .with(context)
        .asBitmap()
        .load(model)
        .apply(RequestOptions.circleCropTransform())
        .into(object : BitmapImageViewTarget(this) {

            override fun setResource(resource: Bitmap?) {
                // A null bitmap clears the image instead of keeping the previous one.
                val drawable = resource?.let {
                    RoundedBitmapDrawableFactory.create(
                        this@loadCircularImage.resources,
                        if (borderSize > 0F)
                            it.createBitmapWithBorder(borderSize, borderColor)
                        else
                            it
                    ).apply { isCircular = true }
                }

                this@loadCircularImage.setImageDrawable(drawable)
            }

        })

}

/**
 * Create new `Bitmap` with border
 *
 * @param borderSize is border size
 * @param borderColor is border color
 */
fun Bitmap.createBitmapWithBorder(borderSize: Float, borderColor: Int): Bitmap {
    // The border is added on every side. For a 100x80 bitmap with border 4, the result is 108x88,
    // the circle is centred at (54,44) with radius min(50,40) = 40.
    val size = (2 * borderSize).toInt()

    val radius = width / 2
    val cx = width / 2
    val cy = height / 2
    // The radius comes from the shorter side, so non-square images are clipped to a circle.
    val length = Math.min(cx, cy).toFloat()

    // ARGB_8888 keeps the area outside the circle transparent.
    val bitmap = Bitmap.createBitmap(width + size, height + size, Bitmap.Config.ARGB_8888)
    val xBox = radius + borderSize
    val yBox = cy + borderSize

    val paint = Paint()
    val canvas = Canvas(bitmap)

    canvas.drawARGB(0, 0, 0, 0)
    paint.isAntiAlias = true
    paint.style = Paint.Style.FILL
    canvas.drawCircle(xBox, yBox, length, paint)

    // SRC_IN keeps the source only where the filled circle was drawn, which clips the image to the
    // circle.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, borderSize, borderSize, paint)

    paint.xfermode = null
    paint.style = Paint.Style.STROKE
    paint.color = borderColor
    paint.strokeWidth = borderSize
    // The stroke is centred on the circle's edge, so half of the border overlaps the image.
    canvas.drawCircle(xBox, yBox, length, paint)

    return bitmap
}

/**
 * Only positive values are true; zero and negative values are false.
 */
fun Int.toBoolean() = this > 0
fun Boolean.toInt() = if (this) 1 else 0
