package com.braderel.pro.util

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * The app's Glide module; Glide's annotation processor generates GlideApp and GlideRequest in this
 * package from it.
 */
@GlideModule
class ClientGlideModule : AppGlideModule()
