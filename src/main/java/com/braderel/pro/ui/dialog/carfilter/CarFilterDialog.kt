/*
 * Shows a near-full-height bottom sheet of car models for one profile and tariff, lets the user
 * check them, and on save sends the checked state to the presenter and reports the list and
 * checked count to a listener. The secondary constructor must be used, so that profile, tariffId
 * and listener are set before setupDialog runs. setupDialog builds the adapter first and then asks
 * the presenter for the list, which returns through showModelList. Both the adapter callback and
 * showModelList replace carList, so save sends whichever list arrived last. onCreateDialog sizes
 * and expands the sheet when it is shown and handles the back key.
 */
package com.braderel.pro.ui.dialog.carfilter

import android.app.Dialog
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_DRAGGING
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.data.model.CarModel
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.ui.dialog.carfilter.list.CarFilterAdapter
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.translateState
import kotlinx.android.synthetic.main.dialog_car_filter.view.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class CarFilterDialog(): BottomSheetStyledMvpDialog(), CarFilterView {
    lateinit var profile: Profile
    lateinit var tariffId: String

    lateinit var listener: OnCarFilterUpdatedListener
    /**
     * Starts empty and is swapped whole by the adapter callback or by showModelList; it is what
     * the save button sends.
     */
    private var carList = listOf<CarModel>()

    /**
     * Inflated on first access, which happens in setupDialog, with no parent view.
     */
    override val root: ViewGroup by lazy {
        View.inflate(context, R.layout.dialog_car_filter, null) as ViewGroup
    }

    /**
     * Built by Koin inside moxyPresenter, so Moxy, not this dialog, owns the presenter instance.
     */
    val presenter: CarFilterPresenter by moxyPresenter {
        getKoin().get<CarFilterPresenter>()
    }

    /**
     * The no-argument constructor leaves these lateinit fields unset, and setupDialog checks for
     * that case.
     */
    constructor(profile: Profile, tariffId: String, listener: OnCarFilterUpdatedListener) : this() {
        this.profile = profile
        this.tariffId = tariffId
        this.listener = listener
    }

    interface OnCarFilterUpdatedListener {
        fun onCarFilterUpdated(carList: List<CarModel>, checkedCount: Int)
    }

    private lateinit var adapter: CarFilterAdapter

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)
        // A sheet recreated by the framework has no profile, tariff or listener, so it closes itself.
        if (!::profile.isInitialized) {
            dialog.setOnShowListener { dismiss() }
            return
        }
        // The adapter receives carList while it is still empty, and its callback keeps carList in
        // step with each user change.
        adapter = CarFilterAdapter(requireActivity(),
            carList,
            profile,
            object : CarFilterAdapter.CarFilterListener {
                override  fun onFilterUpdated(carList: List<CarModel>) {
                    this@CarFilterDialog.carList = carList
                }
            })
        root.rv_car_filter.adapter = adapter
        // Loading starts only after the adapter exists, because showModelList feeds the list into
        // it.
        presenter.getCarList(profile, tariffId)
        root.btn_save_car_filter.setOnClickListener {
            presenter.updateCarCheckedState(tariffId, carList)
            // The count is taken from the current list, so cars checked on load are counted too.
            listener.onCarFilterUpdated(carList, carList.count { it.checked })
            dialog.dismiss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            val dialog = it as BottomSheetDialog
            // design_bottom_sheet is the Material sheet container; the !! throws if the dialog
            // layout lacks it.
            val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
            val behavior = BottomSheetBehavior.from(bottomSheet)

            // Height is set before the state changes below, so the sheet expands to the enlarged
            // size.
            setupFullHeight(bottomSheet)

            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    BottomSheetBehavior<View>().translateState(newState)
                    // Keep the sheet expanded while the list can still scroll up
                    if (newState == STATE_DRAGGING &&
                        root.rv_car_filter.canScrollVertically(-1)
                    ) {
                        behavior.state = STATE_EXPANDED
                    }
                }
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
            behavior.halfExpandedRatio = 0.01f
            behavior.skipCollapsed = true
            // Set inside the show listener, so the sheet opens fully expanded instead of at its
            // peek height.
            behavior.state = STATE_EXPANDED

        }
        dialog.setOnKeyListener { _, keyCode, keyEvent ->
            // Back key dismisses the dialog
            when(keyCode){
                KeyEvent.KEYCODE_BACK -> {
                    // Only key-up dismisses, so one press closes the dialog once; key-down returns
                    // false and is left to default handling.
                    if(keyEvent.action == KeyEvent.ACTION_UP) {
                        this@CarFilterDialog.dismiss()
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
        return dialog
    }

    private fun setupFullHeight(bottomSheet: View) {
        val displayMetrics = DisplayMetrics()
        (requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics))
        // Leaves a strip of one twenty-fifth of the screen at the top, using integer division. For
        // example, 2000 px gives 2000 - 80 = 1920 px, and 1990 px gives 1990 - 79 = 1911 px.
        val dialogHeight = displayMetrics.heightPixels - (displayMetrics.heightPixels / 25)
        val layoutParams = bottomSheet.layoutParams
        layoutParams.height = dialogHeight
        bottomSheet.layoutParams = layoutParams
    }

    override fun showProfile(profile: Profile) {
        this.profile = profile
    }

    override fun showModelList(carList: List<CarModel>) {
        // A recreated sheet that closes itself has no adapter; a retained presenter still replays
        // the list to it.
        if (!::adapter.isInitialized) return
        this.carList = carList
        adapter.setItems(carList, profile)
    }

    override fun showScreenState(screenState: ScreenState) {
        // Only Loading shows the spinner and hides btn_save; every other state shows the button
        // and hides the spinner.
        val isShow = screenState is ScreenState.Loading
        root.loading_dialog.isVisible = isShow
        root.btn_save.isVisible = !isShow
        when {
            /**
             * При состоянии: загрузка - закрываем клавиатуру
             */
            isShow -> UiUtils.hideKeyboard(requireActivity(), null)
            // The error message is mapped to a string resource by ErrorUtils, and the snackbar is
            // anchored to the dialog window's decor view, which is null when there is no window.
            screenState is ScreenState.Warning -> UiUtils.showSnackBar(getString(ErrorUtils.getErrorDescription(screenState.errorMessage)), dialog?.window?.decorView, requireActivity())
            /**
             * Другие состояния не анализируем, не изменяем
             */
            else -> {}
        }
    }

}
