/*
 * Shows a tariff's options as a list in the step-by-step order flow and checks that required
 * options are chosen before the user can leave the step. The presenter comes from the Koin root
 * scope through Moxy and owns optionList, which the adapter's listener also changes in place. Each
 * change is followed by notifying the changed row. onViewCreated attaches the adapter before
 * calling presenter.init, so showWishesList has an adapter to fill. When navigation is requested,
 * doBeforeFragmentChanged stores the counts, marks missing required options and allows the move
 * only when none are missing.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment

import android.os.Bundle
import android.view.View
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.ui.dialog.wishes.OrderWishesPresenter
import com.braderel.pro.ui.dialog.wishes.OrderWishesView
import com.braderel.pro.ui.dialog.wishes.list.AdditionalWishesViewHolder
import com.braderel.pro.ui.dialog.wishes.list.WishesViewHolder
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity
import com.braderel.pro.ui.main.taxi.step_creation.base.Navigator
import com.braderel.pro.util.business.BusinessUtils
import kotlinx.android.synthetic.main.fragment_wishes.*
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class WishesFragment : MvpAppCompatFragment(R.layout.fragment_wishes), OrderWishesView,
    Navigator {

    /**
     * The Koin root scope resolves the presenter, and moxyPresenter ties its lifetime to this
     * view.
     */
    val presenter by moxyPresenter {
        getKoin().scopeRegistry.rootScope.get<OrderWishesPresenter>()
    }

    /**
     * This stays null when the fragment is not hosted by StepOrderActivity, so every adapter?.
     * call does nothing then.
     */
    private var adapter : BaseItemsAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any other host returns here, before the adapter is built or the presenter is
        // initialised.
        val activity = (this.activity as? StepOrderActivity) ?: return
        adapter = BaseItemsAdapter(object : WishesViewHolder.OnWishesUpdatedListener , AdditionalWishesViewHolder.OnAdditionalWishesListener, OnItemClickListener{
            override fun onWishesUpdated(option: TariffOption, position: Int) {
                // The whole list is re-set from the presenter instead of a single row, so the
                // position argument is not used.
                adapter?.setItem(presenter.optionList)
            }

            override fun currency() = BusinessUtils.getCurrencySymbol(requireContext(),
                presenter.profile.balanceCurrency)

            // Toggles the clicked option and resets the other options of the same group
            override fun onAdditionalWishesClick(option: TariffOption) {
                val itemIterator = presenter.optionList.iterator()
                itemIterator.withIndex().forEach(fun(item: IndexedValue<TariffOption>){
                    val oItem = item.value
                    // Both the name and the optionId must match. For example, an option with count
                    // 0 becomes 1, and a second tap sets it back to 0.
                    if(oItem.name == option.name && oItem.optionId == option.optionId){
                        oItem.count = if(oItem.count == 0) 1 else 0
                        adapter?.notifyItemChanged(item.index)
                    }  else if (oItem.parentId == option.parentId) {
                        oItem.count = 0
                        adapter?.notifyItemChanged(item.index)
                    }
                })

            }

            override val currency get() = BusinessUtils.getCurrencySymbol(requireActivity(), presenter.profile.balanceCurrency)

            override fun onItemClick(item: IHasId) {

            }

        } )
        rv_wishes.adapter = adapter
        // The tariff id is read from the host activity. The presenter later delivers the list
        // through showWishesList.
        presenter.init(activity.tariff().tariffId, getString(R.string.wishes))
    }

    override fun showWishesList(optionList: MutableList<TariffOption>) {
        adapter?.setItem(optionList)
    }

    override fun doBeforeFragmentChanged(): Boolean {
        // The counts are handed to the presenter before the required check, so the check runs
        // after the latest selection is stored.
        val optionList = this.presenter.optionList;
        presenter.updateOptionCount(optionList)

        val missedOptions = this.presenter.checkRequiredOptions()

        // For example, if missedOptions holds id 7, the row with id 7 shows its required mark.
        // Required rows that are not missed have the mark cleared, and other rows are left
        // untouched.
        presenter.optionList.forEachIndexed { index, tariffOption ->
            if (missedOptions.contains(tariffOption.optionId)) {
                tariffOption.showRequired = true
                adapter?.notifyItemChanged(index)
            } else if (tariffOption.required) {
                tariffOption.showRequired = false
                adapter?.notifyItemChanged(index)
            }
        }
        // Returns true only when no required option is missing, which lets the step change go
        // ahead.
        return missedOptions.isEmpty()
    }

    override fun nextAction() = R.id.action_to_payment
}
