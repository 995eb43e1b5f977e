/*
 * Base RecyclerView holder that adds Glide image loading with a placeholder fallback. String URIs
 * are parsed, and an empty string takes the null path. A null URI shows the placeholder at once,
 * while a failed load shows it from the request listener.
 */
package com.braderel.pro.ui.base.recyclerview

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.braderel.pro.R
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.GlideRequest
import com.braderel.pro.util.ui.getColorCompat
import com.braderel.pro.util.ui.getDrawableCompat

abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView),
    IBindClickListener<OnItemClickListener?>, IBindableHolder<T> {
    override fun bindViewPool(viewPool: RecyclerView.RecycledViewPool) {
        // Calls IBindableHolder's empty default, so the pool is ignored unless a subclass
        // overrides this.
        super<IBindableHolder>.bindViewPool(viewPool)
    }

    fun bindImage(viewHolder: ImageView, uri: String, requestOptions: RequestOptions? = null) {
        bindImage(viewHolder, if (uri.isEmpty()) null else Uri.parse(uri), requestOptions)
    }

    fun bindImage(viewHolder: ImageView, uri: Uri?, requestOptions: RequestOptions? = null) {
        val requestListener: RequestListener<Drawable> = object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
            ): Boolean {
                showErrorState(viewHolder)
                e?.printStackTrace()
                // Returning false lets Glide still apply its error drawable to the target after
                // the placeholder is set here.
                return false
            }

            override fun onResourceReady(
                resource: Drawable, model: Any, target: Target<Drawable>?,
                dataSource: DataSource, isFirstResource: Boolean
            ): Boolean {
                viewHolder.setBackgroundColor(
                    viewHolder.context.getColorCompat(R.color.transparent))
                viewHolder.setImageDrawable(resource)
                // Returning true tells Glide the listener handled the result, so the drawable is
                // set here on a transparent background instead of by Glide.
                return true
            }
        }
        if (uri != null) {
            GlideApp
                .with(itemView.context)
                .load(uri)
                .error(R.drawable.placeholder)
                .listener(requestListener)
                .let { requestBuilder: GlideRequest<Drawable> ->
                    if (requestOptions != null) {
                        // Caller options are applied on top of the error drawable and listener
                        // already set.
                        requestBuilder.apply(requestOptions)
                            .into(viewHolder)
                    } else {
                        requestBuilder.into(viewHolder)
                    }
                }
        } else {
            showErrorState(viewHolder)
        }
    }

    /**
     * Clears the background and shows the placeholder drawable, and is used both for a null URI
     * and for a failed load.
     */
    private fun showErrorState(viewHolder: ImageView) {
        with(itemView.context) {
            viewHolder.setBackgroundColor(getColorCompat(R.color.transparent))
            viewHolder.setImageDrawable(getDrawableCompat(R.drawable.placeholder))
        }
    }
}
