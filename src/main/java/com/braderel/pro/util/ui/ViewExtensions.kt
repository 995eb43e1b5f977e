/*
 * Extension helpers for views and resources: they toggle visibility, wrap clicks, look up theme
 * colours and drawables, convert dp to pixels, dim behind popups and name bottom sheet states. All
 * dp forms go through one private converter, which uses the system display density rather than any
 * context's. Theme colour lookup resolves an attribute and falls back to a colour resource when
 * the attribute points at one. The @JvmName variants give Java callers names distinct from the
 * extensions.
 */
package com.braderel.pro.util.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.google.android.material.bottomsheet.BottomSheetBehavior
import timber.log.Timber
import kotlin.math.roundToInt

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    // GONE, not INVISIBLE, so the view also gives up its layout space.
    visibility = View.GONE
}

fun View.onClick(action: () -> Unit) {
    setOnClickListener { action() }
}

/**
 * Colour of a theme attribute, such as R.attr.accent_bg, in this context's theme.
 */
@ColorInt
fun Context.getColorFromAttr(@AttrRes attrColor: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attrColor, typedValue, true)
    // With reference resolving on, a direct colour lands in data; otherwise the resolved
    // resourceId is read as a colour resource.
    return if (typedValue.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT)
        typedValue.data
    else
        ContextCompat.getColor(this, typedValue.resourceId)
}

@ColorInt
@JvmName("getColorFromAttrOf")
fun getColorFromAttr(context: Context, @AttrRes attrColor: Int): Int = context.getColorFromAttr(attrColor)

@ColorInt
fun Context.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/**
 * The !! throws when the id yields no drawable, unlike the nullable overload below.
 */
fun Context.getDrawableCompat(@DrawableRes id: Int): Drawable = AppCompatResources.getDrawable(this, id)!!

/**
 * Null when there is no context.
 */
@JvmName("getDrawableCompatOf")
fun getDrawableCompat(context: Context?, @DrawableRes id: Int): Drawable? =
    context?.let { AppCompatResources.getDrawable(it, id) }

/**
 * Pixels for value dp, by the system display density.
 */
fun getDp(value: Int): Int = dpToPx(value)

@JvmName("intGetDp")
fun Int.getDp(): Int = dpToPx(this)

val Int.getDp: Int get() = dpToPx(this)

@get:JvmName("intDp")
val Int.dp: Int get() = dpToPx(this)

/**
 * Rounds rather than truncates: at density 2.625, 3 dp is 7.875, which gives 8 px.
 */
private fun dpToPx(value: Int): Int = (value * Resources.getSystem().displayMetrics.density).roundToInt()

/**
 * Dims the window behind this popup. Call it after the popup is shown, when its window exists.
 */
fun PopupWindow.dimBehind() {
    val container = contentView.rootView
    val windowManager = contentView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // The content's root view is the one the window manager holds, so its params are
    // WindowManager.LayoutParams once the popup is shown.
    val params = container.layoutParams as WindowManager.LayoutParams
    // OR-ing keeps the popup's existing flags.
    params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
    params.dimAmount = 0.3f
    // Applies the changed params to the live window.
    windowManager.updateViewLayout(container, params)
}

fun ViewGroup.hasVisibleChild(): Boolean = children.any { it.visibility == View.VISIBLE }

/**
 * Name of a bottom sheet state, such as "STATE_EXPANDED"; it is also logged.
 */
fun BottomSheetBehavior<*>.translateState(state: Int): String {
    val name = when (state) {
        BottomSheetBehavior.STATE_DRAGGING -> "STATE_DRAGGING"
        BottomSheetBehavior.STATE_SETTLING -> "STATE_SETTLING"
        BottomSheetBehavior.STATE_EXPANDED -> "STATE_EXPANDED"
        BottomSheetBehavior.STATE_COLLAPSED -> "STATE_COLLAPSED"
        BottomSheetBehavior.STATE_HIDDEN -> "STATE_HIDDEN"
        BottomSheetBehavior.STATE_HALF_EXPANDED -> "STATE_HALF_EXPANDED"
        else -> "STATE_UNKNOWN($state)"
    }
    // Every call logs, even when the name is only wanted for display.
    Timber.d("Bottom sheet state: $name")
    return name
}
