/*
 * Declares the app's one Koin module and hands it out through getAppModules, while
 * getActivityModules returns activityModules as is. Koin builds each single lazily, on its first
 * request, and then reuses it. Each bare get() inside a definition is resolved by the type of the
 * constructor parameter it fills, so definitions can reference each other in any order. All five
 * DAOs come from the same AppDatabase singleton, so every repository that takes a DAO works on one
 * Room instance. Repositories take androidContext() plus DAOs, services or mappers, all resolved
 * from this same module.
 */
package com.braderel.pro.di

import androidx.room.Room
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.network.ServiceFactory
import com.braderel.pro.data.repository.BoatRepository
import com.braderel.pro.data.repository.GeoRepository
import com.braderel.pro.data.repository.LoginRepository
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.TripRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.order.OrderRepositoryImpl
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.profile.ProfileRepositoryImpl
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.repository.tenant.TenantRepositoryImpl
import com.braderel.pro.data.storage.AppDatabase
import com.braderel.pro.data.storage.mappers.AcceptProfileToProfileMapper
import com.braderel.pro.data.storage.mappers.boat.BoatForOrderMapper
import com.braderel.pro.data.storage.mappers.boat.BoatMapper
import com.braderel.pro.data.storage.mappers.boat.DockMapper
import com.braderel.pro.data.storage.mappers.CarItemToCarMapper
import com.braderel.pro.data.storage.mappers.ClientProfileToProfileMapper
import com.braderel.pro.data.storage.mappers.PromoCodeResultToCouponMapper
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.data.storage.mappers.TenantCityToCityMapper
import com.braderel.pro.data.storage.mappers.TripAddressToAddressMapper
import com.braderel.pro.data.storage.mappers.order.AddressItemToAddressMapper
import com.braderel.pro.data.storage.mappers.order.OfferWorkerListResultToWorkerOfferMapper
import com.braderel.pro.data.storage.mappers.order.OrderChatListMapper
import com.braderel.pro.data.storage.mappers.tenant.ReferralItemToReferralMapper
import com.braderel.pro.data.storage.mappers.order.OrderInfoToOrderMapper
import com.braderel.pro.data.storage.mappers.order.OrderListItemToOrderMapper
import com.braderel.pro.data.storage.mappers.order.TimeIntervalToOrderTimeIntervalMapper
import com.braderel.pro.data.storage.mappers.shop.CartResponseItemToCartItemMapper
import com.braderel.pro.data.storage.mappers.shop.DeliveryTypeStrToDeliveryTypeMapper
import com.braderel.pro.data.storage.mappers.shop.ProviderAddressItemToProviderAddress
import com.braderel.pro.data.storage.mappers.shop.ProviderAddressToAddressMapper
import com.braderel.pro.data.storage.mappers.shop.ProviderItemToProviderMapper
import com.braderel.pro.data.storage.mappers.shop.address.ProviderAddressPolygonToPolygonMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.AdditiveItemToAdditiveMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.ProviderItemResultToProductMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionPropertiesToPropertyMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionResponseToSectionMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SectionWithProductResponseToSectionMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.SpecializationItemToSpecializationMapper
import com.braderel.pro.data.storage.mappers.shop.catalog.TypesItemToTypesMapper
import com.braderel.pro.data.storage.mappers.tariff.BonusDataResponseToBonusDataMapper
import com.braderel.pro.data.storage.mappers.tariff.TariffGroupResponseToTariffGroupMapper
import com.braderel.pro.data.storage.mappers.tariff.TariffOptionToOptionMapper
import com.braderel.pro.data.storage.mappers.tariff.TariffResponseToTariffMapper
import com.braderel.pro.data.storage.mappers.tenant.NewsItemToNewsMapper
import com.braderel.pro.data.storage.mappers.tenant.StoryListMapper
import com.braderel.pro.data.storage.mappers.tenant.TipsValuesToTipsMapper
import com.braderel.pro.data.storage.mappers.trip.SegmentItemToSegmentMapper
import com.braderel.pro.data.storage.mappers.trip.TripInfoToTripMapper
import com.braderel.pro.data.storage.mappers.trip.TripItemToTripMapper
import com.braderel.pro.data.storage.mappers.trip.TripPointItemToTripPointMapper
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * What the app creates once: preferences, the two APIs, the database with its DAOs and the
 * repositories. Mappers are factories, since some keep per-call state (e.g. sectionId, orderId).
 * OrderRepository is a factory too: a presenter disposes its own (DetailOrderPresenter.detachView),
 * which must not cancel the requests of the other screens; its state is the shared database.
 */
