/*
 * Loads the stored profile in init and then posts a review through the order repository. It turns
 * the callback stages into screen states: Loading when the request starts, Success with the
 * server's result, or a Warning with a localized error text.
 */
package com.braderel.pro.ui.dialog.review

import android.content.Context
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.util.ErrorUtils
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

/**
 * Sends the client's grade and comment for an order; the server's result code becomes the action
 * of the Success state (1 = review accepted).
 */
class ReviewPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val orderRepository: OrderRepository
) : MvpPresenter<ReviewView>() {

    /**
     * Set only by init; calling sendReview before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile

    fun init() {
        profile = profileRepository.getProfile()
    }

    fun sendReview(orderId: String, grade: Int, comment: String) {
        // The grade is sent as text, and the profile goes before the order id in the argument
        // order.
        orderRepository.sendResponseOfOrderRequest(profile, grade.toString(), orderId, comment, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onSuccess(result: Int) {
                viewState.showScreenState(ScreenState.Success(result))
            }

            override fun onError(throwable: Throwable) {
                // ErrorUtils maps the throwable to a string resource id, and the context resolves
                // that id to the shown message.
                viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
            }
        })
    }
}
