/*
 * Builds the ordered option list for one tariff, pushes it to the view, checks required options
 * and writes counts back to the tenant repository. After init the list holds each nesting option
 * followed by its children, then one header row, then the standalone options. The dialog reads and
 * changes optionList directly.
 */
package com.braderel.pro.ui.dialog.wishes

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import moxy.MvpPresenter

class OrderWishesPresenter(
    private val tenantRepository: TenantRepository,
    private val profileRepository: ProfileRepository,
    private val orderRepository: OrderRepository
) : MvpPresenter<OrderWishesView>() {

    private var tariff: Tariff? = null

    /**
     * Loaded on first use, which is the first currency lookup from the adapter.
     */
    val profile: Profile by lazy { profileRepository.getProfile() }
    /**
     * The same list is shown by the adapter and changed in place by the dialog.
     */
    var optionList = mutableListOf<TariffOption>()

    fun init(tariffId: String, fakeOptionName: String) {
        tariff = tenantRepository.getTariff(tariffId)

        // Clearing first keeps repeated init calls from duplicating entries.
        optionList.clear()
        val allOptions = tenantRepository.getTariffOptionList(tariffId).toMutableList()
        val nestedOptions = allOptions.filter { it.nesting }
        // Options A (nesting) with children a1 and a2, plus standalone s, become [A, a1, a2,
        // header, s].
        nestedOptions.forEach { option ->
            optionList.add(option)
            optionList.addAll(allOptions.filter { it.parentId == option.optionId })
        }
        // Header separating nested options from the standalone ones
        optionList.takeIf { it.isNotEmpty() }?.size?.let {
            optionList.add(
                it, TariffOption(
                    optionId = "0",
                    name = fakeOptionName,
                    tariffId = tariffId.toInt()
                ).apply { nesting = true }
            )
        }
        optionList.addAll(allOptions.filter { it.parentId == null && !it.nesting })

        viewState.showWishesList(optionList)
    }

    /**
     * Writes every option, including those with count 0.
     */
    fun updateOptionCount(list: MutableList<TariffOption>) {
        list.forEach {
            tenantRepository.setTariffOptionSelectedCount(it)
        }
    }

    fun checkRequiredOptions(): List<String> {
        // Returns the optionIds that fail the check, or an empty list when all pass.
        return orderRepository.checkRequiredOptions(optionList)
    }
}
