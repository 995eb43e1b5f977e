/*
 * Shows one news item in a bottom sheet. onViewCreated reads the id from the arguments and shows
 * the repository's stored copy when there is one. Otherwise it requests the item and maps the
 * response to News before showing it. showNews writes the title, the formatted date, the HTML text
 * and the optional logo into the current view.
 */
package com.braderel.pro.ui.dialog.news_read

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.braderel.pro.R
import com.braderel.pro.data.model.shop.News
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.shop.ProviderNewsItem
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.tenant.NewsItemToNewsMapper
import com.braderel.pro.ui.base.BottomSheetStyledDialog
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.ui.UiUtils
import org.koin.android.ext.android.inject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows one news item, given by the "news_id" argument: the stored copy when there is one,
 * otherwise the one the server returns.
 */
class NewsReaderDialog : BottomSheetStyledDialog() {

    /**
     * Koin resolves each dependency lazily, on first access.
     */
    private val tenantRepository: TenantRepository by inject()
    private val profileRepository: ProfileRepository by inject()
    private val newsItemToNewsMapper: NewsItemToNewsMapper by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_news_read, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a "news_id" argument the layout stays empty and nothing is requested.
        val newsId = arguments?.getString("news_id") ?: return
        val news = tenantRepository.getNews(newsId)
        if (news != null) {
            showNews(news)
        } else {
            // Only onSuccess is overridden, so a failed request leaves the layout unfilled.
            tenantRepository.requestNews(profileRepository.getProfile(), newsId, object : RequestCallbackListener {
                override fun onSuccess(result: Any) {
                    // Results of any other type are ignored. The isAdded check stops a late
                    // response from filling a dialog that is already detached.
                    if (result is ProviderNewsItem && isAdded) showNews(newsItemToNewsMapper.responseToCached(result))
                }
            })
        }
    }

    private fun showNews(news: News) {
        // Returns silently when the view is gone.
        val root = view ?: return
        root.findViewById<TextView>(R.id.tv_title)!!.text = news.title
        // The timestamp is read as epoch seconds and multiplied by 1000 for Date. For example,
        // "60" becomes 60000 ms. An unparsable value shows an empty date.
        root.findViewById<TextView>(R.id.tv_date)!!.text = news.timestamp.toLongOrNull()
            ?.let { SimpleDateFormat("dd MMMM, HH:mm", Locale.getDefault()).format(Date(it * 1000)) }.orEmpty()
        root.findViewById<TextView>(R.id.tv_text)!!.text = UiUtils.fromHtml(news.text)
        root.findViewById<ImageView>(R.id.iv_logo)!!.apply {
            // An empty logo hides the image and skips the Glide load. Otherwise Glide loads the
            // URL into this view.
            isVisible = news.logo.isNotEmpty()
            if (news.logo.isNotEmpty()) GlideApp.with(this).load(news.logo).into(this)
        }
    }
}
