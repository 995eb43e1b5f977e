/*
 * Shows the user's orders in a paged, swipe-to-refresh list and opens a tracking or detail screen
 * for a tapped order. The activity forwards user actions to OrdersPresenter and receives results
 * through the OrdersView callbacks showScreenState and showOrderList. Paging state lives on the
 * presenter: the activity sets page back to 1 for the first load and for a refresh, and raises it
 * near the list's end. The scroll listener reads presenter.isLoading and presenter.pageSize to
 * decide when to ask for the next page.
 */
package com.braderel.pro.ui.orders

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.orders.list.OrderListAdapter
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.tracking.detail_order.DetailOrderActivity
import com.braderel.pro.ui.view.recyclerview.DividerItemDecorator
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.hide
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin
import com.braderel.pro.R

class OrdersActivity : MvpLocalizedCompatActivity(R.layout.activity_orders_list), OrdersView {

    /**
     * The presenter comes from Koin and is handed to Moxy through moxyPresenter, so this activity
     * does not construct it.
     */
    val presenter by moxyPresenter { getKoin().get<OrdersPresenter>() }

    lateinit var adapter: OrderListAdapter

    /**
     * Holds the last list passed to showOrderList; it is empty when the adapter is created in
     * onCreate.
     */
    var orderList: List<Order> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.menu_my_orders_title)

        presenter.init()

        // A pull resets paging to the first page before fetching; the spinner is cleared in
        // showScreenState.
        findViewById<SwipeRefreshLayout>(R.id.swipe_orders_list)!!.setOnRefreshListener {
            presenter.page = 1
            presenter.getOrderList()
        }

        val toolbar: Toolbar = findViewById(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = OrderListAdapter(orderList, object : OrderListAdapter.OrderListListener {
            override fun onOrderSelected(order: Order) {

                // SHOP orders always open TrackingActivity with the back-action extras. For order
                // types matched by neither branch, no activity is started, but the transition at
                // the end still runs.
                if (order.orderType == "SHOP") {
                    val intent = Intent(this@OrdersActivity, TrackingActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("id", order.orderId)
                        .putExtra("number", order.orderNumber)
                        .putExtra("type", order.orderType)
                        .putExtra("arg_allow_back_action", true)
                        .putExtra("arg_is_back_to_main", false)
                    startActivity(intent)
                } else if (order.orderType == "TAXI" || order.orderType == "TAXI_OFFERED" || order.orderType == "BOAT") {

                    // Orders whose status is in STATUSES_EXECUTING go to live tracking; others
                    // open DetailOrderActivity. Only the detail screen gets the back-action extras
                    // here.
                    val intent = if (BusinessConstants.STATUSES_EXECUTING.contains(order.status)) {
                        Intent(this@OrdersActivity, TrackingActivity::class.java)
                    } else {
                        Intent(this@OrdersActivity, DetailOrderActivity::class.java)
                            .putExtra("arg_allow_back_action", true)
                            .putExtra("arg_is_back_to_main", false)
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("id", order.orderId)
                        .putExtra("number", order.orderNumber)
                        .putExtra("type", order.orderType)
                    startActivity(intent)
                }
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
            }

            // Reads presenter.profile on each call, so the adapter sees the presenter's current
            // value.
            override fun getProfile(): Profile = presenter.profile
        })

        findViewById<RecyclerView>(R.id.rv_orders)!!.adapter = adapter
        findViewById<RecyclerView>(R.id.rv_orders)!!.addItemDecoration(
            DividerItemDecorator(this, false, false, null, null, true)
        )

        val listener = object : RecyclerView.OnScrollListener() {
            // Starts as NO_POSITION, so the first onScrolled call only records a position and
            // never requests a page.
            private var lastVisibleItemPosition = RecyclerView.NO_POSITION

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The toolbar elevation is updated only for vertical movement.
                if (dy != 0) {
                    // No toolbar shadow while the list is at its top
                    if (!findViewById<RecyclerView>(R.id.rv_orders)!!.canScrollVertically(-1) && recyclerView.scrollState > RecyclerView.SCROLL_STATE_IDLE) {
                        findViewById<View>(R.id.toolbar)!!.elevation = 0f
                    } else {
                        findViewById<View>(R.id.toolbar)!!.elevation = resources.getDimension(R.dimen.space_small_ms)
                    }
                }

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val lastCompletelyVisibleItemPosition = layoutManager!!.findLastCompletelyVisibleItemPosition()
                // Example with a pageSize of 20 on page 1: once position 15 of 20 items is fully
                // visible, 15 >= 20 - 5 holds and 20 >= 1 * 20, so page becomes 2. If the list
                // then holds 32 items, 32 < 2 * 20 stops further requests.
                if (lastCompletelyVisibleItemPosition >= recyclerView.adapter!!.itemCount - 5
                    && lastVisibleItemPosition != RecyclerView.NO_POSITION
                ) {
                    // Close to the end of the list: the next page is asked for while the pages
                    // before came back full.
                    if (!presenter.isLoading && recyclerView.adapter!!.itemCount >= presenter.page * presenter.pageSize) {
                        presenter.page++
                        presenter.getOrderList()
                    }
                }
                lastVisibleItemPosition = lastCompletelyVisibleItemPosition
            }
        }

        findViewById<RecyclerView>(R.id.rv_orders)!!.addOnScrollListener(listener)

        // The first load always starts from page 1, matching the refresh path.
        presenter.page = 1
        presenter.getOrderList()
    }

    override fun showScreenState(screenState: ScreenState) {
        // The refresh spinner is stopped for every state, including Loading.
        findViewById<SwipeRefreshLayout>(R.id.swipe_orders_list)!!.isRefreshing = false

        when (screenState) {
            is ScreenState.Loading -> {

                UiUtils.hideKeyboard(this@OrdersActivity, null)

                // While loading, the list is hidden behind the full-screen dialog; Warning leaves
                // the current views as they are.
                findViewById<RecyclerView>(R.id.rv_orders)!!.hide()
                UiUtils.changeFullscreenDialogState(findViewById(R.id.fullscreen_dialog), "LOADING")
            }
            is ScreenState.Warning -> {
                // Nothing
            }
            is ScreenState.Error -> {
                UiUtils.changeFullscreenDialogState(findViewById(R.id.fullscreen_dialog), "WARNING")
            }
            else -> {
                UiUtils.changeFullscreenDialogState(findViewById(R.id.fullscreen_dialog), "HIDDEN")
            }
        }
    }

    override fun showOrderList(orderList: List<Order>) {
        this.orderList = orderList
        // An empty result hides the list and shows the iv_background view instead.
        findViewById<RecyclerView>(R.id.rv_orders)!!.visibility = if (orderList.isNotEmpty()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.iv_background)!!.visibility = if (orderList.isNotEmpty()) View.GONE else View.VISIBLE

        // The adapter receives the presenter's current currency together with the items.
        adapter.setItems(orderList, presenter.currency)

        val attrRes = if (orderList.isNotEmpty()) {
            R.attr.content_bg
        } else {
            R.attr.content_stroke3
        }

        // The list's parent gets the content colour when there are orders and the stroke colour
        // when the list is empty.
        findViewById<RecyclerView>(R.id.rv_orders)!!.parent.apply {
            (this as View).setBackgroundColor(getColorFromAttr(attrRes))
        }
    }
}