val appModule = module {
    // Built with the context registered at Koin start-up, so every screen and repository that asks
    // for PreferencesHelper reads and writes through the same instance.
    single { PreferencesHelper(androidContext()) }
    // The main API and the geo API are two separate singletons, and get() tells them apart by
    // their types.
    single { ServiceFactory.makeService(androidContext()) }
    single { ServiceFactory.makeGeoService(androidContext()) }
    // One shared Gson instance for anything that asks for Gson by type.
    single { ServiceFactory.makeGson() }

    // Screens and presenters call the blocking DAO methods on the main thread.
    single {
        // Room opens the file named here, so renaming it would start existing installs on a new,
        // empty database.
        Room.databaseBuilder(androidContext(), AppDatabase::class.java, "client.db")
            .allowMainThreadQueries()
            .build()
    }
    // Each DAO is its own singleton taken from the one database, so repositories can receive DAOs
    // by type without touching AppDatabase.
    single { get<AppDatabase>().orderDao() }
    single { get<AppDatabase>().profileDao() }
    single { get<AppDatabase>().shopDao() }
    single { get<AppDatabase>().tenantDao() }
    single { get<AppDatabase>().tripDao() }

    // Bound under the interface type, so callers must ask for ProfileRepository and not
    // ProfileRepositoryImpl. The four get() calls are filled by the Impl constructor's parameter
    // types.
    single<ProfileRepository> { ProfileRepositoryImpl(androidContext(), get(), get(), get(), get()) }
    // Every get<OrderRepository>(), including the ones in the presenter factories, creates a new
    // OrderRepositoryImpl.
    factory<OrderRepository> { OrderRepositoryImpl(androidContext(), get(), get(), get(), get()) }
    single<TenantRepository> { TenantRepositoryImpl(androidContext(), get(), get(), get(), get()) }
    // The last five repositories are bound under their own class types, with no interface.
    single { ShopRepository(androidContext(), get(), get()) }
    single { GeoRepository(androidContext(), get()) }
    single { LoginRepository(androidContext(), get(), get()) }
    single { TripRepository(androidContext(), get(), get()) }
    single { BoatRepository(androidContext(), get()) }

    // Each mapper definition is a factory, so every constructor or get() that needs a mapper
    // receives a new one.
    factory { AcceptProfileToProfileMapper() }
    factory { BoatMapper() }
    factory { BoatForOrderMapper() }
    factory { DockMapper() }
    factory { AddressItemToAddressMapper() }
    factory { CarItemToCarMapper() }
    factory { CartResponseItemToCartItemMapper() }
    factory { ClientProfileToProfileMapper() }
    factory { DeliveryTypeStrToDeliveryTypeMapper() }
    factory { NewsItemToNewsMapper() }
    // This mapper is the only one here that needs the Android context.
    factory { OrderChatListMapper(androidContext()) }
    factory { OfferWorkerListResultToWorkerOfferMapper() }
    factory { ReferralItemToReferralMapper() }
    // The mapper's own dependency is also resolved by parameter type, so each new
    // OrderInfoToOrderMapper comes with new nested mappers of its own.
    factory { OrderInfoToOrderMapper(get()) }
    factory { OrderListItemToOrderMapper(get()) }
    factory { ProductItemToProductMapper() }
    factory { PromoCodeResultToCouponMapper() }
    factory { ProviderAddressToAddressMapper() }
    factory { ProviderAddressPolygonToPolygonMapper() }
    factory { ProviderAddressItemToProviderAddress(get()) }
    factory { ProviderItemToProviderMapper(get()) }
    factory { AdditiveItemToAdditiveMapper() }
    factory { TypesItemToTypesMapper() }
    // Both parameters are resolved from this module each time, so two consecutive injections never
    // share inner mapper state.
    factory { ProviderItemResultToProductMapper(get(), get()) }
    factory { ReverseAddressToAddressMapper() }
    factory { SectionPropertiesToPropertyMapper() }
    factory { SectionResponseToSectionMapper() }
    factory { SectionWithProductResponseToSectionMapper(get()) }
    factory { SegmentItemToSegmentMapper() }
    factory { SpecializationItemToSpecializationMapper() }
    factory { StoryListMapper() }
    factory { TariffGroupResponseToTariffGroupMapper() }
    factory { BonusDataResponseToBonusDataMapper() }
    factory { TariffOptionToOptionMapper() }
    // Like ProviderItemResultToProductMapper, it composes two mappers that are resolved fresh on
    // every creation.
    factory { TariffResponseToTariffMapper(get(), get()) }
    factory { TenantCityToCityMapper() }
    factory { TimeIntervalToOrderTimeIntervalMapper() }
    factory { TipsValuesToTipsMapper() }
    factory { TripAddressToAddressMapper() }
    factory { TripPointItemToTripPointMapper() }
    factory { TripInfoToTripMapper(get()) }
    factory { TripItemToTripMapper(get()) }
}

/**
 * Wraps appModule in a list, the form that Koin's modules() loading accepts.
 */
fun getAppModules(): List<Module> = listOf(appModule)

fun getActivityModules(): List<Module> = activityModules
