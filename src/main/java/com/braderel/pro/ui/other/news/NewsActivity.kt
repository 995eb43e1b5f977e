/*
 * Shows a paged news list that NewsPresenter supplies, and opens a NewsReaderDialog for a tapped
 * item. onCreate first wires the toolbar, swipe-to-refresh, the adapter, the spacing and divider
 * decoration and a scroll listener that asks for the next page near the end of the list; it calls
 * presenter.init() only after all of these exist. The presenter then calls back through
 * showNewsList and showScreenState to fill the adapter and to show or hide the full-screen loading
 * overlay.
 */
package com.braderel.pro.ui.other.news

import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.News
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.ui.dialog.news_read.NewsReaderDialog
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getDrawableCompat
import kotlinx.android.synthetic.main.activity_news.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

class NewsActivity : MvpLocalizedCompatActivity(R.layout.activity_news), NewsView {

    /**
     * The presenter instance comes from Koin through get and is held by moxyPresenter.
     */
    val presenter: NewsPresenter by moxyPresenter {
        get<NewsPresenter>()
    }

    private var newsAdapter: BaseItemsAdapter? = null
    private var dialogNews: NewsReaderDialog? = null


    // Переопределяем методы
    // --------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initToolbar()
        swipe.setOnRefreshListener { presenter.refreshContentList() }

        // The adapter starts with a new mutable list built from the presenter's current items, so
        // a recreated activity shows them at once.
        newsAdapter = BaseItemsAdapter(presenter.newsList.toMutableList(), object : OnItemClickListener {
            override fun onItemClick(item: IHasId) {
                // Taps are ignored while the previous reader dialog is still showing, so one tap
                // opens at most one dialog; items that are not News are ignored as well.
                if (!dialogNews.isNotShowing()) return
                if (item !is News) return
                dialogNews = NewsReaderDialog()
                // The dialog receives only the news id, under the key "news_id".
                dialogNews?.arguments = Bundle().apply { putString("news_id", item.newsId) }
                dialogNews?.show(supportFragmentManager)
            }

        })
        rv_news.adapter = newsAdapter

        rv_news.run {
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                // Every item gets space_small_l above and below, so two neighbouring items sit
                // twice that distance apart.
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    outRect.top = this@NewsActivity.resources.getDimensionPixelSize(R.dimen.space_small_l)
                    outRect.bottom = this@NewsActivity.resources.getDimensionPixelSize(R.dimen.space_small_l)
                }

                // A divider is drawn under every child except the last, spanning the list's inner
                // width between its left and right padding; if the drawable is null, nothing is
                // drawn. Example: child.bottom 300, space 8, intrinsic height 1 gives a divider
                // from 308 to 309.
                override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                    getDrawableCompat(this@NewsActivity, R.drawable.divider)?.let { verticalDivider ->
                        val left = parent.paddingLeft
                        val right = parent.width - parent.paddingRight
                        for (i in 0 until parent.childCount - 1) {
                            val child = parent.getChildAt(i)
                            val top = child.bottom + this@NewsActivity.resources.getDimensionPixelSize(R.dimen.space_small_l)
                            val bottom = top + verticalDivider.intrinsicHeight
                            verticalDivider.setBounds(left, top, right, bottom)
                            verticalDivider.draw(canvas)
                        }
                    }
                }
            })
        }

        rv_news.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // A value of -1 means no scroll event has been handled yet.
            private var lastVisibleItemPosition = -1

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy != 0) {
                    // The toolbar is flat only when the list is at its top and is being dragged or
                    // settling; otherwise it is raised by space_small_ms.
                    toolbar.elevation =
                            if (!rv_news.canScrollVertically(-1) && (recyclerView.scrollState > 0)) 0f
                            else resources.getDimension(R.dimen.space_small_ms)
                }

                val adapter = recyclerView.adapter ?: return
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()

                // Example: with 20 items, a last fully visible position of 15 meets 15 >= 20 - 5,
                // so a load is needed if page is still below maxPage.
                val isNeedLoadNextPage = (lastVisibleItemPosition >= (adapter.itemCount - 5) && adapter.itemCount > 0) && presenter.page < presenter.maxPage
                // Skip loading on the very first scroll event
                val isNotFirstScroll = this.lastVisibleItemPosition != -1

                // The isLoading check stops later scroll events from requesting the same page
                // twice; page is raised before the request is made.
                if (isNeedLoadNextPage && isNotFirstScroll && !presenter.isLoading) {
                    presenter.page += 1
                    presenter.requestNewsList(false)
                }

                // The position is stored only after the check, so the first event only records it
                // and never loads a page.
                this.lastVisibleItemPosition = lastVisibleItemPosition
            }
        })

        presenter.init()
    }


    // Переопределяем методы вью
    // --------------------------------------------------------------------------------------------
    private fun initToolbar() {
        (toolbar as Toolbar).let { toolbar ->
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.title = getString(R.string.news_and_promotions)
        }
    }

    override fun showNewsList(newsList: List<IHasId>) {
        newsAdapter?.setItem(newsList)
    }


    // Переопределяем методы MvpView
    // --------------------------------------------------------------------------------------------
    override fun showScreenState(screenState: ScreenState) {
        // Any new state stops the swipe-refresh spinner.
        swipe.isRefreshing = false

        // Only Loading shows the overlay; every other state hides it.
        val loadingState = when (screenState) {
            is ScreenState.Loading -> "LOADING"
            else -> "HIDDEN"
        }

        UiUtils.changeFullscreenDialogState(fullscreen_dialog, loadingState, null, null, null)
        if (screenState is ScreenState.Loading) {
            UiUtils.hideKeyboard(this, null)
        }
    }
}
