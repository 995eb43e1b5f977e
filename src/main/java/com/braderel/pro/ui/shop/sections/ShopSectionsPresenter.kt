/*
 * Loads and shows the sections of one shop provider. When the view first attaches, it reads the
 * temporary order, its tariff and the profile. If providerId was set before that, it then fetches
 * the provider's sections on the IO dispatcher, stores each one, keeps them in sectionList and
 * sends them to the view on the UI dispatcher.
 */
package com.braderel.pro.ui.shop.sections

import android.content.Context

import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.shop.ProviderSectionResponse
import com.braderel.pro.data.network.response.shop.SectionsResultItem
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionResponseToSectionMapper

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moxy.MvpPresenter
import moxy.presenterScope

import timber.log.Timber

class ShopSectionsPresenter(
    val context: Context,
    private val profileRepository: ProfileRepository,
    internal val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    internal val sectionResponseToSectionMapper: SectionResponseToSectionMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    internal val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<ShopSectionsView>() {
    lateinit var profile: Profile
    lateinit var tariff: Tariff
    var providerId: String? = null
    /**
     * Holds three Section(true) entries until a successful request replaces them.
     */
    var sectionList = mutableListOf(Section(true), Section(true), Section(true))
    lateinit var order: Order

    override fun onFirstViewAttach() {
        // The !! calls throw if there is no temporary order or no tariff for it, so both must be
        // stored before the view attaches.
        val tempOrder = orderRepository.getTempOrder()!!
        tariff = tenantRepository.getTariff(tempOrder.tariffId)!!
        profile = profileRepository.getProfile()
        order = tempOrder
        // Runs last because the request reads profile, which is assigned just above.
        providerId?.let { requestProviderSections(providerId = it) }
    }

    private fun requestProviderSections(providerId: String) {
        presenterScope.launch {
            withContext(IO) {
                val sectionsRequest = shopRepository.getProviderSectionsRequest(profile = profile, providerId = providerId, type = null)
                when (sectionsRequest) {
                    is RequestResult.Success -> {
                        val data = (sectionsRequest.data as ProviderSectionResponse).result
                        // An empty items list passes, because all is true on empty input; null
                        // data, null items or any other item type give null, and the !! on the
                        // next line then throws.
                        val sectionsList = if (data?.items?.all { it is SectionsResultItem } == true) data.items else null
                        val cachedList = sectionResponseToSectionMapper.responseToCachedList(sectionsList!!)
                        cachedList.forEach {
                            it.providerId = providerId
                            it.type = Section.SECTION_TYPE_COMMON
                            shopRepository.insertSection(section = it)
                        }
                        // The field is replaced before the switch to UI, so it already holds the
                        // fetched list when the view receives it.
                        sectionList = cachedList.toMutableList()
                        withContext(UI) { viewState.showSectionList(sectionList = cachedList) }
                    }
                    is RequestResult.Warning -> Timber.w("ProviderSectionResponse is ${sectionsRequest.info}")
                    is RequestResult.Error -> sectionsRequest.throwable.printStackTrace()
                }
            }
        }
    }

    fun getProvider(providerId: String): Provider {
        // Throws if the repository has no provider with this id.
        return shopRepository.getProvider(providerId = providerId)!!
    }
}
