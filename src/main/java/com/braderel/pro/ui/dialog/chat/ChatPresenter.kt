/*
 * Drives one order's chat screen through a Moxy view state. init() must run first: it loads the
 * profile, tags the mapper with the order id and requests page 1. requestChatList fetches a page
 * in presenterScope, merges the mapped messages into messageList and pushes a copy to the view.
 * The isLoading flag lets only one request run at a time. sendMessage posts a message and, on
 * success, asks for a refresh that reloads page 1.
 */
package com.braderel.pro.ui.dialog.chat

import android.content.Context
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.order.OrderChatItem
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.order.OrderChatListMapper
import com.braderel.pro.util.ErrorUtils
import kotlinx.coroutines.launch
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * Chat of one order: loads the messages page by page (newest first) and sends new ones.
 */
class ChatPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val orderRepository: OrderRepository,
    private val orderChatListMapper: OrderChatListMapper,
    private val orderId: String
) : MvpPresenter<ChatView>() {

    /**
     * Set by init(). requestChatList and sendMessage read it, so calling either first throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile

    /** Newest message first, as the reversed list shows it. */
    val messageList: MutableList<IHasId> = mutableListOf()
    /**
     * Set before a request starts and cleared as soon as its result arrives, whatever the outcome.
     * A call made while it is true is dropped.
     */
    var isLoading = false
    /**
     * The page fetched by non-refresh loads. init() resets it to 1.
     */
    var page = 1
    /**
     * Taken from the server's meta.lastPage when it parses as an Int, otherwise left as it was.
     * For example, "3" gives 3, while null or "abc" keeps the old value.
     */
    var maxPage = 1

    /**
     * The order matters: profile first because the request reads it, and orderId set on the mapper
     * before any response is mapped.
     */
    fun init() {
        profile = profileRepository.getProfile()
        orderChatListMapper.orderId = orderId
        page = 1
        requestChatList()
    }

    /**
     * Loads the current page; a refresh reloads the first page, a loader call shows the footer
     * loader instead of the loading state.
     */
    fun requestChatList(isRefresh: Boolean = false, isLoader: Boolean = false) {
        // Drops overlapping calls. A refresh triggered by sendMessage while a page is still
        // loading is lost.
        if (isLoading) return
        isLoading = true
        // The loader flag wins over refresh. A refresh without the loader flag shows no loading
        // state, so the current list stays on screen.
        when {
            isLoader -> viewState.showMessageListLoader()
            !isRefresh -> viewState.showScreenState(ScreenState.Loading)
        }
        // A refresh always reloads page 1 and leaves page unchanged.
        val requestPage = if (isRefresh) 1 else page
        presenterScope.launch {
            val result = orderRepository.getOrderChatList(profile, requestPage.toString(), orderId)
            // Cleared before the result is handled, so Warning and Error results also unlock
            // further loads.
            isLoading = false
            when (result) {
                is RequestResult.Success -> {
                    val data = result.data.result
                    maxPage = data?.meta?.lastPage?.toIntOrNull() ?: maxPage
                    // A missing message list maps to an empty one, and the merge still runs and
                    // re-sorts.
                    addMessages(data?.messages.orEmpty().map { orderChatListMapper.responseToCached(it) })
                    // A copy is sent, so later merges don't change the list the view already
                    // holds.
                    viewState.showMessageList(messageList.toList())
                    viewState.showScreenState(ScreenState.Success())
                }
                is RequestResult.Warning -> viewState.showScreenState(ScreenState.Warning(result.info))
                is RequestResult.Error -> viewState.showScreenState(
                    ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(result.throwable)))
                )
                else -> viewState.showScreenState(ScreenState.Success())
            }
        }
    }

    /**
     * Not guarded by isLoading. The refresh after a success goes through the same guard as any
     * other load.
     */
    fun sendMessage(message: String) {
        presenterScope.launch {
            when (val result = orderRepository.sendOrderChatMessage(profile, orderId, message)) {
                is RequestResult.Success -> requestChatList(isRefresh = true)
                is RequestResult.Warning -> viewState.showScreenState(ScreenState.Warning(result.info))
                is RequestResult.Error -> viewState.showScreenState(
                    ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(result.throwable)))
                )
                else -> {}
            }
        }
    }

    /**
     * Existing entries come before new ones, so distinctBy keeps the existing copy of a repeated
     * uniqueId. The result is then sorted newest first, and an unparsable time counts as 0, which
     * puts it last. For example, existing [A@200] plus new [A@200, B@300] gives [B, A]. Entries
     * that are not OrderChatItem are dropped.
     */
    private fun addMessages(items: List<OrderChatItem>) {
        val merged = (messageList.filterIsInstance<OrderChatItem>() + items)
            .distinctBy { it.uniqueId }
            .sortedByDescending { it.time.toLongOrNull() ?: 0L }
        messageList.clear()
        messageList.addAll(merged)
    }
}
