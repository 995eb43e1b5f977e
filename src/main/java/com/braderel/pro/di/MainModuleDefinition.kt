/*
 * Registers one view model and nine presenter definitions on the Koin module passed to invoke.
 * Each entry binds a type to one of the definition objects. When that type is requested, Koin
 * calls the object's invoke with the resolving scope and parameters. Presenters are factories, so
 * every injection builds a new instance.
 */
package com.braderel.pro.di

import com.braderel.pro.ui.dialog.date_selection.DateSelectionPresenter
import com.braderel.pro.ui.login.code.LoginCodePresenter
import com.braderel.pro.ui.main.taxi.MainTaxiViewModel
import com.braderel.pro.ui.other.country.CountryPresenter
import com.braderel.pro.ui.other.coupons.CouponPresenter
import com.braderel.pro.ui.shop.cart.CartPresenter
import com.braderel.pro.ui.shop.catalog.CatalogPresenter
import com.braderel.pro.ui.shop.favorite_list.FavoriteListPresenter
import com.braderel.pro.ui.tracking.detail_order.DetailOrderPresenter
import com.braderel.pro.ui.tracking.offers.fake_tracking.FakeTrackingTaxiPresenter
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

// Registers the view model and presenter definitions of the main module.
internal object MainModuleDefinition : (Module) -> Unit {
    override fun invoke(module: Module) {
        // viewModel registers MainTaxiViewModel through the AndroidX ViewModel integration, so
        // instances are held by a ViewModel store instead of being rebuilt on each lookup like the
        // factories below.
        module.viewModel<MainTaxiViewModel>(definition = MainTaxiViewModelDefinition)
        // Registering a type twice in the same module would clash, so each presenter type appears
        // once here.
        module.factory<CartPresenter>(definition = CartPresenterDefinition)
        module.factory<CatalogPresenter>(definition = CatalogPresenterDefinition)
        module.factory<CouponPresenter>(definition = CouponPresenterDefinition)
        module.factory<CountryPresenter>(definition = CountryPresenterDefinition)
        module.factory<DateSelectionPresenter>(definition = DateSelectionPresenterDefinition)
        module.factory<DetailOrderPresenter>(definition = DetailOrderPresenterDefinition)
        module.factory<FavoriteListPresenter>(definition = FavoriteListPresenterDefinition)
        module.factory<FakeTrackingTaxiPresenter>(definition = FakeTrackingTaxiPresenterDefinition)
        module.factory<LoginCodePresenter>(definition = LoginCodePresenterDefinition)
    }
}
