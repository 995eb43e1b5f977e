/*
 * Loads a paged news list for the current profile into a Moxy view. init loads the profile and
 * clears stored news on IO, then refreshes on the main thread, which resets page to 1.
 * requestNewsList makes the network call on IO, updates maxPage, maps the items, and replaces or
 * extends newsList. It then shows the list and screen state on the main thread. Warnings and
 * errors become a Warning state and are sent to Crashlytics.
 */
package com.braderel.pro.ui.other.news

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.shop.ProviderNewsItem
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.tenant.NewsItemToNewsMapper
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.toInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

class NewsPresenter(
    val context: Context,
    private val profileRepository: ProfileRepository,
    private val tenantRepository: TenantRepository,
    private val newsItemToNewsMapper: NewsItemToNewsMapper
): MvpPresenter<NewsView>() {

    /**
     * Only assigned in init; calling requestNewsList before that coroutine has set it throws,
     * because the property is lateinit.
     */
    lateinit var profile: Profile

    /**
     * Items shown by the view: replaced on a first request and appended to on later ones.
     */
    var newsList: List<IHasId> = emptyList()

    /**
     * Only refreshContentList resets it here; nothing in this class advances it, so callers set
     * later pages.
     */
    var page = 1
    /**
     * True from the start of requestNewsList until its result has been handled on the IO
     * coroutine.
     */
    var isLoading = false
    var maxPage = 1

    fun init() {
        presenterScope.launch(Dispatchers.IO) {
            profile = profileRepository.getProfileAsync()

            tenantRepository.deleteNewsList()

            withContext(Dispatchers.Main) { refreshContentList() }
        }
    }

    fun refreshContentList() {
        page = 1

        requestNewsList(true)
    }

    fun requestNewsList(isFirstRequest: Boolean) {
        isLoading = true

        viewState.showScreenState(ScreenState.Loading)

        presenterScope.launch(Dispatchers.IO) {

            val result = tenantRepository.requestNewsListRequest(profile, page.toString(), "news")

            when(result) {
                is RequestResult.Success -> {

                    // A missing list still reports success but leaves newsList and maxPage
                    // unchanged.
                    result.data.result?.list?.let { list ->

                        // Without a total count, a single page is assumed
                        val totalPageCount = result.data.result?.meta?.totalCount?.toInt() ?: 10
                        val pageSize = 10

                        // Rounds up to whole pages: 25 items give 2 full pages plus one partial
                        // page, so maxPage is 3; 20 items give exactly 2.
                        maxPage = totalPageCount / pageSize + (totalPageCount%pageSize > 0).toInt()

                        // Every item must be a ProviderNewsItem before the list is cast
                        val providerList = list.takeIf { it.all { item -> item is ProviderNewsItem } }!!

                        @Suppress("UNCHECKED_CAST")
                        providerList as List<ProviderNewsItem>

                        newsList = newsItemToNewsMapper.responseToCachedList(providerList).let { startList ->
                            when(isFirstRequest) {
                                true -> startList
                                else -> newsList + startList
                            }
                        }

                        withContext(Dispatchers.Main) {
                            viewState.showNewsList(newsList)
                            viewState.showScreenState(ScreenState.Success())
                        }

                    } ?: withContext(Dispatchers.Main) { viewState.showScreenState(ScreenState.Success()) }

                }
                is RequestResult.Warning -> {
                    withContext(Dispatchers.Main) { viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(result.info)))) }
                    FirebaseCrashlytics.getInstance().log(result.info)
                }

                is RequestResult.Error -> {
                    withContext(Dispatchers.Main) { viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(result.throwable)))) }
                    result.throwable.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(result.throwable)
                }
            }

            // Reset on the IO thread after every result branch.
            isLoading = false

        }
    }

}
