/*
 * Holds the bodies of MainPresenter's tariff, address, car and price steps as top-level functions
 * that take the presenter. Suspend *Task functions do repository work on the caller's dispatcher
 * and switch to presenter.UI for view calls. The *Ui functions call the view directly and must run
 * on the main thread. Several of them hand off to Lambda classes or presenter request methods. The
 * retry listeners call presenter requests again when the user asks to repeat.
 */
package com.braderel.pro.ui.main.taxi.fragments

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.network.response.order.CostResult
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.util.ErrorUtils
import java.io.IOException
import kotlinx.coroutines.withContext

// Steps of MainPresenter that run on its IO/UI dispatchers; the *Lambda classes beside them hold
// the bodies they share.

internal suspend fun onTariffSelectedTask(tariff: Tariff, presenter: MainPresenter) {
    // The order's tariff is stored before the view is told about the new tariff.
    presenter.updateOrderTariffData(presenter.order, tariff.tariffId, tariff.tariffName, tariff.tariffType)
    withContext(presenter.UI) {
        // The first flag says the tariff has options; the second says option names exist for its
        // id.
        presenter.viewState.showTariffOptionsAllowed(
            tariff.optionList.isNotEmpty(),
            presenter.getTariffOptionNames(tariff.tariffId).isNotEmpty()
        )
        presenter.viewState.showTariff(tariff, true)
    }
}

internal suspend fun updateOrderTariffDataTask(
    order: Order, tariffType: String, tariffId: String, tariffName: String, presenter: MainPresenter
) {
    // The in-memory order is changed before the repository call, so it carries the new tariff even
    // if that call throws.
    order.tariffId = tariffId
    order.tariffName = tariffName
    order.tariffType = tariffType
    presenter.orderRepository.updateOrderTariffData(order.id, tariffId, tariffName, tariffType)
    // The UI refresh runs only after the repository update has returned.
    withContext(presenter.UI) { UpdateOrderTariffLambda(presenter, order).run() }
}

/**
 * Saved addresses come first, ranked by position (home, work, others); history addresses already
 * among them are skipped.
 */
internal fun fetchAddressListResult(
    saveAddressList: MutableList<Any>,
    clientAddressList: List<Address>,
    historyAddressList: List<Address>
): List<Any> {
    // sortedWith returns a new list; clientAddressList itself keeps its order.
    val saved = clientAddressList.sortedWith(AddressPositionComparator<Address>())
    saveAddressList.addAll(saved)
    // Deduplication is by hash: saved hashes {a, b} and history {b, c} add only c. Each history
    // item is checked against every saved one, so the cost grows as history size times saved size.
    saveAddressList.addAll(historyAddressList.filter { h -> saved.none { it.hash == h.hash } })
    // The result is saveAddressList itself, now appended to; any entries it already held stay in
    // front.
    return saveAddressList
}

internal fun fetchAddressListUi(presenter: MainPresenter, addressList: List<Any>) {
    // Items that are not IHasId are dropped before display.
    presenter.viewState.showFirstStepContent(addressList.filterIsInstance<IHasId>())
}

internal suspend fun reverseRequestTask(address: Address, presenter: MainPresenter, location: LatLng) =
    ReverseRequestLambda(address, presenter, location).run()

/**
 * Reverse lookups rank addresses with the same position comparator as the address list.
 */
internal fun reverseAddressComparator(): Comparator<Address> = AddressPositionComparator()

internal fun updateAddressesUi(presenter: MainPresenter, isShouldCostRequest: Boolean) =
    UpdateAddressListLambda(presenter, isShouldCostRequest).run()

internal fun getCarsRequestUi(presenter: MainPresenter, carList: List<Car>) {
    // A mutable copy is passed, so changes made by the view do not touch carList.
    presenter.viewState.showCarList(carList.toMutableList())
}

internal suspend fun requestCarDistanceTask(delayLong: Long, presenter: MainPresenter, profile: Profile, carList: List<Car>) =
    RequestCarDistanceLambda(delayLong, presenter, profile, carList).run()

/**
 * The route line comes as [lat, lon] pairs; the prices are already set on presenter.tariffList.
 */
internal fun orderPriceUi(presenter: MainPresenter, newTariffList: List<Tariff>, costResult: CostResult) {
    // Points with fewer than two coordinates are skipped; for example, [[55.7, 37.6], [55.8]]
    // yields one LatLng.
    val routeList = costResult.routeLine.filter { it.size >= 2 }.map { LatLng(it[0], it[1]) }
    OrderPriceShowLambda(presenter, routeList, costResult).run()
}

/**
 * Tariffs are stored; the groups are loaded next, which then shows the list.
 */
internal fun tariffListSuccessUi(presenter: MainPresenter) {
    presenter.getTariffGroupListRequest()
}

internal fun tariffListWarningUi(presenter: MainPresenter, result: RequestResult.Warning<*>) {
    presenter.viewState.showScreenState(ScreenState.Warning(result.info))
}

internal fun tariffListErrorUi(result: RequestResult.Error, presenter: MainPresenter) {
    // Every failure is recorded before any dialog or warning is shown.
    FirebaseCrashlytics.getInstance().recordException(result.throwable)
    // Only an IOException gets the retry dialog; any other error becomes a Warning with a
    // localized description.
    when (result.throwable) {
        is IOException -> presenter.viewState.showNetworkErrorDialog(object : RequestStatusListener {
            override fun onRepeat() {
                // Retry reissues the whole tariff list request.
                presenter.getTariffListRequest()
            }
        })
        else -> presenter.viewState.showScreenState(
            ScreenState.Warning(presenter.context.getString(ErrorUtils.getErrorDescription(result.throwable)))
        )
    }
}

internal fun createOrderRetryListener(
    presenter: MainPresenter, price: String?, quantity: String?, requirePayment: Boolean
) = object : RequestStatusListener {
    override fun onRepeat() {
        // Retry reuses the price, quantity and payment flag of the failed attempt.
        presenter.createOrder(price, quantity, requirePayment)
    }
}

internal fun tariffGroupRetryListener(presenter: MainPresenter) = object : RequestStatusListener {
    override fun onRepeat() {
        // Retry reloads only the tariff groups, not the tariff list.
        presenter.getTariffGroupListRequest()
    }
}
