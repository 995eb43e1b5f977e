/*
 * Hosts a multi-step order creation flow in a navigation graph. The graph's start screen is chosen
 * from the tariff and order held by StepOrderPresenter. The hosted fragments read and change the
 * order through this activity's public methods, which forward to the presenter. One shared
 * Continue button asks the top fragment, if it is a Navigator, for its next action. It navigates
 * only when that fragment's doBeforeFragmentChanged returns true.
 */
package com.braderel.pro.ui.main.taxi.step_creation

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Passenger
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.main.taxi.step_creation.base.Navigator
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.UiUtils

import moxy.MvpView
import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.getKoin

class StepOrderActivity : MvpLocalizedCompatActivity(R.layout.activity_step_creation), StepOrderView {

    /**
     * The presenter is fetched from Koin's root scope and kept by Moxy across configuration
     * changes.
     */
    val presenter: StepOrderPresenter by moxyPresenter {
        getKoin().scopeRegistry.rootScope.get<StepOrderPresenter>()
    }

    lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val tariffId = intent.extras?.getString("arg_tariff_id")
        // Starting without the "arg_tariff_id" extra throws IllegalArgumentException here.
        requireNotNull(tariffId) { "Unknown tariff id" }

        // Called before the graph is built, because choosing the start destination already reads
        // the presenter's tariff and order.
        presenter.init()

        val navHostFragment = supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment
        val inflater = navHostFragment.navController.navInflater
        val newGraph = inflater.inflate(R.navigation.step_order_navigation)
        navController = navHostFragment.navController

        // The start destination must be set before the graph is assigned, because assigning a
        // graph navigates to its start.
        newGraph.setStartDestination(startDestination())
        navController.graph = newGraph

        navController.addOnDestinationChangedListener { controller, destination, arguments ->
            supportActionBar?.title = destination.label
            // The Continue button is hidden on the autocomplete and creation screens and shown on
            // every other destination.
            findViewById<Button>(R.id.btn_continue).isVisible = !(destination.id == R.id.fragment_autocomplete || destination.id == R.id.fragment_creation)
        }

        findViewById<Button>(R.id.btn_continue).setOnClickListener(object : DebouncingClickListener(400L) {
            override fun doClick(v: View) {
                // Only the top fragment in the host is asked. If it is not a Navigator, the click
                // does nothing.
                navHostFragment.childFragmentManager.fragments.last().let {
                    if (it is Navigator) {
                        it.nextAction() to it
                    } else {
                        null
                    }
                }?.let {
                    // Acts as a gate: returning false keeps the user on the current step.
                    if (it.second.doBeforeFragmentChanged()) {
                        navController.navigate(it.first)
                    }
                }
            }
        })
    }

    private fun startDestination(): Int {
        val tariff = tariff()
        return when {
            // Example: if addressCount is anything but "one_only" and the order has one address,
            // the flow starts at autocomplete. With two addresses it goes to payment when the
            // tariff has no options, and to wishes otherwise.
            tariff.addressCount != "one_only" && order().addresses.size <= 1 -> R.id.fragment_autocomplete
            tariff.optionList.isEmpty() -> R.id.fragment_payment
            else -> R.id.fragment_wishes
        }
    }

    fun nextStep(@IdRes actionResId: Int) {
        navController.navigate(actionResId)
    }

    /**
     * These read the presenter's state at call time, so fragments see changes made through the
     * update methods below.
     */
    fun order(): Order = presenter.order

    fun tariff(): Tariff = presenter.tariff

    fun addressList(): List<Address> = presenter.addressList

    /**
     * Reads the "user_coords" extra. The call throws if that extra is missing.
     */
    fun location(): ArrayList<String> = intent.extras?.getStringArrayList("user_coords")!!

    fun updateOrderComment(comment: String): Order {
        return presenter.updateOrderComment(comment)
    }

    fun updateOrderPassenger(passenger: Passenger?): Order {
        return presenter.updateOrderPassenger(passenger)
    }

    fun updateOrderTime(time: String): Order {
        return presenter.updateOrderTime(time)
    }

    /**
     * Unlike the other update methods, this assigns the list on the presenter directly and returns
     * nothing.
     */
    fun updateAddressList(addressList: List<Address>) {
        presenter.addressList = addressList
    }

    fun updatePaymentType(paymentType: String?): Order {
        return presenter.updatePaymentType(paymentType)
    }

    /**
     * Loading and Error hide the navigation host behind the fullscreen view. Every other state
     * keeps the content visible, and Warning also shows its message in a snackbar.
     */
    fun showScreenState(screenState: ScreenState) {
        findViewById<FragmentContainerView>(R.id.host_fragment).isVisible = screenState !is ScreenState.Loading && screenState !is ScreenState.Error
        findViewById<View>(R.id.fullscreen_dialog).isVisible = screenState is ScreenState.Loading || screenState is ScreenState.Error

        if (screenState is ScreenState.Warning) {
            UiUtils.showSnackBar(screenState.errorMessage, this)
        }
    }

    /**
     * Back first pops the step stack. Only on the first step does it move focus to the toolbar,
     * hide the keyboard and fall back to the default back behaviour.
     */
    override fun onBackPressed() {
        if (!navController.popBackStack()) {
            findViewById<View>(R.id.toolbar).requestFocus()
            UiUtils.hideKeyboard(this)
            super.onBackPressed()
        }
    }
}
