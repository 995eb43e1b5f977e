package com.braderel.pro.di

import com.braderel.pro.ui.boats.BoatsOrderPresenter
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

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/** Registers the view models and the per-use (factory) presenters of the app screens. */
internal object ActivityModulesMainModule:Function1<Module, Unit> {
  /**
   * Koin runs each lambda below only when its type is requested, not when the module is loaded.
   * The order of these lines therefore has no effect on resolution.
   */
  override fun invoke(module: Module) {
    // A viewModel definition ties the instance to the Android ViewModel store of the requesting
    // owner. The same instance is returned across configuration changes such as rotation, and it
    // is cleared together with that owner.
    module.viewModel { MainTaxiViewModel() }
    module.viewModel { BrowseViewModel() }
    module.viewModel { AutocompleteViewModel() }
    // A factory definition builds a new presenter on every request, so two injections never share
    // one. State held in a presenter is lost when the screen that asked for it is recreated,
    // unlike with the view models above. None of these constructors takes arguments, so no
    // definition here pulls another from the container.
    module.factory { AddressEditPresenter() }
    module.factory { AddressShopSelectionPresenter() }
    module.factory { BoatsOrderPresenter() }
    module.factory { BonusSelectionPresenter() }
    module.factory { CallPresenter() }
    module.factory { CarFilterPresenter() }
    module.factory { CartPresenter() }
    module.factory { CatalogPresenter() }
    module.factory { CouponPresenter() }
    module.factory { CountryPresenter() }
    module.factory { DateSelectionPresenter() }
    module.factory { DetailOrderPresenter() }
    module.factory { FavoriteListPresenter() }
    module.factory { FakeTrackingTaxiPresenter() }
    module.factory { LoginCodePresenter() }
    module.factory { LoginPhonePresenter() }
    module.factory { LoginPresenter() }
    module.factory { IntervalSelectionPresenter() }
    module.factory { MainPresenter() }
    module.factory { MainProviderPresenter() }
    module.factory { MapPresenter() }
    module.factory { NewsPresenter() }
    module.factory { OrderCommentPresenter() }
    module.factory { OrderCreationPresenter() }
    module.factory { OrderWishesPresenter() }
    module.factory { OrdersPresenter() }
    module.factory { OwnAddressPresenter() }
    module.factory { OwnTripListPresenter() }
    module.factory { PaymentPresenter() }
    module.factory { PriceOfferPresenter() }
    module.factory { ProductDialogPresenter() }
    module.factory { ProfileFillingPresenter() }
    module.factory { ProfilePresenter() }
    module.factory { ProfileEditPresenter() }
    module.factory { ProductFilterPresenter() }
    module.factory { PromoCodePresenter() }
    module.factory { ProviderListPresenter() }
    module.factory { ProviderPolygonInfoPresenter() }
    module.factory { ReferralPresenter() }
    module.factory { RefillBalancePresenter() }
    module.factory { ReviewPresenter() }
    module.factory { SearchTripPresenter() }
    module.factory { ShopAddressListPresenter() }
    module.factory { ShopCheckoutPresenter() }
    module.factory { ShopRootPresenter() }
    module.factory { ShopSectionsPresenter() }
    module.factory { SettingsPresenter() }
    module.factory { SplashPresenter() }
    module.factory { StepOrderPresenter() }
    module.factory { QuantitySelectionPresenter() }
    module.factory { TipsConfirmationPresenter() }
    module.factory { TrackingPresenter() }
    module.factory { TrackingShopPresenter() }
    module.factory { TrackingTaxiPresenter() }
    module.factory { TrackingTripPresenter() }
    module.factory { TripsPresenter() }
    module.factory { TripInfoPresenter() }
    module.factory { TripRouteSelectionPresenter() }
    module.factory { WarningPresenter() }
    module.factory { WebPagePresenter() }
  }
}
