/*
 * Loads the car models a tariff accepts and shows them with the client's earlier checks; check
 * changes are saved per tariff in the tenant repository. getCarList shows the profile at once.
 * Through the request callbacks it then reports Loading, then either the merged list with Success
 * or a Warning.
 */
package com.braderel.pro.ui.dialog.carfilter

import com.braderel.pro.data.model.CarModel
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.network.response.cars.AccessibleCars
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.AccessibleCarToCarModelMapper
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

/**
 * Car models a tariff accepts; the ones the client checked are stored per tariff.
 */
class CarFilterPresenter(
    private val tenantRepository: TenantRepository,
    private val accessibleCarToCarModelMapper: AccessibleCarToCarModelMapper
) : MvpPresenter<CarFilterView>() {

    fun getCarList(profile: Profile, tariffId: String) {
        viewState.showProfile(profile)
        tenantRepository.getAccessibleCarListRequest(profile, tariffId, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onSuccess(list: List<Any>) {
                // Stored models keep their checked state.
                val stored = tenantRepository.getCarList(tariffId).orEmpty()
                // filterIsInstance drops any response entry that is not AccessibleCars.
                val carList = accessibleCarToCarModelMapper
                    .responseToCachedList(list.filterIsInstance<AccessibleCars>())
                    .onEach { car ->
                        car.tariffId = tariffId
                        // Example: with m1 stored checked and m2 stored unchecked, a response of
                        // m1, m2 and m3 starts with only m1 checked; a model not stored yet starts
                        // unchecked.
                        car.checked = stored.any { it.modelId == car.modelId && it.checked }
                    }
                viewState.showModelList(carList)
                viewState.showScreenState(ScreenState.Success())
            }

            override fun onError(throwable: Throwable) {
                // A ResponseError supplies its info text; any other error gives a Warning with an
                // empty message.
                viewState.showScreenState(ScreenState.Warning((throwable as? ResponseError)?.info ?: ""))
            }

            override fun onPostExecute() {}
        })
    }

    fun updateCarCheckedState(tariffId: String, carList: List<CarModel>) {
        // A model already stored for this tariff only has its selected state updated; a new one
        // gets tariffId set and is then inserted.
        val stored = tenantRepository.getCarList(tariffId).orEmpty()
        carList.forEach { car ->
            if (stored.any { it.modelId == car.modelId })
                tenantRepository.setCarModelSelectedState(tariffId, car)
            else
                tenantRepository.insertCarModel(car.also { it.tariffId = tariffId })
        }
    }
}
