/*
 * Shows the chat of one order in a bottom sheet dialog whose messages come from a ChatPresenter
 * built with dependencies from Koin. The adapter shows the presenter's own messageList, so the
 * presenter fills the list and then calls showMessageList, showMessageListLoader or
 * showScreenState to redraw it. When the dialog is shown, the sheet is expanded and the list's
 * paging, drag rules and spacing are set up. Between onStart and onStop a main-looper Handler asks
 * for a refresh every 8 seconds. orderId must be set through the secondary constructor before the
 * presenter is first read.
 */
package com.braderel.pro.ui.dialog.chat

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.ClientApp
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.order.OrderChatListMapper
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.util.runnable
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getDp
import kotlinx.android.synthetic.main.dialog_chat.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class ChatDialog() : BottomSheetStyledMvpDialog(), ChatView {

    /**
     * Set only by the secondary constructor; the presenter factory reads it with !!, so it must be
     * non-null when the presenter is first accessed.
     */
    private var orderId: String? = null

    /**
     * Built on first access by moxyPresenter, taking the Context, repositories and mapper from
     * Koin.
     */
    val presenter: ChatPresenter by moxyPresenter {
        val context = getKoin().get<Context>()
        val profileRepository = getKoin().get<ProfileRepository>()
        val orderRepository = getKoin().get<OrderRepository>()
        val orderChatListMapper = getKoin().get<OrderChatListMapper>()

        return@moxyPresenter ChatPresenter(
            context = context,
            profileRepository = profileRepository,
            orderRepository = orderRepository,
            orderChatListMapper = orderChatListMapper,
            orderId = orderId!!
        )
    }

    /**
     * Inflated once with no parent; root returns this same instance, so every view lookup below
     * targets one tree.
     */
    private val rootView by lazy {
        View.inflate(context, R.layout.dialog_chat, null) as ViewGroup
    }

    private var adapter: BaseItemsAdapter? = null

    /**
     * The handler and runnable are kept so that onStart and onStop can remove a poll that is still
     * pending.
     */
    private var handlerRefreshChat: Handler? = null
    private var runnableRefreshChat: Runnable? = null

    constructor(orderId: String) : this() {
        this.orderId = orderId
    }

    override val root: ViewGroup
        get() = rootView

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        super.onCreateDialog(savedInstanceState).let { dialog ->
            dialog.setContentView(root)

            // Back is handled only on key release: it dismisses the dialog and consumes the event.
            // Other keys and the back press itself return false, so default handling goes on.
            dialog.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    dismiss()
                    return@setOnKeyListener true
                } else return@setOnKeyListener false
            }

            // The adapter shares this list, so clearing it on cancel also empties what the adapter
            // holds.
            dialog.setOnCancelListener {
                presenter.messageList.clear()
            }

            dialog.setOnShowListener {
                presenter.init()

                // Clears the app-wide unread chat list only when the application is a ClientApp;
                // otherwise the safe calls skip it.
                activity.let { activity ->
                    (activity?.application as? ClientApp)?.chatUnreadList?.clear()

                    val bottomSheetDialog = it as BottomSheetDialog

                    val bottomSheet = bottomSheetDialog.findViewById<FrameLayout?>(R.id.design_bottom_sheet)
                    if (bottomSheet != null) {
                        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
                        // With skipCollapsed, dragging the sheet down hides it instead of stopping
                        // at the collapsed height; it always opens fully expanded.
                        bottomSheetBehavior.skipCollapsed = true
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

                        // The adapter is given presenter.messageList itself, so items added by the
                        // presenter appear once the adapter is told to refresh.
                        adapter = BaseItemsAdapter(presenter.messageList, null)
                        root.rv_messages.adapter = adapter

                        // The sheet may only be dragged while the list is scrolled to its top and nothing is loading
                        root.rv_messages.setOnTouchListener { v, event ->
                            val isScrolled = root.rv_messages.canScrollVertically(-1)
                            // The flag is written only when it equals isScrolled. Scrolled away
                            // from the top with dragging on, it becomes false. At the top with
                            // dragging off, it becomes true unless the presenter is loading.
                            if (bottomSheetBehavior.isDraggable == isScrolled) {
                                bottomSheetBehavior.isDraggable = !isScrolled && !presenter.isLoading
                            }

                            // Passes the event on to the list's own scrolling, then returns true
                            // so no other listener receives it.
                            v.onTouchEvent(event)
                            return@setOnTouchListener true
                        }

                        root.rv_messages.addItemDecoration(object : RecyclerView.ItemDecoration() {
                            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                                // Adapter position 0 gets 24dp below it and every other item 16dp.
                                // With reverseLayout, position 0 is the bottom-most row.
                                outRect.bottom = (parent.getChildAdapterPosition(view) == 0).let {
                                    if (it) 24 else 16
                                }.getDp()

                                outRect.left = 16.getDp()
                                outRect.right = 16.getDp()
                            }
                        })

                        root.rv_messages.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                            private var lastVisibleItemPosition = -1

                            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                val isScrolled = root.rv_messages.canScrollVertically(-1)
                                // The title loses its elevation while the list sits at its top and
                                // is being dragged or settling, that is, scrollState above 0.
                                // Otherwise it is raised by space_small_ms.
                                if (!isScrolled && root.rv_messages.scrollState > 0) {
                                    rootView.tv_title.elevation = 0f
                                } else {
                                    rootView.tv_title.elevation = resources.getDimension(R.dimen.space_small_ms)
                                }


                                // Load the next page when the end of the list comes close
                                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                                val lastCompleteVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
                                // Example: with 20 items, paging fires once the last fully visible
                                // position reaches 15, if more pages remain and nothing is
                                // loading. The lastVisibleItemPosition check skips the first
                                // callback after the listener is attached.
                                if (lastCompleteVisibleItem >= presenter.messageList.size - 5
                                        && presenter.messageList.isNotEmpty()
                                        && presenter.page < presenter.maxPage
                                        && lastVisibleItemPosition != -1
                                        && !presenter.isLoading) {
                                    // The page number is advanced here in the view, before the
                                    // request is made.
                                    ++presenter.page
                                    presenter.requestChatList(isLoader = true)
                                }

                                // Stored so that every later callback passes the -1 check.
                                lastVisibleItemPosition = lastCompleteVisibleItem
                            }
                        })
                    }
                }

                (root.rv_messages.layoutManager as LinearLayoutManager).apply {
                    // reverseLayout draws position 0 at the bottom and fills upward; this is
                    // applied on every show.
                    stackFromEnd = false
                    reverseLayout = true
                }
            }

            root.btn_send.setOnClickListener {
                // Text is trimmed, so an input of only spaces is not sent; the field is cleared
                // only after sendMessage is called.
                val message = root.ed_message.text.toString().trim()

                if (message.length > 0) {
                    presenter.sendMessage(message)
                    root.ed_message.text.clear()
                }
            }

            return dialog
        }
    }

    /**
     * Replaces the adapter contents with the given list.
     */
    override fun showMessageList(messageList: List<IHasId>) {
        adapter?.setItem(messageList)

        // Only if the list is already at its bottom edge does it scroll to position 0, which is
        // the bottom row under reverseLayout. A user reading older messages stays where they are.
        if (!root.rv_messages.canScrollVertically(1)) root.rv_messages.smoothScrollToPosition(0)
    }

    /**
     * Adds the adapter's loader row while the next page is loading.
     */
    override fun showMessageListLoader() {
        adapter?.addLoader()
    }

    override fun onStart() {
        super.onStart()

        // Removes a runnable from an earlier start so that two polling loops never run at once.
        runnableRefreshChat?.let {
            handlerRefreshChat?.removeCallbacks(it)
        }

        // Refreshes the chat and reschedules itself every 8 seconds
        val refreshRunnable = runnable {
            presenter.requestChatList(true)
            handlerRefreshChat?.postDelayed(this, 8000L)
        }

        // A new main-looper Handler is created on each start, and the first refresh is posted
        // right away instead of after 8 seconds.
        handlerRefreshChat = Handler(Looper.getMainLooper()).apply {
            post(refreshRunnable)
        }
        runnableRefreshChat = refreshRunnable
    }

    /**
     * Only the pending callback is removed; the handler and runnable fields stay set until the
     * next onStart replaces them.
     */
    override fun onStop() {
        super.onStop()

        if (handlerRefreshChat != null || runnableRefreshChat != null)
            runnableRefreshChat?.let {
                handlerRefreshChat?.removeCallbacks(it)
            }
    }

    override fun showScreenState(screenState: ScreenState) {
        // Launched on Main in lifecycleScope, so the presenter may call this from any thread and
        // the views still change on the UI thread.
        lifecycleScope.launch(Dispatchers.Main) {
            rootView.loading_dialog.visibility =
                if (screenState is ScreenState.Loading) View.VISIBLE else View.GONE
            // INVISIBLE keeps the send button's space in the layout while loading, so the input
            // row does not shift.
            rootView.btn_send.visibility =
                if (screenState is ScreenState.Loading) View.INVISIBLE else View.VISIBLE
            // The list is hidden only for Warning and Error, where the fullscreen panel takes its
            // place.
            rootView.rv_messages.visibility =
                if (screenState is ScreenState.Warning || screenState is ScreenState.Error) View.GONE else View.VISIBLE

            when (screenState) {
                is ScreenState.Error -> {
                    // On Error, the keyboard is hidden and the fullscreen panel shows the error
                    // title with the state's message.
                    requireActivity().let {
                        UiUtils.hideKeyboard(
                            activity = it,
                            view = rootView.ed_message
                        )
                        UiUtils.changeFullscreenDialogState(
                            view = rootView.fullscreen_dialog,
                            state = "WARNING",
                            title = getString(R.string.error),
                            message = screenState.errorMessage
                        )
                    }
                }
                is ScreenState.Warning -> {
                    // A Warning puts its info text in the panel and its errorMessage in a snackbar
                    // attached to the dialog window's decor view.
                    UiUtils.changeFullscreenDialogState(
                        view = rootView.fullscreen_dialog,
                        state = "WARNING",
                        title = null,
                        message = screenState.info
                    )

                    UiUtils.showSnackBar(
                        message = screenState.errorMessage,
                        view = dialog?.window?.decorView,
                        activity = requireActivity()
                    )
                }
                is ScreenState.Success -> {
                    // Success hides the fullscreen panel; Loading and any other state change only
                    // the visibilities set above.
                    UiUtils.changeFullscreenDialogState(
                        view = rootView.fullscreen_dialog,
                        state = "HIDDEN",
                        title = null,
                        message = null
                    )
                }
                else -> {
                }
            }
        }
    }
}
