/*
 * Loads the specializations and providers for the temporary order and pushes them to a Moxy view.
 * init reads the temp order, profile, tariff and first order address, shows the tariff, and on the
 * first specialization page clears both lists and starts both loads. Specializations load in an IO
 * coroutine one page at a time, and a new load is launched until the server's last page is
 * reached. Providers load through a callback: each one is cached, paired with its address nearest
 * the order address, and appended to providerList. init must run before getProvidersList, because
 * order and currentAddress are lateinit and are set only there.
 */
package com.braderel.pro.ui.shop.providers

import android.content.Context

import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Specialization
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.base.BaseMeta
import com.braderel.pro.data.network.response.shop.ProviderItem
import com.braderel.pro.data.network.response.shop.SpecializationItem
import com.braderel.pro.data.network.response.shop.SpecializationResponse
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.shop.ProviderItemToProviderMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SpecializationItemToSpecializationMapper
import com.braderel.pro.util.ErrorUtils

import io.reactivex.disposables.Disposable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moxy.InjectViewState
import moxy.MvpPresenter
import moxy.presenterScope

import timber.log.Timber

@InjectViewState
class ProviderListPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val shopRepository: ShopRepository,
    private val tenantRepository: TenantRepository,
    private val orderRepository: OrderRepository,
    private val specializationItemToSpecializationMapper: SpecializationItemToSpecializationMapper,
    private val providerItemToProviderMapper: ProviderItemToProviderMapper
) : MvpPresenter<ProviderListView>() {

    /**
     * These are set only in init, so reading them before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile
    lateinit var tariff: Tariff
    lateinit var order: Order

    /**
     * Last provider page from the response meta, or 1 when the meta or its lastPage is missing.
     */
    var totalPage = 1

    /**
     * Sent as a string with each provider request; this class only reads it.
     */
    var providerListPage: Int = 1
    /**
     * Incremented once per loaded specialization page, so init reloads only while it is still 1.
     */
    var specializationPage: Int = 1

    var specializationId: String? = null

    /**
     * True from onPreExecute until onPostExecute of the provider request.
     */
    var isProviderListLoadingNow: Boolean = false

    /**
     * The order's first address, used as the reference location when choosing each provider's
     * nearest address.
     */
    lateinit var currentAddress: Address

    var specializationList: MutableList<Specialization> = mutableListOf()

    /**
     * Each provider is paired with its nearest address, or null when the repository finds none;
     * pages are appended and never replaced here.
     */
    var providerList: MutableList<Pair<Provider, ProviderAddress?>> = mutableListOf()

    fun init() {
        // Throws if there is no temp order, if the tariff id is unknown, or if the order has no
        // addresses.
        order = orderRepository.getTempOrder()!!
        profile = profileRepository.getProfile()
        tariff = tenantRepository.getTariff(order.tariffId)
            ?: throw IllegalArgumentException("Wrong tariff id")
        currentAddress = orderRepository.getAddresses(order.id)!![0]
        viewState.showTariff(tariff)

        if (specializationPage == 1) {
            providerList.clear()
            specializationList.clear()
            loadSpecializationList()
            getProvidersList(null, null)
        }
    }


    fun updateSpecialization(specialization: Specialization) {
        shopRepository.updateSpecialization(specialization)
    }

    private fun loadSpecializationList() {
        presenterScope.launch {
            withContext(Dispatchers.IO) {

                // Each page request reads the profile again and passes the current page number.
                when (val requestResult =
                    shopRepository.getSpecializationList(
                        profileRepository.getProfile(), specializationPage.toString()
                    )) {
                    is RequestResult.Success -> {
                        val list =
                            (requestResult.data as SpecializationResponse)
                        val listWithUrls =
                            specializationItemToSpecializationMapper.responseToCachedList(
                                list.result?.items?.takeIf { items -> items.all { it is SpecializationItem } }!!
                            )
                        // The new list is built by concatenation, so the view always gets the
                        // accumulated pages.
                        specializationList =
                            (specializationList + listWithUrls).toMutableList()
                        listWithUrls.forEach { specialization ->
                            shopRepository.upsertSpecialization(specialization)
                        }

                        // Keep loading pages until the last one reported by the server
                        val nextPage = list.result!!.meta?.lastPage?.toInt() ?: 1
                        // Example: with lastPage 3 and page 1, the page becomes 2 and another load
                        // is launched; at page 3 the loads stop. With no meta, nextPage is 1 and
                        // nothing more loads.
                        if (nextPage > specializationPage) {
                            specializationPage += 1
                            loadSpecializationList()
                        }

                        // View calls are switched to the main dispatcher, and each page shows the
                        // accumulated list so far.
                        withContext(Dispatchers.Main) {
                            viewState.showSpecializationList(
                                specializationList
                            )
                            viewState.showScreenState(ScreenState.Success())
                        }
                    }

                    is RequestResult.Warning -> {
                        // Warnings and errors are only logged, and the screen state is left
                        // unchanged.
                        Timber.w("SpecializationResponse is ${requestResult.info}")
                    }

                    is RequestResult.Error -> {
                        requestResult.throwable.printStackTrace()
                    }
                }
            }
        }
    }

    fun getProvidersList(providerId: String?, specializationId: String?) {
        shopRepository.getProviderList(
            profileRepository.getProfile(),
            providerListPage.toString(),
            providerId,
            specializationId,
            order.tariffId,
            object : RequestCallbackListener {
                override fun onPreExecute(disposable: Disposable) {
                    isProviderListLoadingNow = true
                    // Loading is shown before each provider request starts.
                    viewState.showScreenState(ScreenState.Loading)
                }

                override fun onPostExecute() {
                    isProviderListLoadingNow = false
                }

                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                    // The throwable is mapped to a string resource for the error message.
                    viewState.showScreenState(ScreenState.Error(context.getString(ErrorUtils.getErrorDescription(throwable))))
                }

                override fun onSuccess(list: List<*>, baseMeta: BaseMeta?) {
                    // Example: lastPage "5" gives totalPage 5.
                    totalPage = baseMeta?.lastPage?.toInt() ?: 1
                    // The cast covers the whole list after takeIf; a mixed list becomes null, and
                    // the !! throws.
                    @Suppress("UNCHECKED_CAST")
                    val listWithUrls =
                        providerItemToProviderMapper.responseToCachedList(
                            (list.takeIf { items -> items.all { it is ProviderItem } } as List<ProviderItem>?)!!
                        )
                    val newProviderList = mutableListOf<Pair<Provider, ProviderAddress?>>()
                    listWithUrls.forEach { provider ->
                        provider.address.forEach { address ->
                            shopRepository.upsertProviderAddress(address)
                        }
                        shopRepository.upsertProvider(provider)
                        // This lookup runs after the provider and its addresses have been
                        // upserted.
                        val address = shopRepository.getNearestProviderAddress(
                            provider.providerId, currentAddress.location
                        )
                        newProviderList.add(Pair(provider, address))
                    }
                    providerList.addAll(newProviderList)
                    // Because providerList accumulates, an empty later page still shows the
                    // earlier providers, and the empty-list error appears only when no page has
                    // returned any provider.
                    if (providerList.isNotEmpty()) {
                        viewState.showProviderList(providerList)
                        viewState.showScreenState(ScreenState.Success())
                    } else {
                        viewState.showScreenState(ScreenState.Error(context.getString(R.string.list_is_empty)))
                    }
                }
            })
    }
}
