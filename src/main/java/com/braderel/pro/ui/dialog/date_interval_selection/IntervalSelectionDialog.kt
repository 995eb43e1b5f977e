/*
 * A bottom sheet lets the user pick an order date and a time interval for that date, then hands
 * the chosen interval to a listener. setupDialog builds the date list from the listener's provider
 * and wires both pickers. Presenter callbacks then drive the screen: showProfile starts the first
 * price request, showLoadingState locks the controls, and showIntervalList fills the interval
 * picker. The listener must be set before setupDialog runs, and setupDialog must run before
 * showProfile, because showProfile reads the first entry of dateList.
 */
package com.braderel.pro.ui.dialog.date_interval_selection

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.AppParams
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.OrderTimeInterval
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.util.ui.hide
import kotlinx.android.synthetic.main.dialog_interval_selection.view.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class IntervalSelectionDialog() : BottomSheetStyledMvpDialog(), IntervalSelectionView {

	override val root: ViewGroup by lazy { View.inflate(context, R.layout.dialog_interval_selection, null) as ViewGroup }

	val presenter: IntervalSelectionPresenter by moxyPresenter { get() }

	var profile: Profile? = null
	private var selectedType: Int = 0
	private var selectedValue: Int = 0
	private var dateList: Array<String> = emptyArray()
	private var intervalList: List<OrderTimeInterval> = emptyList()
	var listener: IntervalSelectorListener? = null

	interface IntervalSelectorListener {
		fun onIntervalSelected(item: OrderTimeInterval)
		fun getProvider(): Provider?
		fun getOrderAddresses(): List<Address>
		fun getCartList(): List<CartItem>
		fun getSummaryCost(): String
	}

	constructor(listener: IntervalSelectorListener) : this() {
		this.listener = listener
	}

	/**
	 * Each date change schedules a check 800 ms later on the main looper. A request goes out only
	 * if the picker still shows that same date, so rapid scrolling ends in a single price request.
	 */
	override fun setupDialog(dialog: Dialog, style: Int) {
		dialog.setContentView(root)
		dateList = generateDayList()
		root.interval_date.minValue = 0
		root.interval_date.maxValue = dateList.size - 1
		root.interval_date.displayedValues = getDateLabel(dateList)
		root.interval_date.value = selectedType
		root.interval_date.wrapSelectorWheel = false
		root.interval_date.setOnValueChangedListener { picker, oldVal, newVal ->
			// Request the price only once the picker has stayed on the same date
			Handler(Looper.getMainLooper()).postDelayed({
				if (root.interval_date.value == newVal) {
					presenter.getOrderPrice(dateList[newVal], null, listener?.getOrderAddresses() ?: emptyList(), listener?.getCartList() ?: emptyList(), listener?.getSummaryCost() ?: "")
				}
			}, 800)
		}
		// The save button is enabled only while intervalList is non-empty, so the picker's value
		// indexes a real entry.
		root.cv_save.setOnClickListener {
			listener?.onIntervalSelected(intervalList[root.interval_value.value])
			dismiss()
		}
	}

	override fun showProfile(profile: Profile) {
		this.profile = profile
		presenter.getOrderPrice(dateList[0], null, listener?.getOrderAddresses() ?: emptyList(), listener?.getCartList() ?: emptyList(), listener?.getSummaryCost() ?: "")
	}

	/**
	 * Only intervals whose type matches the first returned item are kept; an empty response shows
	 * the warning instead of the picker.
	 */
	override fun showIntervalList(intervalList: List<OrderTimeInterval>) {
		if (intervalList.isNotEmpty()) {
			val firstItem = intervalList.first()
			this.intervalList = intervalList.filter { it.type == firstItem.type }
		} else {
			this.intervalList = emptyList()
		}
		configRightSelector()
	}

	/**
	 * While loading, the interval picker and the warning are hidden; configRightSelector shows one
	 * of them again when intervals arrive.
	 */
	override fun showLoadingState(loading: Boolean) {
		root.interval_date.isEnabled = !loading
		root.cv_save.isEnabled = !loading && intervalList.isNotEmpty()
		root.progress.visibility = if (loading) View.VISIBLE else View.GONE
		if (loading) {
			root.interval_value?.hide()
			root.tv_warning.hide()
		}
	}

	/**
	 * Today is always included. With pre-order allowed, preOrderDaysCount minus one further days
	 * are added: for example, 5 gives daysCount 3, four more days and five dates in all. A null
	 * count becomes 0 and still adds tomorrow.
	 */
	private fun generateDayList(): Array<String> {
		val today = Calendar.getInstance()
		val dates = mutableListOf<String>()
		val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
		dates.add(sdf.format(today.time))
		val provider = listener?.getProvider()
		if (AppParams.isMirSushi || provider != null && provider.allowPreOrder) {
			val daysCount = if (AppParams.isMirSushi) 10 else provider?.preOrderDaysCount?.minus(2) ?: 0
			if (daysCount >= 0) repeat(daysCount + 1) {
				today.add(Calendar.DATE, 1)
				dates.add(sdf.format(today.time))
			}
		}
		return dates.toTypedArray()
	}

	/**
	 * Only the labels change: indices 0 and 1 read as today and tomorrow, and the dates themselves
	 * stay in dateList for requests.
	 */
	private fun getDateLabel(dateList: Array<String>): Array<String> {
		return dateList.mapIndexed { index, string ->
			when (index) {
				0 -> getString(R.string.today)
				1 -> getString(R.string.tomorrow)
				else -> this.dateList[index]
			}
		}.toTypedArray()
	}

	private fun configRightSelector() {
		root.interval_value.visibility = if (intervalList.isEmpty()) View.GONE else View.VISIBLE
		root.tv_warning.visibility = if (intervalList.isEmpty()) View.VISIBLE else View.GONE
		root.cv_save.isEnabled = intervalList.isNotEmpty()
		if (intervalList.isNotEmpty()) {
			// Old labels are cleared first so a shorter label array from an earlier response is
			// never read against the new, larger range.
			root.interval_value.displayedValues = null
			root.interval_value.minValue = 0
			root.interval_value.maxValue = intervalList.size - 1
			root.interval_value.displayedValues = intervalList.map { it.value }.toTypedArray()
			root.interval_value.value = selectedValue
			root.interval_value.wrapSelectorWheel = false
		}
	}

	/**
	 * The back key dismisses the dialog on release and consumes that event; every other key event
	 * is passed on.
	 */
	override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog
		= (super.onCreateDialog(savedInstanceState)).apply {
		setOnKeyListener { dialog, keyCode, event ->
			return@setOnKeyListener if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
				this@IntervalSelectionDialog.dismiss()
				true
			} else false
		}
	}
}
