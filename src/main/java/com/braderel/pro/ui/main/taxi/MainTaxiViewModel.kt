/*
 * Holds LiveData for the taxi main screen and fills it from the profile, tenant and order
 * repositories. checkProfile must run before checkCityContacts, which reads the profile LiveData
 * and does nothing while it holds no profile. requestActiveOrderCount queries the order list
 * through a callback and publishes with postValue, which works from any thread. checkProfile,
 * checkCityContacts and prepareFirstCityLocation set value directly and need the main thread. ping
 * starts a new coroutine on each read.
 */
package com.braderel.pro.ui.main.taxi

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.order.OrderListItem
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.order.OrderListItemToOrderMapper
import io.reactivex.disposables.Disposable
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * State of MainTaxiActivity: profile, location, city contacts and the active orders badge.
 */
class MainTaxiViewModel(
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    private val orderListItemToOrderMapper: OrderListItemToOrderMapper
) : ViewModel() {

    val profile = MutableLiveData<Profile?>()
    val currentLocation = MutableLiveData<LatLng?>()
    val cityContacts = MutableLiveData<List<CityContact>?>()
    val activeOrder = MutableLiveData<Order?>()
    val activeOrderCount = MutableLiveData<Int>()

    /**
     * Each read sends a ping request with the current profile.
     */
    val ping
        get() = viewModelScope.launch(Dispatchers.IO) {
            // Both repository calls run on the IO dispatcher, off the main thread.
            profileRepository.pingRequest(profileRepository.getProfileAsync())
        }

    fun checkProfile() {
        profile.value = profileRepository.getProfile()
    }

    fun checkCityContacts() {
        val cityId = profile.value?.cityId ?: return
        cityContacts.value = tenantRepository.getCityContacts(cityId)
    }

    /**
     * Counts the client's orders that are still in work; the only one is kept for the badge click.
     */
    fun requestActiveOrderCount(context: Context) {
        val profile = profileRepository.getProfile()
        // Guests send no request, so activeOrder and activeOrderCount keep their previous values.
        if (!profile.authorized) return
        // Only orders in the listed statuses are requested; that string defines which orders count
        // as active.
        orderRepository.getOrderList(
            context, profile, Date().time, 1, 50, 1L,
            "executing,pre_order,car_assigned,car_at_place,new",
            object : RequestCallbackListener {
                override fun onSuccess(list: List<Any>) {
                    val orders = orderListItemToOrderMapper.responseToCachedList(list.filterIsInstance<OrderListItem>())
                    // singleOrNull gives null for zero or several orders, so activeOrder is set
                    // only when exactly one is active; for example, two orders post null and a
                    // count of 2.
                    activeOrder.postValue(orders.singleOrNull())
                    activeOrderCount.postValue(orders.size)
                }

                override fun onError(throwable: Throwable) {
                    // Nothing is posted on failure, so the badge keeps its last count.
                    throwable.printStackTrace()
                }

                override fun onPreExecute(disposable: Disposable) {}
                override fun onPostExecute() {}
            }
        )
    }

    /**
     * Without a location fix the map starts at the first city of the tenant.
     */
    fun prepareFirstCityLocation() {
        // A null or empty city list leaves currentLocation unchanged.
        tenantRepository.getTenantCityList()?.firstOrNull()?.let {
            currentLocation.value = it.location
        }
    }
}
