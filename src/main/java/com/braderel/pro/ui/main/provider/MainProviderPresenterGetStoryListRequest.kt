/*
 * When invoked, passes the story list captured at construction to the presenter's view state to
 * display; the scope argument is unused.
 */
package com.braderel.pro.ui.main.provider

import com.braderel.pro.data.model.StoryItem
import kotlinx.coroutines.CoroutineScope

internal class MainProviderPresenterGetStoryListRequest(
    private val presenter: MainProviderPresenter,
    private val storyList: List<StoryItem>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = presenter.viewState.showStoryList(storyList)
}
