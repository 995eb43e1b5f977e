package com.braderel.pro.ui.main.provider

import android.content.Context
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.model.shop.filter.Property
import com.braderel.pro.data.model.shop.search.FakeSearchButton
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.repository.GeoRepository
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.data.storage.mappers.shop.ProviderAddressToAddressMapper
import com.braderel.pro.data.storage.mappers.shop.ProviderItemToProviderMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionPropertiesToPropertyMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionResponseToSectionMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionWithProductResponseToSectionMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SpecializationItemToSpecializationMapper
import com.braderel.pro.data.storage.mappers.tenant.NewsItemToNewsMapper
import com.braderel.pro.data.storage.mappers.tenant.StoryListMapper
import com.braderel.pro.ui.base.recyclerview.RecyclerViewInnerItemList
import com.braderel.pro.ui.main.provider.data.ScreenBlockOrdered
import com.braderel.pro.util.DetectCity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

// Presenter of the provider main screen. It keeps the state the screen shows (addresses,
// city, tariff, lists of items and sections) and, on startup, loads the profile and the
// city list before switching to the UI dispatcher.
class MainProviderPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val shopRepository: ShopRepository,
    private val geoRepository: GeoRepository,
    private val orderRepository: OrderRepository,
    private val tenantRepository: TenantRepository,
    private val preferencesHelper: PreferencesHelper,
    private val storyListMapper: StoryListMapper,
    private val newsItemToNewsMapper: NewsItemToNewsMapper,
    private val productItemToProductMapper: ProductItemToProductMapper,
    private val providerItemToProviderMapper: ProviderItemToProviderMapper,
    private val reverseAddressToAddressMapper: ReverseAddressToAddressMapper,
    private val providerAddressToAddressMapper: ProviderAddressToAddressMapper,
    private val sectionResponseToSectionMapper: SectionResponseToSectionMapper,
    private val sectionPropertiesToPropertyMapper: SectionPropertiesToPropertyMapper,
    private val specializationItemToSpecializationMapper: SpecializationItemToSpecializationMapper,
    private val sectionWithProductResponseToSectionMapper: SectionWithProductResponseToSectionMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<MainProviderView>() {

    var provider: Provider? = null
    var currentAddress: BaseAddress? = null
                             internal var currentCity: City? = null
    var cityIdWasChanged: Boolean = false
    var tariffId: String? = null
    var tariff: Tariff? = null
    /**
     * Reading profile before the coroutine in init assigns it throws
     * UninitializedPropertyAccessException, so it must not be read before that point.
     */
    lateinit var profile : Profile
    /**
     * Like profile, order throws if read before it is assigned.
     */
    lateinit var order: Order

    var isAllowDelivery: Boolean = false

    var providerId: String? = null
    var providerListJob: Job? = null
    var selectedAddress: BaseAddress? = null
    var selectedCategoryId: String? = null
    var providerListPage: Int = 1
    var specializationId: String = "0"
    var specializationPage: Int = 1
    /**
     * It starts with an empty city list, so it can be used before init finishes; init replaces it
     * once the tenant cities arrive.
     */
    private var detectCity: DetectCity = DetectCity(emptyList())
    var cartList: MutableList<CartItem> = mutableListOf()
    var itemListOrdered: MutableList<ScreenBlockOrdered> = mutableListOf()
    /**
     * A LinkedHashMap keeps keys in insertion order, so iterating the badge groups follows the
     * order they were added.
     */
    var badgeListCollection: MutableMap<Int, MutableList<IHasId>> = LinkedHashMap()
    var providerList: MutableList<Provider> = mutableListOf()
    var specializationList: MutableList<IHasId> = mutableListOf()
    var sectionList: MutableList<Section> = mutableListOf()
    var promoSectionList: MutableList<IHasId> = mutableListOf()
    var sectionResponseList: MutableList<Section> = mutableListOf()
    var productList: MutableList<IHasId> = mutableListOf()
    var saleProductList: MutableList<IHasId> = mutableListOf()
    var productListReserved: MutableList<IHasId> = mutableListOf()
    var selectedFilterItems: MutableList<Property> = mutableListOf()
    var newsList: MutableList<IHasId> = mutableListOf()
    var storyList: MutableList<IHasId> = mutableListOf()
    var bannerList: MutableList<IHasId> = mutableListOf()
    var fakeSearchButton: MutableList<FakeSearchButton> = mutableListOf()
    var catalogData: List<RecyclerViewInnerItemList> = emptyList()

    fun init() {
        // Launched in presenterScope, so the loading is cancelled with the presenter instead of
        // outliving the screen.
        presenterScope.launch(IO) {
            // Profile and city list load one after the other; if either call throws, the rest of
            // the block, including the view updates, never runs.
            profile = profileRepository.getProfile()
            val cityList = tenantRepository.getTenantCityListAsync()
            detectCity = DetectCity(cityList)
            // Only the view calls move to the UI dispatcher; the repository calls above stay on
            // IO.
            withContext(UI) {
                // The top banner starts with an empty list.
                viewState.setTopBannerView(list = ArrayList())
                viewState.setShopItemList(itemListOrdered)
            }
        }
    }
}
