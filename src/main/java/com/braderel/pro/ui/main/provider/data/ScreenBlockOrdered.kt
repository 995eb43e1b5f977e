package com.braderel.pro.ui.main.provider.data

/**
 * One content block of the provider screen, in screen order. size carries the block's config
 * value; for a "badge" block that value is the badge id, read as param.
 */
data class ScreenBlockOrdered(
    val index: Int,
    val type: String,
    val size: String? = null
) {
    val param: String? get() = size
}
