/*
 * Registers, in a Koin module, how each screen's view model and presenter is built, keyed by its
 * class. The object is a function from Module to Unit, which is the shape of a Koin module
 * declaration. Invoking it with a module adds all these definitions in one call. Three types go in
 * as view models and the rest as factories. Most factories pass construction to a separate
 * definition object, while three are built by an inline lambda here. Nothing is created during
 * registration: each definition runs only when its type is requested from the container.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.boats.BoatsOrderPresenter
import com.braderel.pro.ui.choose_city.ChooseCityPresenter
import com.braderel.pro.ui.dialog.address_shop_selection.AddressShopSelectionPresenter
import com.braderel.pro.ui.dialog.address_shop_selection.fragment.ShopAddressListPresenter
import com.braderel.pro.ui.dialog.autocomplete.AutocompleteViewModel
import com.braderel.pro.ui.dialog.bonus_selection.BonusSelectionPresenter
import com.braderel.pro.ui.dialog.call.CallPresenter
import com.braderel.pro.ui.dialog.carfilter.CarFilterPresenter
import com.braderel.pro.ui.dialog.date_interval_selection.IntervalSelectionPresenter
import com.braderel.pro.ui.dialog.date_selection.DateSelectionPresenter
import com.braderel.pro.ui.dialog.order_comment.OrderCommentPresenter
import com.braderel.pro.ui.dialog.price_offer.PriceOfferPresenter
import com.braderel.pro.ui.dialog.product_filter.ProductFilterPresenter
import com.braderel.pro.ui.dialog.profile_edit.ProfileEditPresenter
import com.braderel.pro.ui.dialog.promocode.PromoCodePresenter
import com.braderel.pro.ui.dialog.provider_addresses_polygon.ProviderPolygonInfoPresenter
import com.braderel.pro.ui.dialog.quantity_selection.QuantitySelectionPresenter
import com.braderel.pro.ui.dialog.refill_balance.RefillBalancePresenter
import com.braderel.pro.ui.dialog.review.ReviewPresenter
import com.braderel.pro.ui.dialog.tips_confirmation.TipsConfirmationPresenter
import com.braderel.pro.ui.dialog.trip_route_selection.TripRouteSelectionPresenter
import com.braderel.pro.ui.dialog.warning.WarningPresenter
import com.braderel.pro.ui.dialog.wishes.OrderWishesPresenter
import com.braderel.pro.ui.login.LoginPresenter
import com.braderel.pro.ui.login.code.LoginCodePresenter
import com.braderel.pro.ui.login.phone.LoginPhonePresenter
import com.braderel.pro.ui.main.provider.MainProviderPresenter
import com.braderel.pro.ui.main.taxi.MainTaxiViewModel
import com.braderel.pro.ui.main.taxi.fragments.MainPresenter
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderPresenter
import com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation.OrderCreationPresenter
import com.braderel.pro.ui.map.MapPresenter
import com.braderel.pro.ui.orders.OrdersPresenter
import com.braderel.pro.ui.other.browse.BrowseViewModel
import com.braderel.pro.ui.other.country.CountryPresenter
import com.braderel.pro.ui.other.coupons.CouponPresenter
import com.braderel.pro.ui.other.filling_profile.ProfileFillingPresenter
import com.braderel.pro.ui.other.news.NewsPresenter
import com.braderel.pro.ui.other.referral.ReferralPresenter
import com.braderel.pro.ui.other.settings.SettingsPresenter
import com.braderel.pro.ui.other.web_page.WebPagePresenter
import com.braderel.pro.ui.own_addresses.OwnAddressPresenter
import com.braderel.pro.ui.own_addresses.address_edit.AddressEditPresenter
import com.braderel.pro.ui.payment.PaymentPresenter
import com.braderel.pro.ui.profile.ProfilePresenter
import com.braderel.pro.ui.shop.ShopRootPresenter
import com.braderel.pro.ui.shop.cart.CartPresenter
import com.braderel.pro.ui.shop.catalog.CatalogPresenter
import com.braderel.pro.ui.shop.checkout.ShopCheckoutPresenter
import com.braderel.pro.ui.shop.favorite_list.FavoriteListPresenter
import com.braderel.pro.ui.shop.product.ProductDialogPresenter
import com.braderel.pro.ui.shop.providers.ProviderListPresenter
import com.braderel.pro.ui.shop.sections.ShopSectionsPresenter
import com.braderel.pro.ui.splash.SplashPresenter
import com.braderel.pro.ui.tracking.TrackingPresenter
import com.braderel.pro.ui.tracking.detail_order.DetailOrderPresenter
import com.braderel.pro.ui.tracking.offers.fake_tracking.FakeTrackingTaxiPresenter
import com.braderel.pro.ui.tracking.shop.TrackingShopPresenter
import com.braderel.pro.ui.tracking.taxi.TrackingTaxiPresenter
import com.braderel.pro.ui.tracking.trip.TrackingTripPresenter
import com.braderel.pro.ui.trips.TripsPresenter
import com.braderel.pro.ui.trips.info.TripInfoPresenter
import com.braderel.pro.ui.trips.own_trips.OwnTripListPresenter
import com.braderel.pro.ui.trips.search.SearchTripPresenter

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/** Registers the view models and the per-use (factory) presenters of the app screens. */
internal object ActivityModulesMainModule:Function1<Module, Unit> {
  /**
   * Adds one definition per listed type to the given module. Calling it twice on the same module
   * declares every type again, which Koin either rejects or lets override depending on whether
   * overriding is allowed.
   */
  override fun invoke(module: Module) {
    // The viewModel DSL ties each instance to the ViewModelStore of the Android owner that asks
    // for it. That owner gets the same instance back across configuration changes until its store
    // is cleared.
    module.viewModel<MainTaxiViewModel>(definition = MainTaxiViewModelDefinition)
    // The type argument, not the definition object, sets the key under which the instance is
    // found. The definition only has to return that type or a subtype of it.
    module.viewModel<BrowseViewModel>(definition = BrowseViewModelFactory)
    // A definition is a function called with the requesting scope and any parameters supplied at
    // injection, so a caller can pass runtime values into construction.
    module.viewModel<AutocompleteViewModel>(definition = AutocompleteViewModelDefinition)
    // A factory definition builds a new presenter on every request, so two injections never share
    // one. State held in a presenter is lost when the screen that asked for it is recreated,
    // unlike with the view models above. Each definition object builds its presenter from the
    // repositories and mappers of the app modules.
    module.factory<AddressEditPresenter>(definition = AddressEditPresenterFactory)
    // Because factories never cache, parameters supplied at injection reach the definition on
    // every request, and two screens asking at once get independent presenters.
    module.factory<AddressShopSelectionPresenter>(definition = AddressShopSelectionPresenterFactory)
    module.factory<BoatsOrderPresenter>(definition = BoatsOrderPresenterFactory)
    module.factory<BonusSelectionPresenter>(definition = BonusSelectionPresenterFactory)
    module.factory<CallPresenter>(definition = CallPresenterFactory)
    module.factory<CarFilterPresenter>(definition = CarFilterPresenterFactory)
    // Definition objects ending in Definition or in Factory are passed in the same way. The suffix
    // does not change how Koin treats them; that depends only on whether factory or viewModel
    // registers them.
    module.factory<CartPresenter>(definition = CartPresenterDefinition)
    module.factory<CatalogPresenter>(definition = CatalogPresenterDefinition)
    module.factory<CouponPresenter>(definition = CouponPresenterDefinition)
    module.factory<CountryPresenter>(definition = CountryPresenterDefinition)
    module.factory<ChooseCityPresenter>(definition = ChooseCityPresenterFactory)
    module.factory<DateSelectionPresenter>(definition = DateSelectionPresenterDefinition)
    module.factory<DetailOrderPresenter>(definition = DetailOrderPresenterDefinition)
    module.factory<FavoriteListPresenter>(definition = FavoriteListPresenterDefinition)
    module.factory<FakeTrackingTaxiPresenter>(definition = FakeTrackingTaxiPresenterDefinition)
    module.factory<LoginCodePresenter>(definition = LoginCodePresenterDefinition)
    module.factory<LoginPhonePresenter>(definition = LoginPhonePresenterFactory)
    module.factory<LoginPresenter>(definition = LoginPresenterFactory)
    module.factory<IntervalSelectionPresenter>(definition = IntervalSelectionPresenterFactory)
    module.factory<MainPresenter>(definition = MainPresenterFactory)
    module.factory<MainProviderPresenter>(definition = MainProviderPresenterFactory)
    module.factory<MapPresenter>(definition = MapPresenterFactory)
    module.factory<NewsPresenter>(definition = NewsPresenterFactory)
    module.factory<OrderCommentPresenter>(definition = OrderCommentPresenterFactory)
    module.factory<OrderCreationPresenter>(definition = OrderCreationPresenterFactory)
    module.factory<OrderWishesPresenter>(definition = OrderWishesPresenterDefinition)
    // Adding a screen means an import and one line here with its type argument. A missing
    // registration only fails when that presenter is first injected, not when the module is
    // loaded.
    module.factory<OrdersPresenter>(definition = OrdersPresenterDefinition)
    module.factory<OwnAddressPresenter>(definition = OwnAddressPresenterDefinition)
    module.factory<OwnTripListPresenter>(definition = OwnTripListPresenterDefinition)
    module.factory<PaymentPresenter>(definition = PaymentPresenterDefinition)
    module.factory<PriceOfferPresenter>(definition = PriceOfferPresenterDefinition)
    module.factory<ProductDialogPresenter>(definition = ProductDialogPresenterDefinition)
    module.factory<ProfileFillingPresenter>(definition = ProfileFillingPresenterDefinition)
    module.factory<ProfilePresenter>(definition = ProfilePresenterDefinition)
    module.factory<ProfileEditPresenter>(definition = ProfileEditPresenterDefinition)
    module.factory<ProductFilterPresenter>(definition = ProductFilterPresenterDefinition)
    // Order within this list does not matter, since a definition resolves its dependencies only
    // when it runs. A presenter here may depend on types declared further down or in other
    // modules.
    module.factory<PromoCodePresenter>(definition = PromoCodePresenterFactory)
    module.factory<ProviderListPresenter>(definition = ProviderListPresenterFactory)
    module.factory<ProviderPolygonInfoPresenter>(definition = ProviderPolygonInfoPresenterFactory)
    module.factory<ReferralPresenter>(definition = ReferralPresenterFactory)
    module.factory<RefillBalancePresenter>(definition = RefillBalancePresenterFactory)
    module.factory<ReviewPresenter>(definition = ReviewPresenterFactory)
    module.factory<SearchTripPresenter>(definition = SearchTripPresenterFactory)
    module.factory<ShopAddressListPresenter>(definition = ShopAddressListPresenterFactory)
    module.factory<ShopCheckoutPresenter>(definition = ShopCheckoutPresenterFactory)
    module.factory<ShopRootPresenter>(definition = ShopRootPresenterFactory)
    module.factory<ShopSectionsPresenter>(definition = ShopSectionsPresenterFactory)
    module.factory<SettingsPresenter>(definition = SettingsPresenterFactory)
    module.factory<SplashPresenter>(definition = SplashPresenterFactory)
    module.factory<StepOrderPresenter>(definition = StepOrderPresenterFactory)
    module.factory<QuantitySelectionPresenter>(definition = QuantitySelectionPresenterFactory)
    module.factory<TipsConfirmationPresenter>(definition = TipsConfirmationPresenterFactory)
    module.factory<TrackingPresenter>(definition = TrackingPresenterFactory)
    module.factory<TrackingShopPresenter>(definition = TrackingShopPresenterFactory)
    module.factory<TrackingTaxiPresenter>(definition = TrackingTaxiPresenterFactory)
    module.factory<TrackingTripPresenter>(definition = TrackingTripPresenterFactory)
    // With no explicit type argument, the key is inferred from the lambda's return type, here
    // TripsPresenter itself. It takes no injected dependencies.
    module.factory { TripsPresenter() }
    // Each get() resolves one constructor argument from the container at call time, inferring its
    // type from the parameter in that position. All five types must be registered somewhere, or
    // the lookup throws when a TripInfoPresenter is requested. Reordering the constructor
    // parameters needs no change here.
    module.factory { TripInfoPresenter(get(), get(), get(), get(), get()) }
    module.factory<TripRouteSelectionPresenter>(definition = TripRouteSelectionPresenterFactory)
    // Each type appears once in this module; a second line for a type already listed would clash
    // with the first as described for invoke.
    module.factory<WarningPresenter>(definition = WarningPresenterFactory)
    // Like TripsPresenter, it is built with no injected dependency, so each fresh instance starts
    // with only the state its constructor sets.
    module.factory { WebPagePresenter() }
  }
}
