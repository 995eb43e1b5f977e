/*
 * Shows a row of specializations and a paged list of providers, both fed by a Koin-resolved
 * ProviderListPresenter through the ProviderListView callbacks. onViewCreated wires the two
 * adapters and a pagination listener, then calls presenter.init(). Later pages are requested by
 * raising presenter.providerListPage before getProvidersList. The fragment reads and writes
 * presenter state directly (page, specialization filter, provider and specialization lists), so
 * the list data lives in the presenter and the adapters only mirror it. A tap either changes the
 * filter, which resets paging, or navigates through ShopRootActivity with the provider id.
 */
package com.braderel.pro.ui.shop.providers

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Specialization
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.base.recyclerview.PaginationScrollListener
import com.braderel.pro.ui.main.provider.list.holder.ProviderItemViewHolder
import com.braderel.pro.ui.shop.ShopRootActivity
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.ui.UiUtils
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

/**
 * Providers destination of the shop graph: specializations on top, the providers of the order's
 * tariff below, loaded page by page. A provider opens its sections or its catalog.
 */
class ProviderListFragment : MvpAppCompatFragment(R.layout.fragment_provider_list), ProviderListView,
    ProviderItemViewHolder.ProviderItemListener {

    /**
     * Moxy keeps this presenter across configuration changes, so its page counter and lists
     * outlive the view. The lambda runs only when Moxy needs a new presenter.
     */
    val presenter by moxyPresenter { getKoin().get<ProviderListPresenter>() }

    /**
     * The adapters are fields, so they outlive the view. onDestroyView detaches them so that an
     * adapter the next view reuses does not keep an old RecyclerView.
     */
    private val specializationAdapter = BaseItemsAdapter(this)
    private val providerAdapter = BaseItemsAdapter(this)

    /**
     * Currency symbol for provider rows, taken from the balance currency of the profile the
     * presenter holds.
     */
    override fun getCurrency(): String =
        BusinessUtils.getCurrencySymbol(requireContext(), presenter.profile.balanceCurrency)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rv_specializations)!!.adapter = specializationAdapter
        val rvProviders = view.findViewById<RecyclerView>(R.id.rv_providers)!!
        val layoutManager = LinearLayoutManager(requireContext())
        rvProviders.layoutManager = layoutManager
        rvProviders.adapter = providerAdapter
        rvProviders.addOnScrollListener(object : PaginationScrollListener(layoutManager) {
            // Example: with totalPage 3 and page 2 the list is not last, so reaching the end
            // raises the page to 3 and loads it. At page 3 the check 3 >= 3 stops further loads.
            override fun isLastPage() = presenter.providerListPage >= presenter.totalPage
            // While a request is in flight no further page is asked for, so a fast scroll does not
            // skip pages.
            override fun isLoading() = presenter.isProviderListLoadingNow
            override fun loadMoreItems() {
                // The page is advanced before the request, which reads it from the presenter. The
                // current specialization filter is kept.
                presenter.providerListPage++
                presenter.getProvidersList(null, presenter.specializationId)
            }
        })
        // init runs on every view creation, after the adapters and the listener are attached, so
        // its results have a list to land in.
        presenter.init()
    }

    override fun onDestroyView() {
        view?.findViewById<RecyclerView>(R.id.rv_specializations)?.adapter = null
        view?.findViewById<RecyclerView>(R.id.rv_providers)?.adapter = null
        super.onDestroyView()
    }

    override fun showTariff(tariff: Tariff) {
        (activity as? ShopRootActivity)?.setToolbarText(tariff.tariffName)
    }

    override fun showSpecializationList(specializationList: List<Specialization>) {
        specializationAdapter.setItem(specializationList)
    }

    /**
     * Only the providers go to the adapter. Their addresses are looked up later through
     * getNearestAddress from presenter.providerList, not from this argument.
     */
    override fun showProviderList(providerList: List<Pair<Provider, ProviderAddress?>>) {
        providerAdapter.setItem(providerList.map { it.first })
    }

    /**
     * Loading and Error drive the fullscreen panel, and every other state hides it. The panel is
     * null once the view is gone, and UiUtils receives that null as it is.
     */
    override fun showScreenState(screenState: ScreenState) {
        val panel = view?.findViewById<View>(R.id.fullscreen_dialog)
        when (screenState) {
            is ScreenState.Loading -> UiUtils.changeFullscreenDialogState(panel, "LOADING", null, null)
            is ScreenState.Error -> UiUtils.changeFullscreenDialogState(panel, "WARNING", screenState.errorMessage, null)
            else -> UiUtils.changeFullscreenDialogState(panel, "HIDDEN", null, null)
        }
    }

    /**
     * Finds the pair whose provider equals the given one. Returns null when the provider is not in
     * the presenter's list or has no address.
     */
    override fun getNearestAddress(provider: Provider): ProviderAddress? =
        presenter.providerList.firstOrNull { it.first == provider }?.second

    override fun onItemClick(item: IHasId) {
        when (item) {
            is Specialization -> {
                // A tap on the checked specialization clears the filter.
                val specializationId = if (item.isChecked) null else item.specializationId
                // Example: tapping an unchecked entry with id 7 checks every entry with id 7 and
                // unchecks the rest. Tapping it again passes null, so each entry with a non-null
                // id ends unchecked. Each entry goes to updateSpecialization after its flag
                // changes.
                presenter.specializationList.forEach {
                    it.isChecked = it.specializationId == specializationId
                    presenter.updateSpecialization(it)
                }
                // toList hands the adapter a new list, not the presenter's own list object.
                specializationAdapter.setItem(presenter.specializationList.toList())
                presenter.specializationId = specializationId
                // Paging restarts at 1 and the old providers are dropped before the request, so
                // results of the previous filter do not mix with the new ones.
                presenter.providerListPage = 1
                presenter.providerList.clear()
                presenter.getProvidersList(null, specializationId)
            }
            is Provider -> {
                // A provider whose catalogType is exactly "section" opens the sections
                // destination, and any other value opens the catalog. Both receive the id under
                // provider_id, which ShopSectionsFragment reads.
                val tag = getString(
                    if (item.catalogType == "section") R.string.fragment_delivery_sections
                    else R.string.fragment_delivery_catalog
                )
                (activity as? ShopRootActivity)?.changeFragment(tag, bundleOf("provider_id" to item.providerId))
            }
        }
    }
}
