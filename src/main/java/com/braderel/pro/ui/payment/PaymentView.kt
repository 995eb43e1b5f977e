/*
 * Defines the payment screen contract. The three AddToEndSingle calls keep only their latest value
 * and replay it to each view that attaches. The OneExecution calls run once, for the views
 * attached or for the next one to attach, and are then dropped.
 */
package com.braderel.pro.ui.payment

import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface PaymentView : MvpView {
    @AddToEndSingle
    fun showPaymentList(paymentList: List<PaymentType>)
    @AddToEndSingle
    fun showBonusData(value: Double)
    @AddToEndSingle
    fun isContainCardPayment(contain: Boolean)
    @OneExecution
    fun showScreenState(screenState: ScreenState)
    @OneExecution
    fun enableBindCheckingProcess(enabled: Boolean)
    @OneExecution
    fun showSnackBar(text: String)
    @OneExecution
    fun showWebScreen(orderId: String, url: String)
    @OneExecution
    fun showWebScreen(url: String)
}
