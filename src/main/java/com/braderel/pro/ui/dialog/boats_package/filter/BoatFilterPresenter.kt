/*
 * Fetches the boats a tariff offers near the profile's city and keeps those seating at least
 * selectedCapacity. It then sends them to the view together with a loading, empty or error state.
 * init must run before updateData, and each updateData call refilters the boats from a fresh
 * request.
 */
package com.braderel.pro.ui.dialog.boats_package.filter

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.repository.BoatRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.boat.BoatForOrderMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

/**
 * Boats of a boat tariff near the profile's city, filtered by the selected capacity.
 */
class BoatFilterPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val boatRepository: BoatRepository,
    private val tenantRepository: TenantRepository,
    private val mapper: BoatForOrderMapper,
    private val tariffId: String
) : MvpPresenter<BoatFilterView>() {

    lateinit var profile: Profile
    lateinit var tariff: Tariff
    var itemList: MutableList<IHasId> = mutableListOf()
    var selectedCapacity: Int = 1

    /**
     * Both lateinit fields are set here. Calling updateData first throws, and an unknown tariffId
     * throws IllegalArgumentException.
     */
    fun init() {
        profile = profileRepository.getProfile()
        tariff = tenantRepository.getTariff(tariffId) ?: throw IllegalArgumentException("Wrong tariff id")
    }

    fun updateData() {
        // No stored city means no request and no change on the view, not even Loading.
        val city = tenantRepository.getCity(profile.cityId) ?: return
        viewState.showScreenState(ScreenState.Loading)
        presenterScope.launch {
            val result = withContext(Dispatchers.IO) { boatRepository.getBoatsForOrder(tariff, city.location, profile) }
            if (result is RequestResult.Success) {
                val boats: List<Boat> = mapper.responseToCachedList(result.data.result)
                itemList.clear()
                // Example: with selectedCapacity 4 and capacities 2, 4 and 6, the boats seating 4
                // and 6 stay. With the default of 1, a boat of capacity 0 is dropped.
                itemList.addAll(boats.filter { it.capacity >= selectedCapacity })
                // A new list each time: the adapter skips a list it already holds, even when refilled.
                viewState.showListData(itemList.toList())
                viewState.showScreenState(
                    if (itemList.isEmpty()) ScreenState.Warning(context.getString(R.string.list_is_empty))
                    else ScreenState.Success()
                )
            } else {
                // On failure itemList keeps the previous result; only the screen state changes.
                viewState.showScreenState(ScreenState.Error(context.getString(R.string.error)))
            }
        }
    }
}
