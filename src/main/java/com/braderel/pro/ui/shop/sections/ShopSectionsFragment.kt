/*
 * Shows a provider's sections in one list and opens the catalog for a tapped section. The provider
 * id comes from the fragment arguments and is set on the presenter when Moxy creates it. The
 * adapter calls back through the listener methods for the profile and the provider. Section data
 * is held by the presenter and pushed with showSectionList.
 */
package com.braderel.pro.ui.shop.sections

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.main.provider.list.holder.ProviderCatalogSectionLargeViewHolder
import com.braderel.pro.ui.shop.ShopRootActivity
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

/**
 * Sections destination of the shop graph: the provider's sections (placeholders until they load).
 * A section opens the provider's catalog at that section.
 */
class ShopSectionsFragment : MvpAppCompatFragment(R.layout.fragment_shop_sections), ShopSectionsView,
    ProviderCatalogSectionLargeViewHolder.ProductCatalogSectionListener {

    /**
     * providerId is read from the arguments only when the presenter is created, under the
     * provider_id key that ProviderListFragment sets.
     */
    val presenter by moxyPresenter {
        getKoin().get<ShopSectionsPresenter>().apply { providerId = arguments?.getString("provider_id") }
    }

    private val adapter = BaseItemsAdapter(this)

    override fun getProfile(): Profile? = presenter.profile
    /**
     * Null when no provider id was passed; otherwise whatever the presenter returns for that id.
     */
    override fun getProvider(): Provider? = presenter.providerId?.let { presenter.getProvider(it) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rv_sections)!!.adapter = adapter
        // The presenter's current sections are bound at once, so a new view shows them before the
        // next showSectionList.
        adapter.setItem(presenter.sectionList)
    }

    override fun onDestroyView() {
        view?.findViewById<RecyclerView>(R.id.rv_sections)?.adapter = null
        super.onDestroyView()
    }

    override fun showSectionList(sectionList: List<Section>) {
        adapter.setItem(sectionList)
    }

    override fun onItemClick(item: IHasId) {
        // Only Section items navigate, and any other item is ignored.
        if (item !is Section) return
        (activity as? ShopRootActivity)?.changeFragment(
            getString(R.string.fragment_delivery_catalog),
            bundleOf(
                "provider_id" to presenter.providerId,
                "section_id" to item.sectionId,
                "shop_screen_title" to item.name
            )
        )
    }
}
