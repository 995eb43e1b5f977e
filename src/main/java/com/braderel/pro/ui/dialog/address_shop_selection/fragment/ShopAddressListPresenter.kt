/*
 * Builds the address list for a shop-address selection dialog and pushes it to its Moxy view. On
 * first attach it loads the profile and the temporary order, then initialises the view with the
 * profile. getClientOwnAddresses fetches saved addresses from the tenant repository when the
 * profile has a phone, and otherwise builds a local list. Both paths put the current location
 * first when one is given and a "FAKE" placeholder last, store the result in addressList and send
 * it to showAddressList. Working hours and provider addresses come straight from ShopRepository.
 */
package com.braderel.pro.ui.dialog.address_shop_selection.fragment

import android.content.Context
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.ClientOwnAddressItem
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.ReverseAddressToAddressMapper
import com.braderel.pro.util.business.BusinessUtils
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

class ShopAddressListPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val shopRepository: ShopRepository,
    private val tenantRepository: TenantRepository,
    private val orderRepository: OrderRepository,
    val reverseAddressToAddressMapper: ReverseAddressToAddressMapper
) : MvpPresenter<ShopAddressListView>() {

    /**
     * lateinit and set only in onFirstViewAttach, so getClientOwnAddresses must not run before the
     * first view attaches.
     */
    lateinit var profile: Profile
    var order: Order? = null
    var addressList: MutableList<Address> = arrayListOf()

    override fun onFirstViewAttach() {
        profile = profileRepository.getProfile()
        // The `!!` throws a NullPointerException when the repository has no temporary order.
        order = orderRepository.getTempOrder()!!
        viewState.init(profile)
    }

    fun getWorkingHours(address: ProviderAddress): Pair<String, String> = shopRepository.getWorkingHours(address)

    fun getClientOwnAddresses(selectedAddress: Point?,
                              currentLocation: Point?,
                              isLocationPermissionAllowed: Boolean) {
        // With a phone the saved addresses are requested remotely; with an empty phone the list is
        // built locally without a request.
        if (profile.phone.isNotEmpty()) {
            tenantRepository.getClientOwnAddresses(profile, object : RequestCallbackListener {
                override fun onSuccess(list: List<Any>) {
                    val addresses = ArrayList<Address>()
                    // Saved addresses are used only when every item is a ClientOwnAddressItem
                    (if (list.all { it is ClientOwnAddressItem })
                        list as List<ClientOwnAddressItem>
                    else
                        null)
                        ?.forEachIndexed { index, item ->
                            item.address.let {
                                // Each saved item is mapped to an unchecked Address marked
                                // "SAVED", with its position first set to the list index; the hash
                                // is computed while that index is still the position.
                                val address = reverseAddressToAddressMapper.responseToCached(it)
                                address.orderId = item.id
                                address.type = item.type
                                address.useType = "SAVED"
                                address.isChecked = false
                                address.position = index
                                address.hash = BusinessUtils.addressHashString(address)
                                addresses.add(address)

                                // The position is then overwritten by type for sorting: "home"
                                // becomes 1, "work" 2 and anything else 3, so saved items [work,
                                // other, home] sort as home, work, other.
                                when (address.type) {
                                    "home" -> address.position = 1
                                    "work" -> address.position = 2
                                    else -> address.position = 3
                                }
                            }
                        }

                    if (currentLocation != null) {
                        // The cast throws ClassCastException unless the passed Point is an
                        // Address. Its position is left as it came in, so inserting at index 0
                        // only decides ties, because sortedBy is stable.
                        currentLocation as Address
                        currentLocation.useType = "CURRENT"
                        currentLocation.isGps = true
                        addresses.add(0, currentLocation)
                    }

                    // The placeholder gets Int.MAX_VALUE so it always sorts last.
                    addresses.add(
                        addresses.size,
                        Address("FAKE", "other").apply { position = Int.MAX_VALUE }
                    )

                    val sortedAddresses = addresses.toMutableList().sortedBy { it.position }
                    // addressList is replaced by a new list rather than cleared.
                    addressList = sortedAddresses.toMutableList()
                    viewState.showAddressList(sortedAddresses)
                }

                // On failure only the stack trace is printed; the view is not updated and
                // addressList keeps its previous contents.
                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                }

                override fun onPreExecute(disposable: Disposable) {
                }

                override fun onPostExecute() {
                }
            })
        } else {
            // The existing list is cleared and refilled with the current location at position 0
            // and then the placeholder at position 1, so no sorting is needed.
            with(addressList) {
                clear()
                if (currentLocation != null) {
                    currentLocation as Address
                    currentLocation.position = 0
                    currentLocation.useType = "CURRENT"
                    currentLocation.isGps = true
                    addressList.add(currentLocation)
                }
                add(Address("FAKE", "other").apply { position = 1 })
            }

            viewState.showAddressList(addressList)
        }
    }

    fun getProviderAddressList(providerId: String?): List<ProviderAddress> {
        // A null provider id gives an empty list without calling the repository.
        if (providerId == null) return listOf()
        return shopRepository.getProviderAddressList(providerId)
    }
}
